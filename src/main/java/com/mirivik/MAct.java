package com.mirivik;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.mirivik.ui.MainMenuView;
import com.xbox.R;

import app.helpers.PrefsCallback;

import strings.StringDecoder;

import top.bienvenido.mundo.common.initialize.MundoCore;

/**
 * The launcher activity: the main menu, whose buttons act on the current package.
 */
public class MAct extends Activity {
    /**
     * Null while the selected entry is disabled; the buttons then do nothing.
     */
    public String currentPackage;
    public final int slideSound = AudioManager.FX_FOCUS_NAVIGATION_RIGHT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MundoCore.initialize(this);
        setContentView(R.layout.activity_main);
        MainMenuView menu = findViewById(R.id.main_menu);
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        menu.setListener(new PrefsCallback(this, prefs));
        // Read under the key that MainMenuView.animateTo stores the selection under.
        menu.setSelectedPackage(prefs.getString(StringDecoder.decode(-8070243434670L), null));
        setCurrentPackage(this, menu.getSelectedPackage());
    }

    public static void setCurrentPackage(MAct activity, String packageName) {
        activity.currentPackage = packageName;
    }

    public static int getSlideSound(MAct activity) {
        return activity.slideSound;
    }

    public static void invokePlayUiSound(MAct activity, int sound) {
        activity.getSystemService(AudioManager.class).playSoundEffect(sound);
    }

    /**
     * Opens the game's launch activity; a game that isn't installed starts nothing.
     */
    public static void invokeStartSelectedGame(MAct activity) {
        if (activity.currentPackage == null) return;
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.currentPackage);
        if (launch != null) activity.startActivity(launch);
    }

    public static void invokeStopSelectedGame(MAct activity) {
        if (activity.currentPackage == null) return;
        activity.getSystemService(ActivityManager.class).killBackgroundProcesses(activity.currentPackage);
    }

    /**
     * No app may clear another's data, so this opens the game's app-details screen, where its data
     * and login are cleared.
     */
    public static void invokeClearSelectedLogin(MAct activity) {
        if (activity.currentPackage == null) return;
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.currentPackage, null)));
    }
}

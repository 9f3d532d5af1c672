package app.helpers;

import android.content.SharedPreferences;

import com.mirivik.MAct;

import menu.MenuListener;

/**
 * The menu's listener: the activity whose buttons act on the selection, and where it is stored.
 */
public final class PrefsCallback implements MenuListener {
    public final MAct activity;
    public final SharedPreferences prefs;

    public PrefsCallback(MAct activity, SharedPreferences prefs) {
        this.activity = activity;
        this.prefs = prefs;
    }
}

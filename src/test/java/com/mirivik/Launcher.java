/*
 * Runs the whole app once under Robolectric and reports what it ends up showing. It builds the
 * launcher activity, advances the main looper until the core settles, renders the window into a
 * PNG and prints the resulting state. It asserts nothing, so it fails only on an exception. Native
 * graphics mode is what makes the drawn bitmap hold real pixels.
 */
package com.mirivik;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import top.bienvenido.mundo.common.initialize.MundoCore;

/**
 * Starts the app in its host here, Robolectric (see the README): lets the start-up settle, writes
 * the screen to target/screen.png and prints the current package and the SDK's state.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void launch() throws Exception {
        MAct activity = Robolectric.buildActivity(MAct.class).setup().get();
        // Each pass sleeps 10 ms of real time so the preparation thread can run, then advances the
        // looper clock by 100 ms. At most 300 passes give 30 s of looper time, and the loop stops
        // early once the core has either failed or released its callbacks.
        for (int i = 0; i < 300 && MundoCore.initError == null && !MundoCore.callbacksReleased; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and createBitmap throws on a zero width
        // or height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Current package: " + activity.currentPackage);
        System.out.println("SDK engineReady: " + MundoCore.engineReady + ", initError: " + MundoCore.initError);
    }
}

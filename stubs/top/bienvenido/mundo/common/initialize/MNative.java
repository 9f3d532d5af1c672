package top.bienvenido.mundo.common.initialize;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the native engine's loader and control channel, a JNI library that can't be had
 * here. Preparation writes a real file in the app's own storage; ioctl keeps the key and the
 * licence server's verdict.
 */
public final class MNative {
    static volatile String key = "";
    static volatile boolean activated;
    static volatile String refusal;

    private MNative() {
    }

    public static File engineFile(Context context) {
        return new File(context.getFilesDir(), "mundo-engine");
    }

    // Synchronized with prepareEngine, so a preparation under way is never taken for a cached one.
    public static synchronized boolean prepareCachedEngine(Context context) {
        return engineFile(context).isFile();
    }

    public static synchronized void prepareEngine(Context context) {
        try (FileOutputStream out = new FileOutputStream(engineFile(context))) {
            out.write(context.getPackageName().getBytes(StandardCharsets.UTF_8));
        } catch (IOException exception) {
            throw new UnsatisfiedLinkError(
                    "SDK engine could not load. The app provider must upload the matching engine.");
        }
    }

    public static String ioctl(int code, String argument) {
        switch (code) {
            case 62426 -> {
                // A new key drops the verdict on the old one.
                key = argument;
                activated = false;
                refusal = null;
                return null;
            }
            case 62427 -> {
                return String.valueOf(activated);
            }
            case 62435 -> {
                return refusal != null ? "denied" : null;
            }
            case 62432 -> {
                return refusal;
            }
            default -> throw new IllegalArgumentException("Unknown control code " + code);
        }
    }

    static void activate() {
        refusal = LicenceServer.activate(key);
        activated = refusal == null;
    }
}

/*
 * Runnable that runs one MundoCore or StartupOverlay action, chosen by the code fixed at
 * construction.
 */
package top.bienvenido.mundo.common.initialize;

/**
 * {@link Runnable} that dispatches an action by an integer code.
 */
public final class CodeRunnable implements Runnable {
    public final int code;

    public CodeRunnable(int code) {
        this.code = code;
    }

    @Override public final void run() {
        // Codes 0 and 1 both run checkTimeout, and 4 and 5 both run postStartup; any other value,
        // negatives included, runs StartupOverlay.refresh.
        switch (code) {
            case 0 -> MundoCore.checkTimeout();
            case 1 -> MundoCore.checkTimeout();
            case 2 -> MundoCore.prepareEngine();
            case 3 -> MundoCore.activate();
            case 4 -> MundoCore.postStartup();
            case 5 -> MundoCore.postStartup();
            default -> StartupOverlay.refresh();
        }
    }
}

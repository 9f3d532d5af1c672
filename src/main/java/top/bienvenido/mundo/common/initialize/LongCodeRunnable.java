package top.bienvenido.mundo.common.initialize;

/**
 * {@link Runnable} that dispatches an action by an integer code with one long argument.
 */
public final class LongCodeRunnable implements Runnable {
    public final int code;
    public final long argument;

    /**
     * Argument order is (argument, code), the reverse of the field order.
     */
    public LongCodeRunnable(long argument, int code) {
        this.code = code;
        this.argument = argument;
    }

    @Override public final void run() {
        // Any code other than 0, 1 or 2, including negative ones, reaches rejectMissingKey.
        switch (code) {
            case 0 -> NativeEngine.runPending(argument);
            case 1 -> MundoCore.releaseWaiters(argument);
            case 2 -> MundoCore.startEngine(argument);
            default -> MundoCore.rejectMissingKey(argument);
        }
    }
}

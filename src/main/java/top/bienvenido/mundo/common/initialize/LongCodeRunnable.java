package top.bienvenido.mundo.common.initialize;

/**
 * {@link Runnable} that dispatches an action by an integer code with one long argument.
 */
public final class LongCodeRunnable implements Runnable {
    public final int code;
    public final long first;

    /**
     * Argument order is (first, code), the reverse of the field order.
     */
    public LongCodeRunnable(long first, int code) {
        this.code = code;
        this.first = first;
    }

    @Override public final void run() {
        int code = this.code;
        long first = this.first;
        // Any code other than 0, 1 or 2, including negative ones, reaches rejectMissingKey.
        switch (code) {
            case 0 -> NativeEngine.runPending(first);
            case 1 -> MundoCore.releaseWaiters(first);
            case 2 -> MundoCore.startEngine(first);
            default -> MundoCore.rejectMissingKey(first);
        }
    }
}

package top.bienvenido.mundo.common.initialize;

/**
 * A deferred call into the native engine; the argument array is copied on construction.
 */
public final class NativeCall {
    public final int code;
    public final Object receiver;
    public final Class owner;
    public final Object[] args;

    public NativeCall(int code, Object receiver, Class owner, Object[] args) {
        this.code = code;
        this.receiver = receiver;
        this.owner = owner;
        // The clone is shallow: later writes to the caller's array don't show here, but the
        // element objects stay shared.
        this.args = args == null ? null : args.clone();
    }

    /**
     * Every call dispatches again with the same args array.
     */
    public Object invoke() {
        return NativeEngine.__mundoInvoke(code, receiver, owner, args);
    }
}

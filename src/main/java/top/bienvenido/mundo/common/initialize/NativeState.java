/*
 * Static helpers that read or write a named value on an instance, scoped by an owner class, by
 * calling NativeEngine.invoke with the fixed codes READ and WRITE. The private constructor
 * prevents instantiation.
 */
package top.bienvenido.mundo.common.initialize;

public final class NativeState {
    static final int READ = 4100;

    static final int WRITE = 4101;

    private NativeState() {
    }

    public static Object read(Object instance, Class<?> owner, String name) {
        return NativeEngine.invoke(READ, instance, owner, new Object[] { name });
    }

    public static Object write(Object instance, Class<?> owner, String name, Object value) {
        return NativeEngine.invoke(WRITE, instance, owner, new Object[] { name, value });
    }
}

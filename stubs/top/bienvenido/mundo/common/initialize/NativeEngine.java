/*
 * Maps numeric engine call codes to plain Java work. Codes 3001 to 3003 give equality, hashing and
 * text for pair, triple, ref and function-reference values. Codes 3004 to 3006 run a depth-first
 * file walk kept on each walk iterator's frame stack, and 3007 to 3010 cover enumeration iterators
 * and an empty map. Codes from 4000 on serve a map registry whose backing map, a synchronized
 * WeakHashMap or a ConcurrentHashMap chosen by code 4000's flag, sits in element 0 of the object's
 * __mundoNativeReferences array. Its cursors and entries store their owner, iterator or entry in
 * that same array. Code 4000 must run on a registry before its other map codes, and 3004 must seed
 * a walk before 3005 or 3006. Codes not handled here throw UnsupportedOperationException.
 */
package top.bienvenido.mundo.common.initialize;

import java.io.File;
import java.lang.reflect.Field;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringJoiner;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native engine's call gate, a JNI library that can't be had here. The map,
 * value type, walk and member calls do their work in plain Java; the engine's own start-up calls
 * keep only the licence state that MNative.ioctl reports.
 */
public final class NativeEngine {
    private NativeEngine() {
    }

    public static Object __mundoInvoke(int code, Object receiver, Class owner, Object[] args) {
        return invoke(code, receiver, owner, args);
    }

    /**
     * The engine's queue of deferred work is not rebuilt, so nothing is ever pending.
     */
    public static void runPending(long handle) {
    }

    public static Object invoke(int code, Object receiver, Class owner, Object[] args) {
        return switch (code) {
            // Bootstrap (MetaCore) and engine start (MetaPackageManager): the engine is not rebuilt.
            case 66, 108 -> null;
            // Activation (MetaActivationManager) of the key stored through MNative.ioctl.
            case 10 -> {
                MNative.activate();
                yield null;
            }
            case 3001 -> receiver == args[0] || args[0] != null && receiver.getClass() == args[0].getClass()
                    && Arrays.equals(components(receiver), components(args[0]));
            case 3002 -> Arrays.hashCode(components(receiver));
            case 3003 -> describe(receiver);
            case 3004 -> {
                File root = (File) args[0];
                ((NativeTypes.WalkIterator) receiver).stack.push(new NativeTypes.WalkFrame(root, root.isDirectory()));
                yield null;
            }
            case 3005 -> walkHasNext((NativeTypes.WalkIterator) receiver);
            case 3006 -> {
                NativeTypes.WalkIterator walk = (NativeTypes.WalkIterator) receiver;
                if (!walkHasNext(walk)) throw new NoSuchElementException();
                File file = walk.pending;
                walk.pending = null;
                yield file;
            }
            case 3007 -> ((NativeTypes.EnumerationIterator) receiver).source.hasMoreElements();
            case 3008 -> ((NativeTypes.EnumerationIterator) receiver).source.nextElement();
            case 3009 -> throw new UnsupportedOperationException("remove");
            case 3010 -> Collections.emptyMap();
            case 4000 -> {
                attach(receiver, (Boolean) args[0]
                        ? Collections.synchronizedMap(new WeakHashMap<>())
                        : new ConcurrentHashMap<>());
                yield null;
            }
            case 4001 -> map(receiver).size();
            case 4002 -> map(receiver).containsKey(args[0]);
            case 4003 -> map(receiver).containsValue(args[0]);
            case 4004 -> map(receiver).get(args[0]);
            case 4005 -> map(receiver).put(args[0], args[1]);
            case 4006 -> map(receiver).remove(args[0]);
            case 4007 -> {
                map(receiver).clear();
                yield null;
            }
            case 4008 -> map(receiver).putIfAbsent(args[0], args[1]);
            case 4009 -> map(receiver).remove(args[0], args[1]);
            case 4010 -> map(receiver).replace(args[0], args[1]);
            case 4011 -> map(receiver).replace(args[0], args[1], args[2]);
            case 4012 -> new NativeRegistry.Entries((NativeRegistry) receiver);
            case 4013 -> new NativeRegistry.Keys((NativeRegistry) receiver);
            case 4014 -> new NativeRegistry.Values((NativeRegistry) receiver);
            case 4015 -> {
                attach(receiver, args[0], map(args[0]).entrySet().iterator(), args[1]);
                yield null;
            }
            case 4016 -> ((Iterator<?>) references(receiver)[1]).hasNext();
            case 4017 -> {
                Object[] cursor = references(receiver);
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) ((Iterator<?>) cursor[1]).next();
                yield switch ((Integer) cursor[2]) {
                    case 1 -> entry.getKey();
                    case 2 -> entry.getValue();
                    default -> new NativeRegistry.Item((NativeRegistry) cursor[0], entry.getKey(), entry.getValue());
                };
            }
            case 4018 -> {
                ((Iterator<?>) references(receiver)[1]).remove();
                yield null;
            }
            case 4019 -> {
                attach(receiver, args[0], new AbstractMap.SimpleEntry<>(args[1], args[2]));
                yield null;
            }
            case 4020 -> entry(receiver).getKey();
            case 4021 -> entry(receiver).getValue();
            case 4022 -> {
                // Written through to the owner map, then to this entry.
                map(references(receiver)[0]).put(entry(receiver).getKey(), args[0]);
                yield entry(receiver).setValue(args[0]);
            }
            case 4023 -> entry(receiver).equals(args[0]);
            case 4024 -> entry(receiver).hashCode();
            case 4025 -> map(receiver).equals(args[0]);
            case 4026 -> map(receiver).hashCode();
            case 4027 -> map(receiver).toString();
            case 4028 -> {
                map(receiver).putAll((Map<?, ?>) args[0]);
                yield null;
            }
            case 4038 -> new NativeRegistry.Cursor((NativeRegistry) receiver, (Integer) args[0]);
            case 4040 -> map(receiver).entrySet().contains(args[0]);
            case 4041 -> map(receiver).entrySet().remove(args[0]);
            case 4042 -> map(receiver).keySet().remove(args[0]);
            case 4043 -> map(receiver).values().remove(args[0]);
            case NativeState.READ -> get(field(owner, (String) args[0]), receiver);
            case NativeState.WRITE -> {
                set(field(owner, (String) args[0]), receiver, args[1]);
                yield null;
            }
            default -> throw new UnsupportedOperationException("Engine call " + code + " is not available");
        };
    }

    private static Object[] components(Object value) {
        if (value instanceof NativeTypes.Pair pair) return new Object[] { pair.first, pair.second };
        if (value instanceof NativeTypes.Triple triple) return new Object[] { triple.first, triple.second, triple.third };
        if (value instanceof NativeTypes.Ref.ObjectRef ref) return new Object[] { ref.element };
        if (value instanceof NativeTypes.FunctionReferenceImpl function) {
            return new Object[] { function.arity, function.receiver, function.owner, function.name, function.signature, function.flags };
        }
        return new Object[0];
    }

    private static String describe(Object value) {
        if (value instanceof NativeTypes.Unit) return "Unit";
        if (value instanceof NativeTypes.Ref.ObjectRef ref) return String.valueOf(ref.element);
        if (value instanceof NativeTypes.FunctionReferenceImpl function) {
            return (value instanceof NativeTypes.KMutableProperty1 ? "property " : "function ") + function.name;
        }
        StringJoiner text = new StringJoiner(", ", "(", ")");
        for (Object component : components(value)) text.add(String.valueOf(component));
        return text.toString();
    }

    // Root first, then each folder's entries in name order, depth first.
    private static boolean walkHasNext(NativeTypes.WalkIterator walk) {
        while (walk.pending == null && !walk.stack.isEmpty()) {
            NativeTypes.WalkFrame frame = walk.stack.peek();
            if (!frame.loaded) {
                frame.loaded = true;
                if (frame.directory) {
                    frame.children = frame.file.listFiles();
                    if (frame.children != null) Arrays.sort(frame.children);
                }
                walk.pending = frame.file;
            } else if (frame.children != null && frame.position < frame.children.length) {
                File child = frame.children[frame.position++];
                walk.stack.push(new NativeTypes.WalkFrame(child, child.isDirectory()));
            } else {
                walk.stack.pop();
            }
        }
        return walk.pending != null;
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, Object> map(Object registry) {
        return (Map<Object, Object>) references(registry)[0];
    }

    @SuppressWarnings("unchecked")
    private static Map.Entry<Object, Object> entry(Object item) {
        return (Map.Entry<Object, Object>) references(item)[1];
    }

    // Each engine-backed object keeps its state in its own __mundoNativeReferences field.
    private static Object[] references(Object target) {
        return (Object[]) get(field(target.getClass(), "__mundoNativeReferences"), target);
    }

    private static void attach(Object target, Object... references) {
        set(field(target.getClass(), "__mundoNativeReferences"), target, references);
    }

    private static Field field(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException exception) {
            throw new IllegalArgumentException(name, exception);
        }
    }

    private static Object get(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static void set(Field field, Object target, Object value) {
        try {
            field.set(target, value);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(exception);
        }
    }
}

/*
 * Concurrent map that keeps no entries in Java fields: each overridden operation calls
 * NativeEngine.invoke with an integer code, a receiver, an owner class and a fresh argument array.
 * Inherited methods such as isEmpty reach the engine through these overrides. Replies come back as
 * Object and are cast here, so a null boolean or int reply throws NullPointerException on unboxing
 * and a reply of the wrong type throws ClassCastException. Keys, Values and Entries pass their
 * owning registry as receiver. Cursor and Item pass themselves, so each carries its own pair of
 * native-state fields.
 */
package top.bienvenido.mundo.common.initialize;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

public final class NativeRegistry extends AbstractMap<Object, Object> implements ConcurrentMap<Object, Object> {
    /**
     * No Java method here reads or writes these two fields; during the constructor's engine call
     * they still hold null and 0.
     */
    private transient volatile Object[] __mundoNativeReferences;
    private transient volatile long __mundoNativeState;

    /**
     * Boxes weak into a Boolean and hands the not yet fully constructed registry to the engine.
     * This is the only constructor, so every instance makes this call first.
     */
    public NativeRegistry(boolean weak) {
        NativeEngine.invoke(4000, this, NativeRegistry.class, new Object[] { weak });
    }

    @Override
    public Object put(Object key, Object value) {
        // The reply is returned uncast, so put, putIfAbsent, two-argument replace, get and
        // remove(key) all return whatever Object the engine yields.
        return NativeEngine.invoke(4005, this, NativeRegistry.class, new Object[] { key, value });
    }

    @Override
    public Object putIfAbsent(Object key, Object value) {
        return NativeEngine.invoke(4008, this, NativeRegistry.class, new Object[] { key, value });
    }

    /**
     * A null reply throws NullPointerException on unboxing rather than reading as false.
     */
    @Override
    public boolean replace(Object key, Object oldValue, Object newValue) {
        return ((Boolean) NativeEngine.invoke(4011, this, NativeRegistry.class, new Object[] { key, oldValue, newValue })).booleanValue();
    }

    /**
     * Uses a different code from the three-argument replace and returns the engine's Object
     * instead of a boolean.
     */
    @Override
    public Object replace(Object key, Object value) {
        return NativeEngine.invoke(4010, this, NativeRegistry.class, new Object[] { key, value });
    }

    @Override
    public Object get(Object key) {
        return NativeEngine.invoke(4004, this, NativeRegistry.class, new Object[] { key });
    }

    @Override
    public Object remove(Object key) {
        return NativeEngine.invoke(4006, this, NativeRegistry.class, new Object[] { key });
    }

    @Override
    public boolean remove(Object key, Object value) {
        return ((Boolean) NativeEngine.invoke(4009, this, NativeRegistry.class, new Object[] { key, value })).booleanValue();
    }

    /**
     * The inherited AbstractMap.isEmpty calls this method, so emptiness checks also go through the
     * engine.
     */
    @Override
    public int size() {
        return ((Integer) NativeEngine.invoke(4001, this, NativeRegistry.class, new Object[0])).intValue();
    }

    @Override
    public boolean containsKey(Object key) {
        return ((Boolean) NativeEngine.invoke(4002, this, NativeRegistry.class, new Object[] { key })).booleanValue();
    }

    @Override
    public boolean containsValue(Object value) {
        return ((Boolean) NativeEngine.invoke(4003, this, NativeRegistry.class, new Object[] { value })).booleanValue();
    }

    /**
     * The raw cast to Set does not check elements, so a non-entry element fails only when a caller
     * uses it. keySet and values cast their replies the same way.
     */
    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        return (Set) NativeEngine.invoke(4012, this, NativeRegistry.class, new Object[0]);
    }

    @Override
    public Set<Object> keySet() {
        return (Set) NativeEngine.invoke(4013, this, NativeRegistry.class, new Object[0]);
    }

    @Override
    public Collection<Object> values() {
        return (Collection) NativeEngine.invoke(4014, this, NativeRegistry.class, new Object[0]);
    }

    @Override
    public String toString() {
        return (String) NativeEngine.invoke(4027, this, NativeRegistry.class, new Object[0]);
    }

    /**
     * equals and hashCode both replace AbstractMap's entry-by-entry versions, so whether equal
     * registries hash alike is decided by the engine alone.
     */
    @Override
    public boolean equals(Object other) {
        return ((Boolean) NativeEngine.invoke(4025, this, NativeRegistry.class, new Object[] { other })).booleanValue();
    }

    @Override
    public int hashCode() {
        return ((Integer) NativeEngine.invoke(4026, this, NativeRegistry.class, new Object[0])).intValue();
    }

    /**
     * Keys.clear, Values.clear and Entries.clear send this same code with the owning registry as
     * receiver, so clearing any of those views clears this registry.
     */
    @Override
    public void clear() {
        NativeEngine.invoke(4007, this, NativeRegistry.class, new Object[0]);
    }

    /**
     * Passes the source map as a single argument instead of looping over put, so put is never
     * called once per entry.
     */
    @Override
    public void putAll(Map<? extends Object, ? extends Object> from) {
        NativeEngine.invoke(4028, this, NativeRegistry.class, new Object[] { from });
    }

    /**
     * Key view bound to one registry; the constructor only stores it. size, contains and clear
     * send the registry's own size, containsKey and clear codes with the owner as receiver, so
     * they reflect the live registry. remove has a separate code and returns a boolean, unlike
     * NativeRegistry.remove(key).
     */
    public static final class Keys extends AbstractSet<Object> {
        private final NativeRegistry owner;

        public Keys(NativeRegistry owner) {
            this.owner = owner;
        }

        @Override
        public int size() {
            return ((Integer) NativeEngine.invoke(4001, this.owner, NativeRegistry.class, new Object[0])).intValue();
        }

        @Override
        public boolean contains(Object key) {
            return ((Boolean) NativeEngine.invoke(4002, this.owner, NativeRegistry.class, new Object[] { key })).booleanValue();
        }

        @Override
        public boolean remove(Object key) {
            return ((Boolean) NativeEngine.invoke(4042, this.owner, NativeRegistry.class, new Object[] { key })).booleanValue();
        }

        @Override
        public void clear() {
            NativeEngine.invoke(4007, this.owner, NativeRegistry.class, new Object[0]);
        }

        /**
         * Requests an iterator in mode 1, while Values uses 2 and Entries uses 0; the reply is
         * cast to a raw Iterator without checks.
         */
        @Override
        public Iterator<Object> iterator() {
            return (Iterator) NativeEngine.invoke(4038, this.owner, NativeRegistry.class, new Object[] { 1 });
        }
    }

    /**
     * Value view built like Keys, reusing the registry's size, containsValue and clear codes on
     * the owner. It extends AbstractCollection, so its equals and hashCode stay Object identity.
     */
    public static final class Values extends AbstractCollection<Object> {
        private final NativeRegistry owner;

        public Values(NativeRegistry owner) {
            this.owner = owner;
        }

        @Override
        public int size() {
            return ((Integer) NativeEngine.invoke(4001, this.owner, NativeRegistry.class, new Object[0])).intValue();
        }

        @Override
        public boolean contains(Object value) {
            return ((Boolean) NativeEngine.invoke(4003, this.owner, NativeRegistry.class, new Object[] { value })).booleanValue();
        }

        @Override
        public boolean remove(Object value) {
            return ((Boolean) NativeEngine.invoke(4043, this.owner, NativeRegistry.class, new Object[] { value })).booleanValue();
        }

        @Override
        public void clear() {
            NativeEngine.invoke(4007, this.owner, NativeRegistry.class, new Object[0]);
        }

        @Override
        public Iterator<Object> iterator() {
            return (Iterator) NativeEngine.invoke(4038, this.owner, NativeRegistry.class, new Object[] { 2 });
        }
    }

    /**
     * Entry view whose contains and remove send the whole entry object under their own codes
     * rather than splitting it into key and value here.
     */
    public static final class Entries extends AbstractSet<Map.Entry<Object, Object>> {
        private final NativeRegistry owner;

        public Entries(NativeRegistry owner) {
            this.owner = owner;
        }

        @Override
        public int size() {
            return ((Integer) NativeEngine.invoke(4001, this.owner, NativeRegistry.class, new Object[0])).intValue();
        }

        @Override
        public boolean contains(Object entry) {
            return ((Boolean) NativeEngine.invoke(4040, this.owner, NativeRegistry.class, new Object[] { entry })).booleanValue();
        }

        @Override
        public boolean remove(Object entry) {
            return ((Boolean) NativeEngine.invoke(4041, this.owner, NativeRegistry.class, new Object[] { entry })).booleanValue();
        }

        @Override
        public void clear() {
            NativeEngine.invoke(4007, this.owner, NativeRegistry.class, new Object[0]);
        }

        @Override
        public Iterator<Map.Entry<Object, Object>> iterator() {
            return (Iterator) NativeEngine.invoke(4038, this.owner, NativeRegistry.class, new Object[] { 0 });
        }
    }

    /**
     * Iterator that sends itself and Cursor.class to the engine, unlike the views. The registry
     * and the boxed mode are passed only once, at construction, and later calls send empty
     * argument arrays.
     */
    public static final class Cursor implements Iterator<Object> {
        private transient volatile Object[] __mundoNativeReferences;
        private transient volatile long __mundoNativeState;

        public Cursor(NativeRegistry owner, int mode) {
            NativeEngine.invoke(4015, this, Cursor.class, new Object[] { owner, mode });
        }

        @Override
        public boolean hasNext() {
            return ((Boolean) NativeEngine.invoke(4016, this, Cursor.class, new Object[0])).booleanValue();
        }

        @Override
        public Object next() {
            return NativeEngine.invoke(4017, this, Cursor.class, new Object[0]);
        }

        /**
         * Overrides Iterator's default remove, which throws UnsupportedOperationException, and
         * sends the removal to the engine instead.
         */
        @Override
        public void remove() {
            NativeEngine.invoke(4018, this, Cursor.class, new Object[0]);
        }
    }

    /**
     * Entry that hands its owner, key and value to the engine at construction. Item has no Java
     * fields for these, so getKey and getValue read them back through the engine.
     */
    public static final class Item implements Map.Entry<Object, Object> {
        private transient volatile Object[] __mundoNativeReferences;
        private transient volatile long __mundoNativeState;

        public Item(NativeRegistry owner, Object key, Object value) {
            NativeEngine.invoke(4019, this, Item.class, new Object[] { owner, key, value });
        }

        @Override
        public Object getKey() {
            return NativeEngine.invoke(4020, this, Item.class, new Object[0]);
        }

        @Override
        public Object getValue() {
            return NativeEngine.invoke(4021, this, Item.class, new Object[0]);
        }

        /**
         * The reply is returned uncast; whether the owner registry sees the new value depends on
         * the engine, not on this class.
         */
        @Override
        public Object setValue(Object value) {
            return NativeEngine.invoke(4022, this, Item.class, new Object[] { value });
        }

        @Override
        public boolean equals(Object other) {
            return ((Boolean) NativeEngine.invoke(4023, this, Item.class, new Object[] { other })).booleanValue();
        }

        @Override
        public int hashCode() {
            return ((Integer) NativeEngine.invoke(4024, this, Item.class, new Object[0])).intValue();
        }
    }
}

/*
 * Checks that NativeRegistry behaves as a java.util Map. This covers the conditional updates,
 * equality and hashing against other maps, and the string form. It also covers the key, value and
 * entry views, whose removals and setValue calls write through to the registry. These are plain
 * JUnit tests with no Android runtime.
 */
package top.bienvenido.mundo.common.initialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.Test;

public class NativeRegistryTest {
    private static NativeRegistry registry(Object... keysAndValues) {
        NativeRegistry registry = new NativeRegistry(false);
        // Arguments alternate key and value, so an odd count would run past the end of the array.
        for (int i = 0; i < keysAndValues.length; i += 2) registry.put(keysAndValues[i], keysAndValues[i + 1]);
        return registry;
    }

    @Test
    public void actsAsConcurrentMap() {
        NativeRegistry registry = registry("a", 1, "b", 2);
        assertEquals(2, registry.size());
        assertEquals(1, registry.get("a"));
        // put returns the old value. Trace: a becomes 3, putIfAbsent adds c=4, the conditional
        // replace from 1 fails, the one from 3 succeeds, and the plain replace sets 6. remove(a,
        // 5) then fails, remove(a, 6) succeeds and b goes, leaving {c=4}.
        assertEquals(1, registry.put("a", 3));
        assertTrue(registry.containsKey("b"));
        assertTrue(registry.containsValue(3));
        assertEquals(3, registry.putIfAbsent("a", 9));
        assertNull(registry.putIfAbsent("c", 4));
        assertFalse(registry.replace("a", 1, 5));
        assertTrue(registry.replace("a", 3, 5));
        assertEquals(5, registry.replace("a", 6));
        assertNull(registry.replace("missing", 6));
        assertFalse(registry.remove("a", 5));
        assertTrue(registry.remove("a", 6));
        assertEquals(2, registry.remove("b"));
        assertEquals(Map.of("c", 4), registry);
        // Equality and hash code must hold in both directions against another Map implementation.
        assertEquals(registry, Map.of("c", 4));
        assertEquals(Map.of("c", 4).hashCode(), registry.hashCode());
        assertEquals("{c=4}", registry.toString());
        // putAll adds d beside c, which gives two entries.
        registry.putAll(Map.of("d", 7));
        assertEquals(2, registry.size());
        registry.clear();
        assertTrue(registry.isEmpty());
    }

    @Test
    public void viewsAndIteratorsWriteThrough() {
        NativeRegistry registry = registry("a", 1, "b", 2, "c", 3);
        assertTrue(registry.keySet().contains("a"));
        // Removing through the key set removes the entry, and a second removal finds nothing.
        assertTrue(registry.keySet().remove("a"));
        assertFalse(registry.keySet().remove("a"));
        assertTrue(registry.values().contains(2));
        // values().remove drops the entry that holds that value.
        assertTrue(registry.values().remove(2));
        assertEquals(Map.of("c", 3), new HashMap<>(registry));

        registry.put("d", 4);
        assertTrue(registry.entrySet().contains(new AbstractMap.SimpleEntry<>("d", 4)));
        // An entry matches only if its value matches too, so removing d=5 leaves d=4 in place.
        assertFalse(registry.entrySet().remove(new AbstractMap.SimpleEntry<>("d", 5)));
        for (Map.Entry<Object, Object> entry : registry.entrySet()) {
            if (entry.getKey().equals("c")) {
                // setValue on an entry from the iteration writes through, so get(c) reads 30
                // afterwards.
                assertEquals(3, entry.setValue(30));
                assertEquals(30, entry.getValue());
                assertEquals(new AbstractMap.SimpleEntry<>("c", 30), entry);
                assertEquals(new AbstractMap.SimpleEntry<>("c", 30).hashCode(), entry.hashCode());
            }
        }
        assertEquals(30, registry.get("c"));

        Iterator<Object> keys = registry.keySet().iterator();
        while (keys.hasNext()) {
            // The key-set iterator's remove deletes d from the registry itself.
            if (keys.next().equals("d")) keys.remove();
        }
        assertEquals(Map.of("c", 30), registry);
        Iterator<Object> values = registry.values().iterator();
        assertEquals(30, values.next());
        assertFalse(values.hasNext());
        // Clearing the values view empties the registry.
        registry.values().clear();
        assertTrue(registry.isEmpty());
    }
}

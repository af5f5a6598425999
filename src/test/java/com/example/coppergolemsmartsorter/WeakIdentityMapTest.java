/*
 * Checks WeakIdentityMap and WeakIdentityHashMap: keys match by object identity, not equals. Null
 * handling differs between put and the read or remove calls. The hash-map wrapper's entries show
 * up in its key set, values and forEach.
 */
package com.example.coppergolemsmartsorter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class WeakIdentityMapTest {
    @Test
    void keysMatchByIdentityAndANullKeyIsRefused() {
        WeakIdentityMap<String, Integer> map = new WeakIdentityMap<>();
        // new String gives two distinct objects that are equal by equals, so an identity map keeps
        // both entries. The literal "golem" is a third object and finds nothing.
        String first = new String("golem");
        String twin = new String("golem");
        map.put(first, 1);
        map.put(twin, 2);
        assertEquals(2, map.size());
        assertEquals(1, map.get(first));
        assertNull(map.get("golem"));
        // Only put rejects null. get, containsKey and remove with null answer null or false
        // without throwing, and the size stays 2.
        assertThrows(NullPointerException.class, () -> map.put(null, 3));
        assertNull(map.get(null));
        assertFalse(map.containsKey(null));
        assertNull(map.remove(null));
        assertEquals(2, map.size());
    }

    @Test
    void theIdentityHashMapWrapperShowsItsEntriesInEveryView() {
        WeakIdentityHashMap<String, Integer> map = new WeakIdentityHashMap<>();
        String golem = new String("golem");
        map.put(golem, 1);
        assertEquals(List.of(golem), List.copyOf(map.keySet()));
        assertEquals(List.of(1), List.copyOf(map.values()));
        Map<String, Integer> seen = new HashMap<>();
        map.forEach(seen::put);
        assertEquals(Map.of(golem, 1), seen);
    }
}

package com.example.coppergolemsmartsorter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class WeakIdentityMapTest {
    @Test
    void keysMatchByIdentityAndANullKeyIsRefused() {
        WeakIdentityMap<String, Integer> map = new WeakIdentityMap<>();
        String first = new String("golem");
        String twin = new String("golem");
        map.put(first, 1);
        map.put(twin, 2);
        assertEquals(2, map.size());
        assertEquals(1, map.get(first));
        assertNull(map.get("golem"));
        assertThrows(NullPointerException.class, () -> map.put(null, 3));
        assertNull(map.get(null));
        assertFalse(map.containsKey(null));
        assertNull(map.remove(null));
        assertEquals(2, map.size());
    }
}

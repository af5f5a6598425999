package com.example.coppergolemsmartsorter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * IdentityHashMap-typed wrapper whose basic operations delegate to a
 * synchronized WeakIdentityMap.
 */
public final class WeakIdentityHashMap<K, V> extends IdentityHashMap<K, V> {
    private final WeakIdentityMap<K, V> weak = new WeakIdentityMap<>();

    /**
     * Every call locks this wrapper because WeakIdentityMap does no locking itself. entrySet, keySet
     * and values are snapshots, so iterating them needs no lock.
     */
    @Override public synchronized V get(Object key) { return weak.get(key); }
    @Override public synchronized V put(K key, V value) { return weak.put(key, value); }
    @Override public synchronized V remove(Object key) { return weak.remove(key); }
    @Override public synchronized boolean containsKey(Object key) { return weak.containsKey(key); }
    @Override public synchronized int size() { return weak.size(); }
    @Override public synchronized boolean isEmpty() { return weak.isEmpty(); }
    @Override public synchronized void clear() { weak.clear(); }
    @Override public synchronized Set<Entry<K, V>> entrySet() { return weak.entrySet(); }
    @Override public synchronized Set<K> keySet() {
        Set<K> keys = Collections.newSetFromMap(new IdentityHashMap<>());
        keys.addAll(weak.keySet());
        return keys;
    }
    @Override public synchronized Collection<V> values() { return new ArrayList<>(weak.values()); }
    @Override public synchronized void forEach(BiConsumer<? super K, ? super V> action) { weak.forEach(action); }
}

/*
 * Maps keys by object identity without keeping them alive. Each stored key is wrapped in a weak
 * reference registered with a queue. Lookups, updates and size first drain that queue, deleting
 * the entries whose key was collected. The map does no locking of its own.
 */
package com.example.coppergolemsmartsorter;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Identity map whose key references are weak.
 *
 * <p>Keys are stored as identity-hashed weak references, and references to
 * collected keys are reaped before lookups and updates.</p>
 */
public final class WeakIdentityMap<K, V> extends AbstractMap<K, V> {
    private final ReferenceQueue<K> queue = new ReferenceQueue<>();
    private final HashMap<IdentityWeakReference<K>, V> delegate = new HashMap<>();

    /**
     * The identity hash is cached because the referent may be cleared, yet the HashMap bucket must
     * not change. Two live wrappers of one object are equal. A cleared wrapper equals only itself,
     * which is what lets reap remove it.
     */
    private static final class IdentityWeakReference<T> extends WeakReference<T> {
        private final int identityHash;

        IdentityWeakReference(T referent, ReferenceQueue<T> queue) {
            super(referent, queue);
            this.identityHash = System.identityHashCode(referent);
        }

        /**
         * Used only for lookup probes; without a queue it is never enqueued.
         */
        IdentityWeakReference(T referent) {
            super(referent);
            this.identityHash = System.identityHashCode(referent);
        }

        @Override
        public int hashCode() {
            return identityHash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof IdentityWeakReference<?> other)) return false;
            Object mine = get();
            Object theirs = other.get();
            return mine != null && mine == theirs;
        }
    }

    private void reap() {
        @SuppressWarnings("unchecked")
        IdentityWeakReference<K> stale;
        // Each polled reference is the exact wrapper stored as the key, so remove finds it through
        // the cached hash and the this == obj check.
        while ((stale = (IdentityWeakReference<K>) queue.poll()) != null) {
            delegate.remove(stale);
        }
    }

    private IdentityWeakReference<?> lookup(Object key) {
        return new IdentityWeakReference<>(key);
    }

    @Override public V get(Object key) {
        if (key == null) return null;
        reap();
        return delegate.get(lookup(key));
    }

    /**
     * A wrapper equal to a live stored key replaces that entry's value and returns the old value.
     */
    @Override public V put(K key, V value) {
        if (key == null) throw new NullPointerException("WeakIdentityMap does not support null keys");
        reap();
        return delegate.put(new IdentityWeakReference<>(key, queue), value);
    }

    @Override public V remove(Object key) {
        if (key == null) return null;
        reap();
        return delegate.remove(lookup(key));
    }

    @Override public boolean containsKey(Object key) {
        if (key == null) return false;
        reap();
        return delegate.containsKey(lookup(key));
    }

    @Override public int size() {
        reap();
        return delegate.size();
    }

    @Override public void clear() {
        delegate.clear();
        while (queue.poll() != null) {
            // Drop stale references left in the queue.
        }
    }

    /**
     * Returns a snapshot of live entries. Keys cleared after reap are skipped, and edits to the
     * set do not reach the map.
     */
    @Override public Set<Entry<K, V>> entrySet() {
        reap();
        LinkedHashSet<Entry<K, V>> out = new LinkedHashSet<>();
        for (Entry<IdentityWeakReference<K>, V> entry : delegate.entrySet()) {
            K key = entry.getKey().get();
            if (key == null) continue;
            out.add(new SimpleImmutableEntry<>(key, entry.getValue()));
        }
        return out;
    }
}

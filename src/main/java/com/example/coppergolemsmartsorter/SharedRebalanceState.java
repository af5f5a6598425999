package com.example.coppergolemsmartsorter;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** Reuses routing state for the same golem and destination list. */
final class SharedRebalanceState {
    /** Weak per-golem cache entry. Dead mobs are removed automatically. */
    private static final Map<Object, RebalanceRouter.State> BY_OWNER = Collections.synchronizedMap(new WeakHashMap<>());
    /** Weak shared cache used when different golems target the same destinations. */
    private static final Map<String, WeakReference<RebalanceRouter.State>> BY_SIGNATURE = new HashMap<>();
    /** No-arg constructor of RebalanceRouter.State, opened once. */
    private static final Constructor<RebalanceRouter.State> STATE_CTOR = stateCtor();

    private SharedRebalanceState() {}

    /** Returns the owner's state, or one shared by all owners with the same destination signature. */
    static RebalanceRouter.State stateFor(Object owner, List<RebalanceRouter.Ref> destinations) {
        List<String> keys = signatureKeys(destinations);
        // The sorted keys are joined with a NUL separator into one map key, while the stored key
        // list is still compared as a list.
        String signature = String.join("\0", keys);

        // Both maps are read and written only under this lock, since BY_SIGNATURE is a plain
        // HashMap.
        synchronized (BY_SIGNATURE) {
            cleanupCleared();

            RebalanceRouter.State existing = BY_OWNER.get(owner);
            // The owner keeps its state only while its destination set is unchanged.
            // Re-registering it under the signature lets other golems share it.
            if (existing != null && keys.equals(existing.destSignature)) {
                BY_SIGNATURE.put(signature, new WeakReference<>(existing));
                return existing;
            }

            WeakReference<RebalanceRouter.State> sharedRef = BY_SIGNATURE.get(signature);
            RebalanceRouter.State shared = sharedRef == null ? null : sharedRef.get();
            // The weak reference clears once no owner holds the state, and a fresh empty state
            // replaces it.
            if (shared == null) {
                shared = newState();
                shared.destSignature = List.copyOf(keys);
                shared.categoryHomes.clear();
                shared.modHomes.clear();
                shared.golemPlans.clear();
                BY_SIGNATURE.put(signature, new WeakReference<>(shared));
            }

            // A null owner still gets the shared state, but it is not cached per owner.
            if (owner != null) BY_OWNER.put(owner, shared);
            return shared;
        }
    }

    /** Sorted destination keys detect when the reachable target set changed. */
    private static List<String> signatureKeys(List<RebalanceRouter.Ref> destinations) {
        ArrayList<String> keys = new ArrayList<>();
        if (destinations != null) {
            for (RebalanceRouter.Ref ref : destinations) {
                if (ref != null && ref.key != null) keys.add(ref.key);
            }
        }
        // Sorting makes the signature independent of destination order. Null refs and null keys
        // are skipped, so a null or empty list gives an empty signature.
        Collections.sort(keys);
        return keys;
    }

    /** Removes entries whose state was garbage-collected. */
    private static void cleanupCleared() {
        Iterator<Map.Entry<String, WeakReference<RebalanceRouter.State>>> it = BY_SIGNATURE.entrySet().iterator();
        while (it.hasNext()) {
            WeakReference<RebalanceRouter.State> ref = it.next().getValue();
            if (ref == null || ref.get() == null) it.remove();
        }
    }

    /** Opens the no-argument state constructor once during class setup. */
    @SuppressWarnings("unchecked")
    private static Constructor<RebalanceRouter.State> stateCtor() {
        try {
            Constructor<RebalanceRouter.State> ctor = RebalanceRouter.State.class.getDeclaredConstructor();
            // Needed because the constructor need not be public.
            ctor.setAccessible(true);
            return ctor;
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Creates an empty state through the cached constructor. */
    private static RebalanceRouter.State newState() {
        try {
            return STATE_CTOR.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to create routing state", e);
        }
    }
}

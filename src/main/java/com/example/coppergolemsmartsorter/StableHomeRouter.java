/*
 * Routes items for the category and mod sorting modes (2 and 3) so that each group keeps going to
 * one remembered container. Every other mode, and any null or empty input, goes to RoutingV2. The
 * remembered homes live in a per-mode map on the shared RebalanceRouter.State. Each entry point
 * prunes that map against the refs it was given, then reads or updates it while locked on the
 * state. All item, container and group queries call RoutingV2's private static helpers, which are
 * looked up by reflection once, when the class initializes.
 */
package com.example.coppergolemsmartsorter;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Category/mod home stability.
 *
 * Once a group (category or mod) has a remembered home container, that home
 * keeps winning as long as it still accepts the item.
 */
final class StableHomeRouter {
    /**
     * Each handle resolves when the class initializes. If RoutingV2 lacks a method with that exact
     * name and parameter list, method() throws ExceptionInInitializerError and the class cannot be
     * used.
     */
    private static final Method GROUP_KEY = method("groupKey", int.class, Object.class);
    private static final Method CAN_ACCEPT = method(
            "canAccept", Object.class, Object.class);
    private static final Method EXACT_COUNT = method(
            "exactCount", Object.class, Object.class);
    private static final Method GROUP_LOAD = method("groupLoad", int.class, Object.class, Object.class);
    private static final Method FOREIGN_WEIGHT = method(
            "foreignWeight", int.class, Object.class, Object.class);
    private static final Method CONTAINER_SIZE = method("containerSize", Object.class);
    private static final Method CONTAINER_GET = method(
            "containerGet", Object.class, int.class);
    private static final Method IS_EMPTY = method("isEmpty", Object.class);

    private StableHomeRouter() {
    }

    /**
     * Returns the remembered home while it accepts the item. If the home refuses the item,
     * RoutingV2's choice is returned for this call, but the home stays recorded. With no home, one
     * is chosen through chooseForNewHome and recorded, so later calls for the group reuse it.
     * Returns null only when RoutingV2 also returns null.
     */
    static RebalanceRouter.Ref destinationFor(
            RebalanceRouter.State state, int mode, Object item,
            List<RebalanceRouter.Ref> refs) {
        // Only modes 2 (category) and 3 (mod) keep stable homes.
        if (mode < 2
                || mode > 3 || state == null || item == null
                || refs == null || refs.isEmpty()) {
            return RoutingV2.destinationFor(state, mode, item, refs);
        }
        Object group = groupKey(mode, item);
        if (group == null) return RoutingV2.destinationFor(state, mode, item, refs);

        // Computed before taking the lock. It serves both as the answer when the home refuses the
        // item and as the first candidate for a new home.
        RebalanceRouter.Ref fallback = RoutingV2.destinationFor(state, mode, item, refs);
        Map<Object, String> homes = homes(state, mode);
        synchronized (state) {
            // A home whose container is missing from this call's refs is deleted, not just
            // skipped. A call given only part of the containers therefore drops the homes of the
            // rest.
            pruneInvalidHomes(homes, refs);
            String remembered = homes.get(group);
            RebalanceRouter.Ref home = find(refs, remembered);
            if (home != null) {
                return canAccept(home.container, item) ? home : fallback;
            }
            if (remembered != null) homes.remove(group);
            if (fallback == null) return null;
            RebalanceRouter.Ref target = chooseForNewHome(
                    state, mode, group, item, refs, fallback, homes);
            // chooseForNewHome falls back to fallback, which is non-null here, so a home is
            // recorded on every pass through this path.
            if (target != null) homes.put(group, target.key);
            return target == null ? fallback : target;
        }
    }

    /**
     * Pruning and scanning happen under the state lock, so homes written by destinationFor on the
     * same state cannot change mid-scan.
     */
    static RebalanceRouter.Candidate bestMisplaced(
            RebalanceRouter.State state, int mode, List<RebalanceRouter.Ref> refs) {
        if (mode < 2
                || mode > 3 || state == null || refs == null
                || refs.isEmpty()) {
            return RoutingV2.bestMisplaced(state, mode, refs);
        }
        Map<Object, String> homes = homes(state, mode);
        synchronized (state) {
            pruneInvalidHomes(homes, refs);
            return firstHomeViolation(mode, refs, homes);
        }
    }

    /**
     * Scans sources in list order and slots in index order. Returns the first item whose routed
     * target is another container that accepts it, with a fixed score of 1000. Because it calls
     * destinationFor, a group seen for the first time gets a home recorded as a side effect.
     */
    static RebalanceRouter.Candidate firstUsefulSource(
            RebalanceRouter.State state, int mode,
            List<RebalanceRouter.Ref> sources,
            List<RebalanceRouter.Ref> targets) {
        if (mode < 2
                || mode > 3 || state == null || sources == null
                || sources.isEmpty() || targets == null || targets.isEmpty()) {
            return RoutingV2.firstUsefulSource(state, mode, sources, targets);
        }
        Map<Object, String> homes = homes(state, mode);
        for (RebalanceRouter.Ref source : sources) {
            if (source == null || source.container == null) continue;
            int size = containerSize(source.container);
            for (int slot = 0; slot < size; slot++) {
                Object item = containerGet(source.container, slot);
                if (item == null || isEmpty(item)) continue;
                Object group = groupKey(mode, item);
                // Items already sitting in their remembered home stay put.
                if (group != null && Objects.equals(homes.get(group), source.key)) continue;
                RebalanceRouter.Ref target = destinationFor(
                        state, mode, item, targets);
                if (target == null || Objects.equals(target.key, source.key)
                        || !canAccept(target.container, item)) continue;
                return new RebalanceRouter.Candidate(
                        source, target, slot, item, 1_000L);
            }
        }
        return null;
    }

    /**
     * Checks every slot of every ref and returns the highest-scoring item whose group home is a
     * different container that accepts it, or null if there is none.
     */
    private static RebalanceRouter.Candidate firstHomeViolation(
            int mode, List<RebalanceRouter.Ref> refs,
            Map<Object, String> homes) {
        RebalanceRouter.Candidate best = null;
        long bestScore = Long.MIN_VALUE;
        for (RebalanceRouter.Ref source : refs) {
            if (source == null || source.container == null) continue;
            int size = containerSize(source.container);
            for (int slot = 0; slot < size; slot++) {
                Object item = containerGet(source.container, slot);
                if (item == null || isEmpty(item)) continue;
                Object group = groupKey(mode, item);
                if (group == null) continue;
                RebalanceRouter.Ref home = find(refs, homes.get(group));
                if (home == null || Objects.equals(home.key, source.key)
                        || !canAccept(home.container, item)) continue;

                // Deterministic score: home group load first, then stack
                // size, minus foreign weight in the home. Equal scores go to
                // the lower source key.
                long score = (Math.min(0x00FF_FFFFL,
                        groupLoad(mode, home.container, group)) << 24)
                        + (Math.min(0xFFFFL, Math.max(1, stackCount(item))) << 8)
                        - Math.min(0xFFL,
                        foreignWeight(mode, home.container, group));
                // The caps keep the score terms apart. The stack term is at most 0xFFFF << 8,
                // which stays below 1 << 24. Foreign weight is at most 255, less than one stack
                // unit of 256. For example, load 5, 16 items and foreign 3 give (5 << 24) + (16 <<
                // 8) - 3 = 83890173. On a full tie the earlier item is kept, because the key test
                // is strict.
                if (best == null || score > bestScore
                        || (score == bestScore
                        && source.key.compareTo(best.source.key) < 0)) {
                    best = new RebalanceRouter.Candidate(
                            source, home, slot, item, score);
                    bestScore = score;
                }
            }
        }
        return best;
    }

    /**
     * Returns fallback at once if it accepts the item, is under its home quota and holds no
     * foreign weight for the group. Otherwise it ranks the accepting refs under quota: highest
     * group load first, then lowest foreign weight, fewest homes, smallest item total and smallest
     * key. If no ref qualifies, fallback is returned even when it is over quota.
     */
    private static RebalanceRouter.Ref chooseForNewHome(
            RebalanceRouter.State state, int mode, Object group, Object item,
            List<RebalanceRouter.Ref> refs,
            RebalanceRouter.Ref fallback,
            Map<Object, String> homes) {
        Set<Object> groups = observedGroups(mode, refs);
        groups.add(group);
        int refCount = Math.max(1, refs.size());
        // The quota is the ceiling of groups over refs, counting the new group even though no
        // container holds it yet. For example, 7 groups across 3 refs give (7 + 2) / 3 = 3 homes
        // per container, and the quota is never below 1.
        int maxGroupsPerRef = Math.max(1,
                (groups.size() + refCount - 1) / refCount);
        Map<String, Integer> assigned = new HashMap<>();
        for (String key : homes.values()) assigned.merge(key, 1, Integer::sum);

        if (fallback != null && canAccept(fallback.container, item)
                && assigned.getOrDefault(fallback.key, 0) < maxGroupsPerRef
                && foreignWeight(mode, fallback.container, group) == 0L) {
            return fallback;
        }

        RebalanceRouter.Ref best = null;
        long bestDensity = Long.MIN_VALUE;
        long bestForeign = Long.MAX_VALUE;
        int bestAssigned = Integer.MAX_VALUE;
        long bestLoad = Long.MAX_VALUE;
        for (RebalanceRouter.Ref ref : refs) {
            if (ref == null || ref.container == null
                    || !canAccept(ref.container, item)) continue;
            // Skip containers that already hold their share of homes.
            int count = assigned.getOrDefault(ref.key, 0);
            if (count >= maxGroupsPerRef) continue;
            long density = groupLoad(mode, ref.container, group);
            long foreign = foreignWeight(mode, ref.container, group);
            long load = containerLoad(ref.container);
            // A ref is skipped unless it strictly beats the current best. Each clause applies only
            // when all earlier measures tie, so on a full tie the earlier ref in the list stays
            // best.
            if (best != null && density <= bestDensity
                    && (density != bestDensity || foreign >= bestForeign)
                    && (density != bestDensity || foreign != bestForeign
                    || count >= bestAssigned)
                    && (density != bestDensity || foreign != bestForeign
                    || count != bestAssigned || load >= bestLoad)
                    && (density != bestDensity || foreign != bestForeign
                    || count != bestAssigned || load != bestLoad
                    || safeKey(ref.key).compareTo(safeKey(best.key)) >= 0)) {
                continue;
            }
            best = ref;
            bestDensity = density;
            bestForeign = foreign;
            bestAssigned = count;
            bestLoad = load;
        }
        return best == null ? fallback : best;
    }

    /**
     * Collects the distinct group keys of all non-empty slots in first-seen order; items with no
     * group are ignored.
     */
    private static Set<Object> observedGroups(
            int mode, List<RebalanceRouter.Ref> refs) {
        Set<Object> out = new LinkedHashSet<>();
        for (RebalanceRouter.Ref ref : refs) {
            if (ref == null || ref.container == null) continue;
            int size = containerSize(ref.container);
            for (int slot = 0; slot < size; slot++) {
                Object item = containerGet(ref.container, slot);
                if (item == null || isEmpty(item)) continue;
                Object group = groupKey(mode, item);
                if (group != null) out.add(group);
            }
        }
        return out;
    }

    /**
     * Mode 2 selects the category homes and any other mode selects the mod homes. The raw cast is
     * unchecked.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Map<Object, String> homes(RebalanceRouter.State state, int mode) {
        return mode == 2
                ? (Map<Object, String>) (Map) state.categoryHomes
                : (Map<Object, String>) (Map) state.modHomes;
    }

    /**
     * Removes each home whose key is null or matches no non-null ref key.
     */
    private static void pruneInvalidHomes(
            Map<Object, String> homes, List<RebalanceRouter.Ref> refs) {
        Set<String> keys = new HashSet<>();
        for (RebalanceRouter.Ref ref : refs) {
            if (ref != null && ref.key != null) keys.add(ref.key);
        }
        homes.entrySet().removeIf(entry -> entry.getValue() == null
                || !keys.contains(entry.getValue()));
    }

    private static RebalanceRouter.Ref find(
            List<RebalanceRouter.Ref> refs, String key) {
        if (key == null || refs == null) return null;
        for (RebalanceRouter.Ref ref : refs) {
            if (ref != null && Objects.equals(key, ref.key)) return ref;
        }
        return null;
    }

    private static Method method(String name, Class<?>... types) {
        try {
            Method out = RoutingV2.class.getDeclaredMethod(name, types);
            out.setAccessible(true);
            return out;
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * InvocationTargetException is a ReflectiveOperationException, so exceptions thrown inside a
     * RoutingV2 helper also arrive here wrapped in IllegalStateException.
     */
    private static Object call(Method method, Object... args) {
        try {
            return method.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object groupKey(int mode, Object item) {
        return call(GROUP_KEY, mode, item);
    }

    /**
     * Any result other than Boolean.TRUE, including null, counts as refusal.
     */
    private static boolean canAccept(Object container, Object item) {
        return Boolean.TRUE.equals(call(CAN_ACCEPT, container, item));
    }

    private static long exactCount(Object container, Object item) {
        return ((Number) call(EXACT_COUNT, container, item)).longValue();
    }

    private static long groupLoad(int mode, Object container, Object group) {
        return ((Number) call(GROUP_LOAD, mode, container, group)).longValue();
    }

    private static long foreignWeight(int mode, Object container, Object group) {
        return ((Number) call(FOREIGN_WEIGHT, mode, container, group)).longValue();
    }

    private static int containerSize(Object container) {
        return ((Number) call(CONTAINER_SIZE, container)).intValue();
    }

    private static Object containerGet(Object container, int slot) {
        return call(CONTAINER_GET, container, slot);
    }

    private static boolean isEmpty(Object item) {
        return Boolean.TRUE.equals(call(IS_EMPTY, item));
    }

    /**
     * Tries both getter names and returns 1 if neither call succeeds, so an unreadable stack still
     * weighs one item.
     */
    private static int stackCount(Object item) {
        try {
            return ((Number) item.getClass().getMethod("getCount").invoke(item))
                    .intValue();
        } catch (Throwable first) {
            try {
                return ((Number) item.getClass().getMethod("m_41613_")
                        .invoke(item)).intValue();
            } catch (Throwable ignored) {
                return 1;
            }
        }
    }

    /**
     * Adds up items across slots, counting each non-empty slot as at least one. Used only as a
     * tie-breaker when choosing a new home.
     */
    private static long containerLoad(Object container) {
        long total = 0L;
        int size = containerSize(container);
        for (int slot = 0; slot < size; slot++) {
            Object item = containerGet(container, slot);
            if (item != null && !isEmpty(item)) {
                total += Math.max(1, stackCount(item));
            }
        }
        return total;
    }

    /**
     * Makes a null key compare as the empty string, which sorts before every non-empty key.
     */
    private static String safeKey(String key) {
        return key == null ? "" : key;
    }
}

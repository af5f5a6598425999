/*
 * Chooses where a copper golem should walk next in the rebalance sorting modes, reaching the
 * sorter's helpers on SorterModeManager through reflection. choose reads the candidate targets and
 * sorts them into source and destination Refs by canonical key, dropping any that look
 * unreachable. A golem that carries an item is then sent to a destination. An empty-handed golem
 * gets a misplaced or useful stack to fetch, recorded as a PickupPlan. Plans sit per manager in a
 * State and in two identity maps keyed by source container and by golem, and both expire after 60
 * seconds. takePlannedPickup and takePlannedPickupFor act on those plans and therefore only return
 * items after choose has stored a plan for the container or golem.
 */
package com.example.coppergolemsmartsorter;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public final class RebalanceRouter {
    private static final Map<Object, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Keyed by source container identity. planAndReturn writes to it and takePlannedPickup removes
     * from it, and every access shown here synchronizes on the map itself.
     */
    private static final IdentityHashMap<Object, PickupPlan> PICKUPS = new WeakIdentityHashMap<>();
    /**
     * Keyed by golem identity, and holds the same PickupPlan instance stored for that golem's
     * source container in PICKUPS. takePlannedPickupFor compares instances to tell whether the
     * plan was replaced in the meantime.
     */
    private static final IdentityHashMap<Object, PickupPlan> MOB_PICKUPS = new WeakIdentityHashMap<>();
    /**
     * planAndReturn adds this to the current time to set expiresAt, and both pickup paths refuse a
     * plan once that moment has passed.
     */
    private static final long PICKUP_TTL_MS = 60_000L;

    // === コンテナ未到達キャッシュ（20秒） ===
    private static final Map<String, Long> GLOBAL_UNREACHABLE = new ConcurrentHashMap<>();
    private static final long UNREACHABLE_CACHE_TTL = 20_000L;

    /**
     * Drops every mark at once, so all positions become eligible again immediately instead of
     * after the 20 second TTL.
     */
    public static void clearUnreachableCache() {
        GLOBAL_UNREACHABLE.clear();
    }

    /**
     * Each helper is looked up once at class load by exact parameter types and is always called
     * with a null receiver. If a lookup fails the field stays null, invoke then throws
     * NoSuchMethodException, and choose's catch turns that into an empty result.
     */
    private static final Method M_BLOCK_STATE = managerMethod("blockState", Object.class);
    private static final Method M_CREATE_TARGET = managerMethod("createTarget", Object.class, Object.class);
    private static final Method M_TARGET_CONTAINER = managerMethod("targetContainer", Object.class);
    private static final Method M_TARGET_POS = managerMethod("targetPos", Object.class);
    private static final Method M_TARGET_KEY = managerMethod("targetKey", Object.class);
    private static final Method M_INSIDE = managerMethod("inside", Object.class, Object.class);
    private static final Method M_STACK_EMPTY = managerMethod("isStackEmpty", Object.class);
    private static final Method M_STACK_DESC = managerMethod("stackDesc", Object.class);
    private static final Method M_CONTAINER_SIZE = managerMethod("containerSize", Object.class);
    private static final Method M_CONTAINER_GET = managerMethod("containerGet", Object.class, int.class);
    private static final Method M_STACK_COUNT = managerMethod("stackCount", Object.class);
    private static final Method M_CATEGORY = managerMethod("categoryIndex", Object.class);
    private static final Method M_NAMESPACE = managerMethod("namespaceOf", Object.class);
    private static final Method M_GROUPS_FOR = managerMethod("groupsFor", int.class);
    private static final Method M_GROUP_FOR_CATEGORY = managerMethod("groupForCategory", int.class, List.class);
    private static final Method M_CAN_ACCEPT = managerMethod("canAccept", Object.class, Object.class, Object.class);
    /**
     * Resolved lazily from the first manager's class inside isUnreachable, then reused for every
     * later call.
     */
    private static Method M_IS_UNREACHABLE;

    /**
     * Routing memory for one manager. categoryHomes and modHomes map an integer category and a
     * namespace to the key of the destination chosen as their home. golemPlans remembers the last
     * Plan handed to each golem, with weakly held keys.
     */
    static final class State {
        List<String> destSignature = List.of();
        final Map<Integer, String> categoryHomes = new HashMap<>();
        final Map<String, String> modHomes = new HashMap<>();
        final Map<Object, Plan> golemPlans = new WeakHashMap<>();

        private State() {}
    }

    /**
     * A target paired with its container and its canonical key. The key is the identity used in
     * homes and plans, and also the sort order for every fallback scan.
     */
    static final class Ref {
        final Object target;
        final Object container;
        final String key;
        Ref(Object target, Object container, String key) { this.target = target; this.container = container; this.key = key; }
        public String key() { return key; }
        public Object container() { return container; }
    }

    static final class ModPair {
        final String ns;
        final int dest;
        final int weight;
        ModPair(String ns, int dest, int weight) { this.ns = ns; this.dest = dest; this.weight = weight; }
    }

    static final class Pair {
        final int group;
        final int dest;
        final int weight;
        Pair(int group, int dest, int weight) { this.group = group; this.dest = dest; this.weight = weight; }
    }

    /**
     * The last move given to a golem. planAndReturn compares it field by field to detect a change,
     * and choose reuses its destination when the golem carries the same item.
     */
    static final class Plan {
        final int mode;
        final String sourceKey;
        final String destinationKey;
        final int slot;
        final String expectedDesc;
        Plan(int mode, String sourceKey, String destinationKey, int slot, String expectedDesc) {
            this.mode = mode;
            this.sourceKey = sourceKey;
            this.destinationKey = destinationKey;
            this.slot = slot;
            this.expectedDesc = expectedDesc;
        }
    }

    /**
     * A proposed pickup from source slot to destination. better ranks candidates by score first.
     */
    static final class Candidate {
        final Ref source;
        final Ref dest;
        final int slot;
        final Object stack;
        final long score;
        Candidate(Ref source, Ref dest, int slot, Object stack, long score) { this.source = source; this.dest = dest; this.slot = slot; this.stack = stack; this.score = score; }
    }

    /**
     * slot and expectedDesc name what to take, and expiresAt is an absolute time in milliseconds.
     */
    static final class PickupPlan {
        final int slot;
        final String expectedDesc;
        final long expiresAt;
        PickupPlan(int slot, String expectedDesc, long expiresAt) { this.slot = slot; this.expectedDesc = expectedDesc; this.expiresAt = expiresAt; }
    }

    /**
     * Walks the class and its superclasses, stopping before Object, and returns the first declared
     * method with that name and parameter count whatever its parameter types. Returns null when
     * none is found.
     */
    private static Method findMethod(Class<?> cls, String name, int params) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == params) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Reads block coordinates from either a target that exposes a zero-argument pos accessor or
     * from a position object directly. For example, a target whose pos() yields a block at (10,
     * 64, -3) gives {10, 64, -3}. Any reflective failure, or any of the three getters missing,
     * gives null.
     */
    private static int[] extractCoords(Object targetPos) {
        if (targetPos == null) return null;
        try {
            Object posObj = targetPos;
            for (Method m : targetPos.getClass().getMethods()) {
                String mn = m.getName();
                if (mn.equals("pos") || mn.equals("m_122646_")) {
                    if (m.getParameterCount() == 0) {
                        posObj = m.invoke(targetPos);
                        break;
                    }
                }
            }
            // When no pos accessor exists, posObj is still targetPos, so a bare position works
            // too. It is only null when the accessor itself returned null.
            if (posObj == null) return null;
            Integer x = null, y = null, z = null;
            for (Method m : posObj.getClass().getMethods()) {
                if (m.getParameterCount() != 0) continue;
                String mn = m.getName();
                if (mn.equals("getX") || mn.equals("m_123341_")) {
                    x = ((Number) m.invoke(posObj)).intValue();
                } else if (mn.equals("getY") || mn.equals("m_123342_")) {
                    y = ((Number) m.invoke(posObj)).intValue();
                } else if (mn.equals("getZ") || mn.equals("m_123343_")) {
                    z = ((Number) m.invoke(posObj)).intValue();
                }
            }
            // A partial result, such as X and Y found but no Z, counts as unreadable.
            if (x != null && y != null && z != null) {
                return new int[]{x, y, z};
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Stores the position under its coordinate string with the current time, so marking the same
     * position again refreshes its 20 second window. Inputs without readable coordinates are
     * ignored silently.
     */
    public static void markUnreachablePos(Object targetPos) {
        if (targetPos == null) return;
        int[] coords = extractCoords(targetPos);
        if (coords == null) return;
        long now = System.currentTimeMillis();
        String key = coords[0] + "," + coords[1] + "," + coords[2];
        GLOBAL_UNREACHABLE.put(key, now);
    }

    /**
     * Linear scan that deletes expired entries as it goes, which ConcurrentHashMap's iterator
     * tolerates. A mark blocks its own block and its four horizontal neighbours on the same Y.
     * With "5,70,5" marked, (6,70,5) is at distance 1 and is blocked, (6,70,6) is at distance 2
     * and is not, and (5,71,5) is not blocked because its Y differs.
     */
    private static boolean isPosGloballyUnreachable(int tx, int ty, int tz) {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Long> v : GLOBAL_UNREACHABLE.entrySet()) {
            if (now - v.getValue() > UNREACHABLE_CACHE_TTL) {
                GLOBAL_UNREACHABLE.remove(v.getKey());
                continue;
            }
            // Keys that do not split into three integers are skipped, not removed.
            String[] parts = v.getKey().split(",");
            if (parts.length == 3) {
                try {
                    int bx = Integer.parseInt(parts[0]);
                    int by = Integer.parseInt(parts[1]);
                    int bz = Integer.parseInt(parts[2]);
                    if (ty == by && Math.abs(tx - bx) + Math.abs(tz - bz) <= 1) {
                        return true;
                    }
                } catch (NumberFormatException ignored) {}
            }
        }
        return false;
    }

    /**
     * Runs three checks in order and stops at the first true: the global cache, the manager's own
     * visited test, then closeness to any used target. The last two also mark what they find so
     * later calls hit the cache.
     */
    private static boolean isUnreachable(
            Object manager,
            Set<?> usedTargets,
            Object target,
            Object effectiveSource,
            Object targetPos
    ) {
        if (targetPos != null) {
            int[] coords = extractCoords(targetPos);
            if (coords != null && isPosGloballyUnreachable(coords[0], coords[1], coords[2])) {
                return true;
            }
        }

        // With no used targets, only the global cache can exclude a target.
        if (usedTargets == null || usedTargets.isEmpty()) {
            return false;
        }

        if (manager != null && target != null && effectiveSource != null) {
            try {
                Method m = M_IS_UNREACHABLE;
                if (m == null) {
                    // Matched by name and parameter count only. It is then called with an empty
                    // set first and usedTargets second.
                    m = findMethod(manager.getClass(), "isPositionAlreadyVisited", 4);
                    M_IS_UNREACHABLE = m;
                }
                if (m != null) {
                    // A throwing or missing manager check is swallowed, so the code falls through
                    // to the coordinate comparison.
                    Object exact = m.invoke(manager, Collections.emptySet(), usedTargets, target, effectiveSource);
                    if (Boolean.TRUE.equals(exact)) {
                        if (targetPos != null) markUnreachablePos(targetPos);
                        return true;
                    }
                }
            } catch (Throwable ignored) {}
        }

        if (targetPos == null) {
            return false;
        }

        // If the target's coordinates cannot be read, coords stays null and every used entry goes
        // through the string comparison below.
        int[] coords = extractCoords(targetPos);
        for (Object used : usedTargets) {
            if (used == null) continue;
            int[] usedCoords = extractCoords(used);
            if (coords != null && usedCoords != null) {
                // Uses the same adjacency rule as the global cache. Both positions are marked, so
                // each is skipped for the next 20 seconds.
                if (coords[1] == usedCoords[1]
                        && Math.abs(coords[0] - usedCoords[0]) + Math.abs(coords[2] - usedCoords[2]) <= 1) {
                    markUnreachablePos(targetPos);
                    markUnreachablePos(used);
                    return true;
                }
            } else if (String.valueOf(used).contains(String.valueOf(targetPos))) {
                markUnreachablePos(targetPos);
                return true;
            }
        }

        return false;
    }

    private RebalanceRouter() {}

    /**
     * Every thrown error, including a missing helper, ends in an empty Optional. A carrying golem
     * tries, in order, its remembered destination, the item's home, the RoutingV2 fallback, any
     * accepting destination, then any accepting source. An empty-handed golem gets a misplaced
     * stack first, then the first useful source, and both of those register a pickup plan.
     */
    @SuppressWarnings("unchecked")
    public static Optional<?> choose(Object manager, Object effectiveSource, Object copperGolem, Object idleItemStack, List<?> candidateTargets, Set<?> suggestedClaims, Set<?> usedTargets, Object source) {
        try {
            int mode = SorterModeManager.getMode(copperGolem);
            // Set before the mode check, so mode 0 also clears the flag.
            NormalIdleFallback.setRebalanceMode(mode >= 2);
            if (mode < 1) {
                return Optional.empty();
            }

            Predicate<Object> sourceBlockType = predicateField(manager, "sourceBlockType");
            Predicate<Object> destinationBlockType = predicateField(manager, "destinationBlockType");
            LinkedHashMap<String, Ref> sourceRefs = new LinkedHashMap<>();
            LinkedHashMap<String, Ref> destRefs = new LinkedHashMap<>();

            // Marking used targets first means any candidate on or beside a used position is
            // rejected by the global cache check below.
            if (usedTargets != null && !usedTargets.isEmpty()) {
                for (Object used : usedTargets) {
                    markUnreachablePos(used);
                }
            }

            if (candidateTargets != null) {
                for (Object t : candidateTargets) {
                    if (t == null) continue;
                    // The predicates come from manager fields. A missing or non-predicate field
                    // tests false, so such candidates are neither source nor destination and are
                    // skipped.
                    Object state = invoke(M_BLOCK_STATE, null, t);
                    boolean isSource = safeTest(sourceBlockType, state);
                    boolean isDest = safeTest(destinationBlockType, state);
                    if (!isSource && !isDest) continue;
                    Object target = invoke(M_CREATE_TARGET, null, t, effectiveSource);
                    if (target == null) continue;
                    Object pos = invoke(M_TARGET_POS, null, target);
                    // When a source region is given, targets whose position the inside helper
                    // rejects are left out.
                    if (source != null && pos != null && !bool(invoke(M_INSIDE, null, source, pos))) continue;
                    Object container = invoke(M_TARGET_CONTAINER, null, target);
                    if (container == null) continue;
                    if (isUnreachable(manager, usedTargets, target, effectiveSource, pos)) continue;
                    // The raw key passes through String.valueOf, so a null helper result becomes
                    // the text "null", which is rejected next together with blank keys.
                    String key = LogicalContainerKey.canonical(manager, target, String.valueOf(invoke(M_TARGET_KEY, null, target)));
                    if (key == null || key.isBlank() || "null".equals(key)) continue;
                    Ref ref = new Ref(target, container, key);
                    // A target may be collected as both source and destination. putIfAbsent keeps
                    // the first Ref seen for each canonical key.
                    if (isSource) sourceRefs.putIfAbsent(key, ref);
                    if (isDest) destRefs.putIfAbsent(key, ref);
                }
            }

            // Sorting by key makes every fallback scan run in one lexical order, whatever order
            // the candidates arrived in.
            List<Ref> sources = sorted(sourceRefs.values());
            List<Ref> destinations = sorted(destRefs.values());
            // Without destinations, a carried item goes back to the first source that accepts it,
            // and an empty-handed golem gets nothing.
            if (destinations.isEmpty()) {
                if (idleItemStack != null && !stackEmpty(idleItemStack)) {
                    for (Ref sourceRef : sources) {
                        if (sourceRef == null || sourceRef.container == null) continue;
                        if (canAccept(sourceRef.container, idleItemStack)) {
                            return Optional.of(sourceRef.target);
                        }
                    }
                }
                return Optional.empty();
            }

            // Mode 2 keeps homes per category. Every other mode that reaches here keeps homes per
            // namespace.
            State state = stateFor(manager, destinations);
            if (mode == 2) ensureCategoryHomes(state, destinations);
            else ensureExistingModHomes(state, destinations);

            if (idleItemStack != null && !stackEmpty(idleItemStack)) {
                // The remembered plan counts only for the same mode and the same item, ignoring
                // its leading count, and only while its destination is still listed and accepts
                // the stack.
                Plan plan = state.golemPlans.get(copperGolem);
                if (plan != null
                        && plan.mode == mode
                        && sameLogicalItem(plan.expectedDesc, idleItemStack)) {
                    Ref plannedDest = findByKey(destinations, plan.destinationKey);
                    if (plannedDest != null
                            && canAccept(plannedDest.container, idleItemStack)) {
                        return Optional.of(plannedDest.target);
                    }
                }

                Ref destination = destinationFor(state, mode, idleItemStack, destinations);
                if (destination != null && canAccept(destination.container, idleItemStack)) {
                    return Optional.of(destination.target);
                }

                // A null or empty result falls through to the plain scans.
                Optional<?> v2Fallback = RoutingV2.fallbackSourceOptional(state, copperGolem, idleItemStack, sources, destinations);
                if (v2Fallback != null && v2Fallback.isPresent()) {
                    return v2Fallback;
                }

                for (Ref destinationRef : destinations) {
                    if (destinationRef == null || destinationRef.container == null) continue;
                    if (canAccept(destinationRef.container, idleItemStack)) {
                        return Optional.of(destinationRef.target);
                    }
                }

                for (Ref sourceRef : sources) {
                    if (sourceRef == null || sourceRef.container == null) continue;
                    if (canAccept(sourceRef.container, idleItemStack)) {
                        return Optional.of(sourceRef.target);
                    }
                }
                return Optional.empty();
            }

            // Reached only when the golem carries nothing.
            Candidate misplaced = StableHomeRouter.bestMisplaced(state, mode, destinations);
            if (misplaced != null) {
                return planAndReturn(state, copperGolem, mode, misplaced);
            }

            Candidate firstUseful = firstUsefulSource(state, mode, sources, destinations);
            if (firstUseful != null) {
                return planAndReturn(state, copperGolem, mode, firstUseful);
            }
            return Optional.empty();
        } catch (Throwable ignored) {
            return Optional.empty();
        }
    }

    // ゴーレムごとに予約されたスロットから取り出す。
    public static Object takePlannedPickupFor(Object copperGolem, Object container) {
        if (copperGolem == null || container == null) return null;
        PickupPlan plan;
        synchronized (MOB_PICKUPS) {
            plan = MOB_PICKUPS.get(copperGolem);
            if (plan != null && plan.expiresAt < System.currentTimeMillis()) {
                MOB_PICKUPS.remove(copperGolem);
                plan = null;
            }
        }
        if (plan == null) return null;

        // Recorded with the planned slot before the removal is attempted, even if a different slot
        // ends up being used.
        PickupSafety.record(copperGolem, container, plan.slot);
        Object took = consumePickupPlan(container, plan);
        if (took == null) return null;
        try {
            // An empty result keeps the plan, so a later call can retry until it expires.
            if (stackEmpty(took)) return null;
            // 取得に成功した時だけ plan を消す。
            synchronized (MOB_PICKUPS) {
                // Removes the plan only if choose has not meanwhile replaced it with a new
                // instance.
                if (MOB_PICKUPS.get(copperGolem) == plan) {
                    MOB_PICKUPS.remove(copperGolem);
                }
            }
            return took;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Uses the planned slot when it is in range and still holds the same item, ignoring count.
     * Otherwise it uses the first slot holding that item. It removes the stack count capped at the
     * transport limit, and at least one. For example, 40 items with a limit of 16 removes 16.
     */
    private static Object consumePickupPlan(Object container, PickupPlan plan) {
        if (container == null || plan == null || plan.expiresAt < System.currentTimeMillis()) return null;
        try {
            int size = containerSize(container);
            int slot = plan.slot;
            if (slot < 0 || slot >= size || !sameLogicalItem(plan.expectedDesc, containerGet(container, slot))) {
                slot = -1;
                for (int i = 0; i < size; i++) {
                    Object stack = containerGet(container, i);
                    if (stack != null && !stackEmpty(stack) && sameLogicalItem(plan.expectedDesc, stack)) {
                        slot = i;
                        break;
                    }
                }
            }
            if (slot < 0) return null;
            int available = stackCount(containerGet(container, slot));
            int limit = transportStackLimit();
            int amount = Math.min(available, limit);
            // Found by name and an (int, int) signature and invoked as (slot, amount). Whatever
            // that method returns is passed to the caller.
            Method removeItem = findRemoveItem(container.getClass());
            if (removeItem == null) return null;
            removeItem.setAccessible(true);
            return removeItem.invoke(container, slot, Math.max(1, amount));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The plan is taken out before consuming, so it is single-use per container even when nothing
     * could be removed. The golem's own entry in MOB_PICKUPS stays.
     */
    public static Object takePlannedPickup(Object container) {
        if (container == null) return null;
        PickupPlan plan;
        synchronized (PICKUPS) {
            plan = PICKUPS.remove(container);
        }
        return consumePickupPlan(container, plan);
    }

    /**
     * Stores the Plan in state, puts one PickupPlan under both the source container and the golem,
     * and returns the source target so the golem walks there first. changed only decides whether
     * the move is logged.
     */
    private static Optional<?> planAndReturn(State state, Object golem, int mode, Candidate c) throws Exception {
        String expected = stackDesc(c.stack);
        Plan earlierPlan = state.golemPlans.get(golem);
        boolean changed = earlierPlan == null
                || earlierPlan.mode != mode
                || earlierPlan.slot != c.slot
                || !Objects.equals(earlierPlan.sourceKey, c.source.key)
                || !Objects.equals(earlierPlan.destinationKey, c.dest.key)
                || !Objects.equals(earlierPlan.expectedDesc, expected);

        Plan plan = new Plan(
                mode,
                c.source.key,
                c.dest.key,
                c.slot,
                expected
        );
        state.golemPlans.put(golem, plan);

        PickupPlan pick = new PickupPlan(c.slot, expected, System.currentTimeMillis() + PICKUP_TTL_MS);
        synchronized (PICKUPS) {
            PICKUPS.put(c.source.container, pick);
        }
        synchronized (MOB_PICKUPS) {
            MOB_PICKUPS.put(golem, pick);
        }

        if (changed) {
            String tag = (mode == 2) ? "CAT" : "MOD";
            lowNoiseLog(tag, c.source.key, c.slot, expected, c.dest.key);
        }
        return Optional.of(c.source.target);
    }

    /**
     * Mode 2 selects the category rules.
     */
    private static Candidate bestCategoryMisplaced(State state, List<Ref> dests) throws Exception {
        return StableHomeRouter.bestMisplaced(state, 2, dests);
    }

    /**
     * Mode 3 selects the namespace rules.
     */
    private static Candidate bestModMisplaced(State state, List<Ref> dests) throws Exception {
        return StableHomeRouter.bestMisplaced(state, 3, dests);
    }

    private static Candidate firstUsefulSource(State state, int mode, List<Ref> sources, List<Ref> dests) throws Exception {
        return StableHomeRouter.firstUsefulSource(state, mode, sources, dests);
    }

    /**
     * A null b always loses. Otherwise the higher score wins, then the lexically smaller source
     * key, then the higher slot.
     */
    private static boolean better(Candidate a, Candidate b) {
        if (b == null) return true;
        int s = Long.compare(a.score, b.score);
        if (s != 0) return s > 0;
        int src = a.source.key.compareTo(b.source.key);
        if (src != 0) return src < 0;
        return a.slot > b.slot;
    }

    /**
     * Finds every category present in the destinations and gives each unhomed category a
     * destination. A home is only dropped when its destination key disappears. Homes for
     * categories no longer present are kept, and they still count toward each destination's
     * occupancy.
     */
    private static void ensureCategoryHomes(State state, List<Ref> dests) throws Exception {
        if (state == null || dests == null || dests.isEmpty()) return;

        TreeSet<Integer> categories = new TreeSet<>();
        Set<String> containerKeys = new HashSet<>();

        for (Ref dst : dests) {
            if (dst == null || dst.container == null || dst.key == null) {
                continue;
            }

            containerKeys.add(dst.key);

            int size = containerSize(dst.container);
            for (int i = 0; i < size; i++) {
                Object st = containerGet(dst.container, i);
                if (st == null || stackEmpty(st)) {
                    continue;
                }

                categories.add(category(st));
            }
        }

        // 今の受け皿に存在しないキーを指す割り当てを消す。
        state.categoryHomes.entrySet().removeIf(e -> !containerKeys.contains(e.getValue()));

        if (categories.isEmpty()) {
            return;
        }

        // Ceiling division with a floor of 1. For example, 5 categories over 2 destinations gives
        // (5 + 1) / 2 = 3 homes per destination.
        int maxPerContainer = Math.max(
                1,
                (Math.max(categories.size(), state.categoryHomes.size()) + dests.size() - 1)
                        / dests.size()
        );

        Map<String, Integer> occupied = new HashMap<>();
        for (String key : state.categoryHomes.values()) {
            occupied.put(key, occupied.getOrDefault(key, 0) + 1);
        }

        for (int category : categories) {
            // Existing homes are never reconsidered, which keeps routing stable between calls.
            if (state.categoryHomes.containsKey(category)) {
                continue;
            }

            Ref bestDest = null;
            long bestOverlap = Long.MIN_VALUE;
            long bestMismatch = Long.MAX_VALUE;
            int bestOccupied = Integer.MAX_VALUE;
            long bestWeight = Long.MAX_VALUE;

            for (Ref dst : dests) {
                if (dst == null || dst.container == null || dst.key == null) {
                    continue;
                }

                int count = occupied.getOrDefault(dst.key, 0);
                // A destination already at the cap is skipped. If every destination is full, the
                // category stays without a home for this pass.
                if (count >= maxPerContainer) {
                    continue;
                }

                long overlap = 0;
                long mismatch = 0;
                long weight = 0;

                int size = containerSize(dst.container);
                for (int i = 0; i < size; i++) {
                    Object st = containerGet(dst.container, i);
                    if (st == null || stackEmpty(st)) {
                        continue;
                    }

                    // An empty-looking stack whose count reads 0 still weighs 1.
                    long stackWeight = Math.max(1, stackCount(st));
                    weight += stackWeight;

                    if (category(st) == category) {
                        overlap += stackWeight;
                    } else {
                        mismatch += stackWeight;
                    }
                }

                // Prefers the most items of this category, then the fewest other items, then the
                // fewest homes already held, then the lightest container, then the smaller key.
                boolean better = bestDest == null
                        || overlap > bestOverlap
                        || overlap == bestOverlap && mismatch < bestMismatch
                        || overlap == bestOverlap && mismatch == bestMismatch && count < bestOccupied
                        || overlap == bestOverlap && mismatch == bestMismatch && count == bestOccupied && weight < bestWeight
                        || overlap == bestOverlap && mismatch == bestMismatch && count == bestOccupied && weight == bestWeight && dst.key.compareTo(bestDest.key) < 0;

                if (better) {
                    bestDest = dst;
                    bestOverlap = overlap;
                    bestMismatch = mismatch;
                    bestOccupied = count;
                    bestWeight = weight;
                }
            }

            if (bestDest != null) {
                state.categoryHomes.put(category, bestDest.key);
                // Occupancy is updated at once so later categories in this pass see it. Categories
                // are visited in ascending order, which makes the outcome deterministic.
                occupied.put(bestDest.key, occupied.getOrDefault(bestDest.key, 0) + 1);
            }
        }
    }

    /**
     * The same assignment procedure as ensureCategoryHomes, applied to item namespaces. Null or
     * blank namespaces are never given a home.
     */
    private static void ensureExistingModHomes(State state, List<Ref> dests) throws Exception {
        if (state == null || dests == null || dests.isEmpty()) return;

        TreeSet<String> namespaces = new TreeSet<>();
        Set<String> valid = new HashSet<>();
        for (Ref dst : dests) {
            if (dst == null || dst.container == null || dst.key == null) continue;
            valid.add(dst.key);
            int size = containerSize(dst.container);
            for (int i = 0; i < size; i++) {
                Object st = containerGet(dst.container, i);
                if (st == null || stackEmpty(st)) continue;
                String ns = namespace(st);
                if (ns != null && !ns.isBlank()) namespaces.add(ns);
            }
        }
        state.modHomes.entrySet().removeIf(e -> !valid.contains(e.getValue()));
        if (namespaces.isEmpty()) return;

        // Same ceiling-division cap, applied to namespaces and existing mod homes.
        int cap = Math.max(1, (Math.max(namespaces.size(), state.modHomes.size()) + dests.size() - 1) / dests.size());
        Map<String, Integer> assigned = new HashMap<>();
        for (String key : state.modHomes.values()) assigned.put(key, assigned.getOrDefault(key, 0) + 1);

        for (String ns : namespaces) {
            if (state.modHomes.containsKey(ns)) continue;
            Ref best = null;
            long bestOverlap = Long.MIN_VALUE;
            long bestMismatch = Long.MAX_VALUE;
            int bestCount = Integer.MAX_VALUE;
            long bestWeight = Long.MAX_VALUE;

            for (Ref dst : dests) {
                if (dst == null || dst.container == null || dst.key == null) continue;
                int count = assigned.getOrDefault(dst.key, 0);
                if (count >= cap) continue;

                long overlap = 0;
                long mismatch = 0;
                long weight = 0;
                int size = containerSize(dst.container);
                for (int i = 0; i < size; i++) {
                    Object st = containerGet(dst.container, i);
                    if (st == null || stackEmpty(st)) continue;
                    long n = Math.max(1, stackCount(st));
                    weight += n;
                    if (ns.equals(namespace(st))) overlap += n;
                    else mismatch += n;
                }
                if (best == null
                        || overlap > bestOverlap
                        || (overlap == bestOverlap && mismatch < bestMismatch)
                        || (overlap == bestOverlap && mismatch == bestMismatch && count < bestCount)
                        || (overlap == bestOverlap && mismatch == bestMismatch && count == bestCount && weight < bestWeight)
                        || (overlap == bestOverlap && mismatch == bestMismatch && count == bestCount && weight == bestWeight && dst.key.compareTo(best.key) < 0)) {
                    best = dst;
                    bestOverlap = overlap;
                    bestMismatch = mismatch;
                    bestCount = count;
                    bestWeight = weight;
                }
            }
            if (best != null) {
                state.modHomes.put(ns, best.key);
                assigned.put(best.key, assigned.getOrDefault(best.key, 0) + 1);
            }
        }
    }

    private static Ref destinationFor(State state, int mode, Object stack, List<Ref> dests) throws Exception {
        return StableHomeRouter.destinationFor(state, mode, stack, dests);
    }

    private static State stateFor(Object manager, List<Ref> dests) {
        return SharedRebalanceState.stateFor(manager, dests);
    }

    /**
     * Builds a destinations by groups matrix of item weights, where each non-empty stack adds at
     * least 1. Group indices outside the list are ignored.
     */
    private static int[][] categorySupport(List<Ref> dests, List<List<Integer>> groups) throws Exception {
        int[][] out = new int[dests.size()][groups.size()];
        for (int d = 0; d < dests.size(); d++) {
            Object container = dests.get(d).container;
            int size = containerSize(container);
            for (int i = 0; i < size; i++) {
                Object st = containerGet(container, i);
                if (st == null || stackEmpty(st)) continue;
                int g = groupFor(category(st), groups);
                if (g >= 0 && g < groups.size()) out[d][g] += Math.max(1, stackCount(st));
            }
        }
        return out;
    }

    /**
     * Maps each destination key to namespace-to-weight totals. A null namespace is kept as its own
     * key, and a repeated destination key overwrites the earlier map.
     */
    private static Map<String, Map<String, Integer>> modSupport(List<Ref> dests) throws Exception {
        Map<String, Map<String, Integer>> out = new HashMap<>();
        for (Ref dst : dests) {
            Map<String, Integer> m = new HashMap<>();
            int size = containerSize(dst.container);
            for (int i = 0; i < size; i++) {
                Object st = containerGet(dst.container, i);
                if (st == null || stackEmpty(st)) continue;
                m.merge(namespace(st), Math.max(1, stackCount(st)), Integer::sum);
            }
            out.put(dst.key, m);
        }
        return out;
    }

    /**
     * A later Ref with the same key overwrites the earlier index.
     */
    private static Map<String, Integer> indexByKey(List<Ref> dests) {
        Map<String, Integer> out = new HashMap<>();
        for (int i = 0; i < dests.size(); i++) out.put(dests.get(i).key, i);
        return out;
    }

    private static int category(Object stack) throws Exception { return ((Number) invoke(M_CATEGORY, null, stack)).intValue(); }
    private static String namespace(Object stack) throws Exception { return ModRoutingFix.resolveNamespace(stack); }
    private static int groupFor(int category, List<List<Integer>> groups) throws Exception { return ((Number) invoke(M_GROUP_FOR_CATEGORY, null, category, groups)).intValue(); }
    /**
     * The third helper argument is always null here.
     */
    private static boolean canAccept(Object container, Object stack) throws Exception { return bool(invoke(M_CAN_ACCEPT, null, container, stack, null)); }
    private static int containerSize(Object container) throws Exception { return ((Number) invoke(M_CONTAINER_SIZE, null, container)).intValue(); }
    private static Object containerGet(Object container, int slot) throws Exception { return invoke(M_CONTAINER_GET, null, container, slot); }
    private static int stackCount(Object stack) throws Exception { return ((Number) invoke(M_STACK_COUNT, null, stack)).intValue(); }
    private static boolean stackEmpty(Object stack) throws Exception { return bool(invoke(M_STACK_EMPTY, null, stack)); }
    private static String stackDesc(Object stack) throws Exception { return RoutingV2.stackFingerprint(stack); }

    /**
     * True for a zero-size container and when every slot is null or empty.
     */
    private static boolean containerEmpty(Object container) throws Exception {
        int size = containerSize(container);
        for (int i = 0; i < size; i++) {
            Object stack = containerGet(container, i);
            if (stack != null && !stackEmpty(stack)) return false;
        }
        return true;
    }

    /**
     * Strips a leading run of digits and whitespace from both fingerprints before comparing, so
     * "12 foo" and "3 foo" both become "foo". A null input or any failure yields false.
     */
    private static boolean sameLogicalItem(String expectedDesc, Object current) {
        if (expectedDesc == null || current == null) return false;
        try {
            String currentDesc = stackDesc(current);
            return Objects.equals(
                    expectedDesc.replaceFirst("^\\d+\\s+", ""),
                    currentDesc.replaceFirst("^\\d+\\s+", "")
            );
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Searches the owner's class and its superclasses for the field. A null owner, a missing
     * field, or a value that is not a Predicate all give a predicate that always returns false.
     */
    @SuppressWarnings("unchecked")
    private static Predicate<Object> predicateField(Object owner, String name) throws Exception {
        Field f = null;
        for (Class<?> c = owner == null ? null : owner.getClass(); c != null && f == null; c = c.getSuperclass()) {
            try { f = c.getDeclaredField(name); } catch (NoSuchFieldException ignored) {}
        }
        if (f == null) return ignored -> false;
        f.setAccessible(true);
        Object v = f.get(owner);
        return v instanceof Predicate<?> p ? (Predicate<Object>) p : ignored -> false;
    }

    /**
     * A null predicate or one that throws counts as not matching.
     */
    private static boolean safeTest(Predicate<Object> predicate, Object state) {
        try { return predicate != null && predicate.test(state); } catch (Throwable ignored) { return false; }
    }

    /**
     * Copies the values and orders them by key in natural String order. choose only passes Refs
     * whose keys are non-null.
     */
    private static List<Ref> sorted(Collection<Ref> values) {
        ArrayList<Ref> out = new ArrayList<>(values);
        out.sort(Comparator.comparing(r -> r.key));
        return out;
    }

    /**
     * Returns the first Ref whose key equals the given one, and null when the key is null.
     */
    private static Ref findByKey(List<Ref> refs, String key) {
        if (key == null) return null;
        for (Ref r : refs) if (Objects.equals(key, r.key)) return r;
        return null;
    }

    /**
     * Index of the first false entry, or -1 when all are taken.
     */
    private static int firstFree(boolean[] used) { for (int i = 0; i < used.length; i++) if (!used[i]) return i; return -1; }

    /**
     * Returns 0 for an empty map or one with no positive value.
     */
    private static int maxValue(Map<String, Integer> map) {
        int best = 0;
        for (Integer v : map.values()) if (v != null && v > best) best = v;
        return best;
    }

    private static boolean bool(Object o) { return Boolean.TRUE.equals(o); }

    /**
     * Requires the exact parameter types. Any failure yields null instead of stopping class
     * loading.
     */
    private static Method managerMethod(String name, Class<?>... params) {
        try { Method m = SorterModeManager.class.getDeclaredMethod(name, params); m.setAccessible(true); return m; }
        catch (Throwable ignored) { return null; }
    }

    /**
     * Unwraps InvocationTargetException so callers and choose's catch see the helper's own
     * exception.
     */
    private static Object invoke(Method method, Object owner, Object... args) throws Exception {
        if (method == null) throw new NoSuchMethodException("SorterModeManager helper missing");
        try { return method.invoke(owner, args); }
        catch (InvocationTargetException invocationTargetException) {
            Throwable cause = invocationTargetException.getCause();
            if (cause instanceof Exception exception) throw exception;
            if (cause instanceof Error error) throw error;
            throw invocationTargetException;
        }
    }

    /**
     * Returns the first match in allMethods order, so a subclass method wins over one it
     * overrides.
     */
    private static Method findRemoveItem(Class<?> type) {
        for (Method m : allMethods(type)) {
            Class<?>[] p = m.getParameterTypes();
            if (p.length != 2 || p[0] != int.class || p[1] != int.class) continue;
            String name = m.getName();
            if (name.equals("removeItem") || name.equals("m_7407_")) return m;
        }
        return null;
    }

    /**
     * Declared methods come first, from the class up through Object, then public ones such as
     * interface defaults. The name plus parameter list key drops later duplicates, so overrides
     * shadow superclass versions.
     */
    private static List<Method> allMethods(Class<?> type) {
        List<Method> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                String key = m.getName() + Arrays.toString(m.getParameterTypes());
                if (seen.add(key)) out.add(m);
            }
        }
        for (Method m : type.getMethods()) {
            String key = m.getName() + Arrays.toString(m.getParameterTypes());
            if (seen.add(key)) out.add(m);
        }
        return out;
    }

    /**
     * Reads an optional config value by class name. It is clamped to at least 1, and 16 is used
     * when the class or method is absent or fails.
     */
    private static int transportStackLimit() {
        try {
            Class<?> cls = Class.forName("com.github.smallinger.copperagebackport.config.CommonConfig");
            Method m = cls.getDeclaredMethod("golemTransportStackSize");
            m.setAccessible(true);
            return Math.max(1, ((Number) m.invoke(null)).intValue());
        } catch (Throwable ignored) {
            return 16;
        }
    }

    private static void lowNoiseLog(String tag, String source, int slot, String desc, String destination) {
        // 詳細ログは出さない。
    }

    /**
     * In mode 2, categories are grouped for the destination count and the home is looked up by
     * group index. Failing that, it takes the first empty destination that no home holds, without
     * recording it. In other modes, a namespace whose home exists but cannot take the stack gets
     * null. A namespace with no home claims and records the first empty, unclaimed destination
     * that accepts it.
     */
    private static Ref coppergolemsmartsorter$destinationForOriginal(State state, int mode, Object stack, List<Ref> dests) throws Exception {
        if (mode == 2) {
            @SuppressWarnings("unchecked")
            List<List<Integer>> groups = (List<List<Integer>>) invoke(M_GROUPS_FOR, null, dests.size());
            if (groups == null || groups.isEmpty()) return null;
            int group = groupFor(category(stack), groups);
            Ref home = findByKey(dests, state.categoryHomes.get(group));
            if (home != null && canAccept(home.container, stack)) return home;
            Set<String> taken = new HashSet<>(state.categoryHomes.values());
            for (Ref dst : dests) {
                if (!taken.contains(dst.key) && containerEmpty(dst.container) && canAccept(dst.container, stack)) return dst;
            }
            return null;
        }
        String ns = namespace(stack);
        String homeKey = state.modHomes.get(ns);
        Ref home = findByKey(dests, homeKey);
        if (home != null && canAccept(home.container, stack)) return home;
        if (homeKey != null) return null;
        Set<String> taken = new HashSet<>(state.modHomes.values());
        for (Ref dst : dests) {
            if (!taken.contains(dst.key) && containerEmpty(dst.container) && canAccept(dst.container, stack)) {
                state.modHomes.put(ns, dst.key);
                return dst;
            }
        }
        return null;
    }

    /**
     * The manager argument is ignored, and each call returns a fresh, empty State.
     */
    private static State createState(Object manager) { return new State(); }

}

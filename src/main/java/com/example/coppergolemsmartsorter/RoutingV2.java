/*
 * Chooses destination containers for item stacks and picks the next single slot to move when
 * rebalancing a set of keyed container refs, under mode 1 (exact item), mode 2 (category) or mode
 * 3 (namespace). Each entry point sorts refs by key, builds a group-to-primary-ref assignment from
 * current contents in modes 2 and 3, and then scores every candidate with a Placement tier and
 * load figures. Every stack and container operation goes through reflection cached per runtime
 * class, and missing methods or failures fall back to neutral defaults instead of throwing. Ties
 * are broken on the smaller key, so the same contents in the same refs lead to the same choice.
 */
package com.example.coppergolemsmartsorter;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class RoutingV2 {
    private RoutingV2() {}

    /**
     * Caches one reflective lookup per stack class, so findNamed scans a class only the first time
     * a stack of that class is seen.
     */
    private static final ClassValue<StackAccess> STACK = new ClassValue<>() {
        @Override
        protected StackAccess computeValue(Class<?> type) {
            return new StackAccess(type);
        }
    };
    /**
     * Per-container-class cache of size, slot getter and placement check, filled lazily in the
     * same way as STACK.
     */
    private static final ClassValue<ContainerAccess> CONTAINER = new ClassValue<>() {
        @Override
        protected ContainerAccess computeValue(Class<?> type) {
            return new ContainerAccess(type);
        }
    };
    /**
     * Filled lazily with double-checked locking in category(); volatile so other threads see the
     * resolved Method once it is set.
     */
    private static volatile Method CATEGORY_INDEX;

    /**
     * Thin public wrapper: builds a fresh assignment that includes this stack's group and returns
     * only the chosen ref, or null when no ref can accept the stack.
     */
    public static RebalanceRouter.Ref destinationFor(RebalanceRouter.State state, int mode, Object stack, List<RebalanceRouter.Ref> refs) {
        Selection selection = selectBest(mode, stack, refs, null);
        return selection == null ? null : selection.ref;
    }

    /**
     * Returns one slot move, trying in priority order: a merge into an existing partial stack,
     * then a move that raises the placement tier (modes 2 and 3), then a move toward a fuller
     * container.
     */
    public static RebalanceRouter.Candidate bestMisplaced(RebalanceRouter.State state, int mode, List<RebalanceRouter.Ref> refs) {
        if (mode < 1 || mode > 3 || refs == null || refs.isEmpty()) return null;
        List<RebalanceRouter.Ref> sorted = ordered(refs);
        // Mode 1 has no groups, so an empty assignment stands in, and every placement later
        // resolves to REJECT.
        Assignment assignment = mode >= 2 ? buildAssignment(mode, sorted, null) : new Assignment(Collections.emptyMap());
        // The assignment is built once here and shared by all three searches, so they judge
        // placements against the same group owners.
        RebalanceRouter.Candidate merge = bestExactMerge(mode, sorted, assignment);
        if (merge != null) return merge;
        if (mode >= 2) {
            RebalanceRouter.Candidate structural = bestStructuralMove(mode, sorted, assignment);
            if (structural != null) return structural;
        }
        return bestDensityMove(mode, sorted, assignment);
    }

    /**
     * Scans every (donor slot, receiver) pair and keeps the highest-scoring merge of a stack into
     * a receiver that already holds partial copies of it.
     */
    private static RebalanceRouter.Candidate bestExactMerge(int mode, List<RebalanceRouter.Ref> refs, Assignment assignment) {
        RebalanceRouter.Candidate best = null;
        long bestScore = Long.MIN_VALUE;
        for (RebalanceRouter.Ref donor : refs) {
            if (donor == null || donor.container == null) continue;
            int size = containerSize(donor.container);
            for (int slot = 0; slot < size; slot++) {
                Object stack = containerGet(donor.container, slot);
                if (isEmpty(stack)) continue;
                long donorExact = exactCount(donor.container, stack);
                long donorLoad = containerLoad(donor.container);
                // In mode 1 donor and receiver both get REJECT, so the tier check below never
                // filters anything.
                Placement donorPlacement = mode >= 2 ? placement(mode, donor, stack, assignment) : Placement.REJECT;
                for (RebalanceRouter.Ref receiver : refs) {
                    if (receiver == null || receiver.container == null || receiver == donor) continue;
                    // Refs sharing a key count as the same container, so moving between them would
                    // be a no-op.
                    if (Objects.equals(receiver.key, donor.key)) continue;
                    // mergeCapacity > 0 requires at least one matching partial stack in the
                    // receiver, which makes this an exact merge rather than a move into an empty
                    // slot.
                    if (mergeCapacity(receiver.container, stack) <= 0L || !canAccept(receiver.container, stack)) continue;
                    Placement receiverPlacement = mode >= 2 ? placement(mode, receiver, stack, assignment) : Placement.REJECT;
                    // A merge never lowers the stack's placement tier, so it cannot undo
                    // structural grouping.
                    if (mode >= 2 && receiverPlacement.tier() < donorPlacement.tier()) continue;
                    long receiverExact = exactCount(receiver.container, stack);
                    long receiverLoad = containerLoad(receiver.container);
                    // The receiver must already hold more of this exact item, or the same amount
                    // with a higher load, which stops two containers trading the same stack back
                    // and forth.
                    if (!strictlyBetterBucket(receiverExact, receiverLoad, receiver.key, donorExact, donorLoad, donor.key)) continue;
                    // Each term is capped to its own bit range (count in bits 0-7, load in 8-27,
                    // exact count from bit 32), so more exact copies in the receiver always
                    // outweigh load, and load outweighs stack size.
                    long score = (2305843009213693952L)
                        + (Math.min(2097151L, receiverExact) << 32)
                        + (Math.min(1048575L, receiverLoad) << 8)
                        + Math.min(255L, Math.max(0, stackCount(stack)));
                    // On equal scores the donor with the smaller key wins, so the result does not
                    // depend on iteration order.
                    if (best == null || score > bestScore
                            || (score == bestScore && safeKey(donor.key).compareTo(safeKey(best.source.key)) < 0)) {
                        best = new RebalanceRouter.Candidate(donor, receiver, slot, stack, score);
                        bestScore = score;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Finds the stack whose best destination gives the largest rise in structuralScore over where
     * it sits now.
     */
    private static RebalanceRouter.Candidate bestStructuralMove(int mode, List<RebalanceRouter.Ref> refs, Assignment assignment) {
        RebalanceRouter.Candidate best = null;
        long bestScore = Long.MIN_VALUE;
        for (RebalanceRouter.Ref source : refs) {
            if (source == null || source.container == null) continue;
            int size = containerSize(source.container);
            for (int slot = 0; slot < size; slot++) {
                Object stack = containerGet(source.container, slot);
                if (isEmpty(stack)) continue;
                Placement here = placement(mode, source, stack, assignment);
                // Uses the shared assignment and excludes the source's own key, so the target is
                // the best other container under the same group ownership.
                Selection target = selectBest(mode, stack, refs, source.key, assignment);
                if (target == null || target.ref == source || Objects.equals(target.ref.key, source.key)) continue;
                // Example: a stack in a mixed chest (tier 1) whose best target is an assigned pure
                // chest (tier 4 plus the assigned bonus) gains about (4+2-1)<<40, far above any
                // related-count difference.
                long gain = structuralScore(target.placement) - structuralScore(here);
                if (gain <= 0L) continue;
                // The gain dominates; stack size, capped at 65535, only breaks ties between equal
                // gains.
                long score = (gain << 16) + Math.min(65535L, Math.max(0, stackCount(stack)));
                if (best == null || score > bestScore
                        || (score == bestScore && safeKey(source.key).compareTo(safeKey(best.source.key)) < 0)) {
                    best = new RebalanceRouter.Candidate(source, target.ref, slot, stack, score);
                    bestScore = score;
                }
            }
        }
        return best;
    }

    /**
     * Last resort: moves a stack from a less loaded container to a more loaded one that already
     * holds its group (or owns it), compacting contents.
     */
    private static RebalanceRouter.Candidate bestDensityMove(int mode, List<RebalanceRouter.Ref> refs, Assignment assignment) {
        RebalanceRouter.Candidate best = null;
        long bestScore = Long.MIN_VALUE;
        for (RebalanceRouter.Ref donor : refs) {
            if (donor == null || donor.container == null) continue;
            long donorLoad = containerLoad(donor.container);
            int size = containerSize(donor.container);
            for (int slot = 0; slot < size; slot++) {
                Object stack = containerGet(donor.container, slot);
                if (isEmpty(stack)) continue;
                Object group = mode >= 2 ? groupKey(mode, stack) : null;
                // In mode 1 the group load is simply the container load, so the comparison turns
                // into plain fullness.
                long donorGroup = mode >= 2 ? groupLoad(mode, donor.container, group) : donorLoad;
                Placement donorPlacement = mode >= 2 ? placement(mode, donor, stack, assignment) : Placement.REJECT;
                for (RebalanceRouter.Ref receiver : refs) {
                    if (receiver == null || receiver.container == null || receiver == donor) continue;
                    if (Objects.equals(receiver.key, donor.key)) continue;
                    if (!canAccept(receiver.container, stack)) continue;
                    long receiverLoad = containerLoad(receiver.container);
                    long receiverGroup = mode >= 2 ? groupLoad(mode, receiver.container, group) : receiverLoad;
                    Placement receiverPlacement = mode >= 2 ? placement(mode, receiver, stack, assignment) : Placement.REJECT;
                    // In modes 2 and 3 the receiver must not drop the compaction tier, must
                    // already hold the group or be its primary owner, and must be strictly better
                    // by group load, then total load, then key.
                    boolean improves = mode >= 2
                        ? compactionTier(receiverPlacement) >= compactionTier(donorPlacement)
                            && (receiverGroup > 0L || receiverPlacement.assigned())
                            && strictlyBetterBucket(receiverGroup, receiverLoad, receiver.key, donorGroup, donorLoad, donor.key)
                        : strictlyBetterBucket(receiverLoad, receiverLoad, receiver.key, donorLoad, donorLoad, donor.key);
                    if (!improves) continue;
                    // The group-load difference (capped at 24 bits) sits above bit 32, receiver
                    // load in bits 8-31, stack count in bits 0-7; these ranges do not overlap, so
                    // a larger gain in group concentration always wins.
                    long score = (Math.min(16777215L, Math.max(0L, receiverGroup - donorGroup)) << 32)
                        + (Math.min(16777215L, receiverLoad) << 8)
                        + Math.min(255L, Math.max(0, stackCount(stack)));
                    // Equal scores prefer emptying the lighter donor first, then the smaller donor
                    // key.
                    if (best == null || score > bestScore
                            || (score == bestScore && donorLoad < containerLoad(best.source.container))
                            || (score == bestScore && donorLoad == containerLoad(best.source.container)
                                && safeKey(donor.key).compareTo(safeKey(best.source.key)) < 0)) {
                        best = new RebalanceRouter.Candidate(donor, receiver, slot, stack, score);
                        bestScore = score;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Strict ordering by group load, then total load, then smaller key; equal values and equal
     * keys return false, so a bucket is never better than itself.
     */
    private static boolean strictlyBetterBucket(long groupA, long loadA, String keyA, long groupB, long loadB, String keyB) {
        if (groupA != groupB) return groupA > groupB;
        if (loadA != loadB) return loadA > loadB;
        return safeKey(keyA).compareTo(safeKey(keyB)) < 0;
    }

    /**
     * Collapses tiers 5 and 6 (exact matches) into 4, so density moves compare only grouping, not
     * whether identical copies are present.
     */
    private static int compactionTier(Placement placement) {
        if (placement == null) return 0;
        return placement.tier() >= 5 ? 4 : placement.tier();
    }

    /**
     * Tier is shifted by 40 and the assigned flag adds 1<<41, worth two tiers: an assigned tier-4
     * spot scores 6<<40 and outranks an unassigned tier-5 spot at 5<<40. The related count (capped
     * at 20 bits, from bit 16) stays below one tier step.
     */
    private static long structuralScore(Placement placement) {
        // A missing placement ranks below any real one, so a move away from it always counts as a
        // gain.
        if (placement == null) return -2305843009213693952L;
        return ((long) placement.tier() << 40)
            + ((long) Math.min(1048575, placement.related()) << 16)
            + (placement.assigned() ? 1L << 41 : 0L)
            + (placement.pureRelated() ? 1L << 14 : 0L);
    }

    /**
     * Returns the first stack, walking sources and slots in key order, that has an acceptable
     * destination among the targets other than its own container.
     */
    public static RebalanceRouter.Candidate firstUsefulSource(RebalanceRouter.State state, int mode, List<RebalanceRouter.Ref> refs, List<RebalanceRouter.Ref> targets) {
        if (mode < 1 || mode > 3 || refs == null || refs.isEmpty() || targets == null || targets.isEmpty()) return null;
        List<RebalanceRouter.Ref> orderedRefs = ordered(refs);
        List<RebalanceRouter.Ref> orderedTargets = ordered(targets);
        for (RebalanceRouter.Ref source : orderedRefs) {
            if (source == null || source.container == null) continue;
            int size = containerSize(source.container);
            for (int slot = 0; slot < size; slot++) {
                Object stack = containerGet(source.container, slot);
                if (isEmpty(stack)) continue;
                Selection target = selectBest(mode, stack, orderedTargets, source.key);
                if (target == null || target.ref == null || target.ref.container == null) continue;
                if (target.ref == source || Objects.equals(target.ref.key, source.key)) continue;
                // The candidate score is the target's placement score; in mode 1 that is REJECT's
                // score of 0.
                return new RebalanceRouter.Candidate(source, target.ref, slot, stack, target.placement.score());
            }
        }
        return null;
    }

    /**
     * Resolves a ref by key, searching refs before targets, and returns it only if it can still
     * take the stack.
     */
    public static RebalanceRouter.Ref fallbackSourceByKey(String key, Object stack, List<RebalanceRouter.Ref> refs, List<RebalanceRouter.Ref> targets) {
        if (key == null || stack == null || isEmpty(stack)) return null;
        RebalanceRouter.Ref found = findByKey(refs, key);
        if (found == null) found = findByKey(targets, key);
        return found != null && found.container != null && canAccept(found.container, stack) ? found : null;
    }

    /**
     * Looks up the stored plan for this pickup, checks that the carried stack still matches the
     * planned fingerprint, and returns the target of the plan's source ref; any failure yields an
     * empty Optional.
     */
    public static Optional<?> fallbackSourceOptional(RebalanceRouter.State state, Object pickup, Object stack, List<RebalanceRouter.Ref> refs, List<RebalanceRouter.Ref> targets) {
        if (state == null || pickup == null || stack == null || isEmpty(stack)) return Optional.empty();
        try {
            RebalanceRouter.Plan plan = state.golemPlans.get(pickup);
            if (plan == null) return Optional.empty();
            // A changed item or tag means the plan no longer describes this stack, so no fallback
            // is offered.
            if (plan.expectedDesc != null && !Objects.equals(plan.expectedDesc, stackFingerprint(stack))) return Optional.empty();
            RebalanceRouter.Ref found = fallbackSourceByKey(plan.sourceKey, stack, refs, targets);
            return found != null && found.target != null ? Optional.of(found.target) : Optional.empty();
        } catch (Throwable ignored) {
            return Optional.empty();
        }
    }

    /**
     * Prefers a static two-argument comparison method found on the stack's class; when that is
     * missing, fails or returns a non-Boolean, compares item and tag with equals.
     */
    public static boolean sameItemSameTags(Object a, Object b) {
        if (a == null || b == null) return false;
        if (a == b) return true;
        try {
            Method first = STACK.get(a.getClass()).sameItemSameTags;
            // Only a static method is invoked with a null receiver; an instance method with the
            // same name and parameter count is skipped and the fallback is used.
            if (first != null && first.getParameterCount() == 2 && Modifier.isStatic(first.getModifiers())) {
                first.setAccessible(true);
                Object result = first.invoke(null, a, b);
                if (result instanceof Boolean value) return value;
            }
        } catch (Throwable ignored) {}
        try {
            // When the class has no item getter, stackItem returns the class name, so two such
            // stacks of one class compare equal on item and differ only by tag.
            return Objects.equals(stackItem(a), stackItem(b)) && Objects.equals(stackTag(a), stackTag(b));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Builds an item-plus-tag text used to check that a planned stack is still the same; on
     * reflection failure it falls back to the stack's toString.
     */
    public static String stackFingerprint(Object stack) {
        if (stack == null) return "";
        try {
            return stackItem(stack) + "|nbt=" + stackTag(stack);
        } catch (Throwable ignored) {
            return String.valueOf(stack);
        }
    }

    static RebalanceRouter.Ref selectDestination(int mode, Object stack, List<RebalanceRouter.Ref> refs, String excludedKey) {
        Selection selection = selectBest(mode, stack, refs, excludedKey);
        return selection == null ? null : selection.ref;
    }

    /**
     * Orders refs and builds an assignment that includes this stack's group, so a group not yet
     * stored anywhere still gets a primary owner before scoring.
     */
    private static Selection selectBest(int mode, Object stack, List<RebalanceRouter.Ref> refs, String excludedKey) {
        List<RebalanceRouter.Ref> orderedRefs = ordered(refs);
        return selectBest(mode, stack, orderedRefs, excludedKey, buildAssignment(mode, orderedRefs, stack));
    }

    /**
     * Among refs that can accept the stack, mode 1 ranks by exact copies, then load, then key;
     * modes 2 and 3 rank by placement score, then group load, then load, then key.
     */
    private static Selection selectBest(int mode, Object stack, List<RebalanceRouter.Ref> refs, String excludedKey, Assignment assignment) {
        if (stack == null || isEmpty(stack) || refs == null || refs.isEmpty()) return null;
        Selection best = null;
        long bestExact = Long.MIN_VALUE;
        long bestGroupLoad = Long.MIN_VALUE;
        long bestLoad = Long.MIN_VALUE;
        // Computed once per call, because groupLoad needs it for every ref.
        Object group = mode >= 2 ? groupKey(mode, stack) : null;
        for (RebalanceRouter.Ref ref : refs) {
            if (ref == null || ref.container == null || excludedKey != null && Objects.equals(excludedKey, ref.key)) continue;
            if (!canAccept(ref.container, stack)) continue;
            Placement placement = mode >= 2 ? placement(mode, ref, stack, assignment) : Placement.REJECT;
            long exact = exactCount(ref.container, stack);
            long groupLoad = mode >= 2 ? groupLoad(mode, ref.container, group) : 0L;
            long load = containerLoad(ref.container);
            // Mode 1 ignores placement; the placement stored in the Selection is REJECT.
            if (mode == 1) {
                boolean better = best == null || exact > bestExact
                    || (exact == bestExact && load > bestLoad)
                    || (exact == bestExact && load == bestLoad && safeKey(ref.key).compareTo(safeKey(best.ref.key)) < 0);
                if (better) {
                    best = new Selection(ref, placement);
                    bestExact = exact;
                    bestLoad = load;
                }
                continue;
            }
            // Placement score already orders tier, exact copies, related stacks and fewer occupied
            // slots, so group load and load only decide exact ties.
            boolean better = best == null || placement.score() > best.placement.score()
                || (placement.score() == best.placement.score() && groupLoad > bestGroupLoad)
                || (placement.score() == best.placement.score() && groupLoad == bestGroupLoad && load > bestLoad)
                || (placement.score() == best.placement.score() && groupLoad == bestGroupLoad && load == bestLoad
                    && safeKey(ref.key).compareTo(safeKey(best.ref.key)) < 0);
            if (better) {
                best = new Selection(ref, placement);
                bestGroupLoad = groupLoad;
                bestLoad = load;
            }
        }
        return best;
    }

    /**
     * Assigns each group (category or namespace) a primary ref, preferring refs that already hold
     * that group and capping how many groups a single ref may own.
     */
    private static Assignment buildAssignment(int mode, List<RebalanceRouter.Ref> refs, Object simulated) {
        // Empty input gives no owners, so every later placement reports assigned as false.
        if (refs == null || refs.isEmpty()) return new Assignment(Collections.emptyMap());
        List<RebalanceRouter.Ref> sorted = ordered(refs);
        // Maps group to (ref key to total item count of that group in the ref); refs sharing a key
        // pool their counts.
        Map<Object, Map<String, Long>> support = new HashMap<>();
        LinkedHashSet<Object> groups = new LinkedHashSet<>();
        for (RebalanceRouter.Ref ref : sorted) {
            if (ref == null || ref.container == null) continue;
            int size = containerSize(ref.container);
            for (int slot = 0; slot < size; slot++) {
                Object stack = containerGet(ref.container, slot);
                if (isEmpty(stack)) continue;
                Object group = groupKey(mode, stack);
                if (group == null) continue;
                groups.add(group);
                // Each non-empty stack weighs at least 1, so a stack reporting a zero count still
                // counts as presence.
                long weight = Math.max(1, stackCount(stack));
                support.computeIfAbsent(group, ignored -> new HashMap<>()).merge(ref.key, weight, Long::sum);
            }
        }
        // Adds the incoming stack's group so it takes part in ownership even if no container holds
        // it yet; a null simulated stack adds nothing.
        Object targetGroup = groupKey(mode, simulated);
        if (targetGroup != null) groups.add(targetGroup);
        if (groups.isEmpty()) return new Assignment(Collections.emptyMap());
        List<Object> orderedGroups = new ArrayList<>(groups);
        // Groups with the strongest single-ref concentration choose first and get the
        // best-matching owners; equal strength falls back to the group's text form.
        orderedGroups.sort((a, b) -> {
            long sa = maxSupport(support.get(a));
            long sb = maxSupport(support.get(b));
            int cmp = Long.compare(sb, sa);
            if (cmp != 0) return cmp;
            return String.valueOf(a).compareTo(String.valueOf(b));
        });
        // Ceiling of groups divided by refs, at least 1. Example: 5 groups over 2 refs gives
        // (5+2-1)/2 = 3 groups per ref at most; 1 group over 4 refs gives 1.
        int band = Math.max(1, (orderedGroups.size() + Math.max(1, sorted.size()) - 1) / Math.max(1, sorted.size()));
        Map<String, Integer> loads = new HashMap<>();
        Map<Object, String> primary = new HashMap<>();
        for (Object group : orderedGroups) {
            RebalanceRouter.Ref chosen = null;
            long bestScore = Long.MIN_VALUE;
            int bestLoad = Integer.MAX_VALUE;
            for (RebalanceRouter.Ref ref : sorted) {
                if (ref == null) continue;
                int load = loads.getOrDefault(ref.key, 0);
                // Refs that already own band groups are skipped, which spreads groups across refs.
                if (load >= band) continue;
                long ownSupport = support.getOrDefault(group, Collections.emptyMap()).getOrDefault(ref.key, 0L);
                long foreign = foreignWeight(mode, ref.container, group);
                // Own support minus items of other groups: a ref holding 40 of this group and 10
                // others scores (40-10)*1024, so pure holders beat larger but mixed ones.
                long score = ownSupport * 1024L - foreign * 1024L;
                if (chosen == null || score > bestScore
                        || (score == bestScore && load < bestLoad)
                        || (score == bestScore && load == bestLoad && safeKey(ref.key).compareTo(safeKey(chosen.key)) < 0)) {
                    chosen = ref;
                    bestScore = score;
                    bestLoad = load;
                }
            }
            // If every ref has reached the cap (possible when refs share keys, since loads are
            // counted per key), the cap is ignored and the ref with the fewest owned groups is
            // taken.
            if (chosen == null) {
                for (RebalanceRouter.Ref ref : sorted) {
                    if (ref == null) continue;
                    int load = loads.getOrDefault(ref.key, 0);
                    if (chosen == null || load < bestLoad || (load == bestLoad && safeKey(ref.key).compareTo(safeKey(chosen.key)) < 0)) {
                        chosen = ref;
                        bestLoad = load;
                    }
                }
            }
            if (chosen != null) {
                primary.put(group, chosen.key);
                // Counts owned groups per key, feeding the band check for later groups.
                loads.merge(chosen.key, 1, Integer::sum);
            }
        }
        return new Assignment(primary);
    }

    /**
     * Largest count any single ref holds for a group; 0 for a group only present through the
     * simulated stack.
     */
    private static long maxSupport(Map<String, Long> supports) {
        if (supports == null || supports.isEmpty()) return 0L;
        long best = 0L;
        for (long support : supports.values()) best = Math.max(best, support);
        return best;
    }

    /**
     * Total item count in the container that does not belong to the given group, each stack
     * weighing at least 1.
     */
    private static long foreignWeight(int mode, Object container, Object group) {
        if (container == null) return 0L;
        long weight = 0L;
        int size = containerSize(container);
        for (int slot = 0; slot < size; slot++) {
            Object stack = containerGet(container, slot);
            if (isEmpty(stack)) continue;
            if (!Objects.equals(group, groupKey(mode, stack))) weight += Math.max(1, stackCount(stack));
        }
        return weight;
    }

    /**
     * Classifies how well the container suits the stack from one pass over its slots: occupied
     * slots, exact copies and same-group stacks.
     */
    private static Placement placement(int mode, RebalanceRouter.Ref ref, Object stack, Assignment assignment) {
        if (ref == null || ref.container == null) return Placement.REJECT;
        Object group = groupKey(mode, stack);
        int size = containerSize(ref.container);
        int nonEmpty = 0;
        int exact = 0;
        int related = 0;
        for (int slot = 0; slot < size; slot++) {
            Object current = containerGet(ref.container, slot);
            if (isEmpty(current)) continue;
            nonEmpty++;
            if (sameItemSameTags(current, stack)) exact++;
            if (Objects.equals(groupKey(mode, current), group)) related++;
        }
        // An empty container is neither pure nor related; pureRelated needs at least one stack and
        // every stack in the group.
        boolean empty = nonEmpty == 0;
        boolean pureRelated = nonEmpty > 0 && related == nonEmpty;
        boolean assigned = group != null && Objects.equals(assignment.primary.get(group), ref.key);
        int tier;
        // Tiers: 6 exact copies in a pure or owned container, 5 exact copies elsewhere, 4 pure,
        // owned or partly related, 3 empty, 1 unrelated. Example: a chest with 2 same-category
        // stacks and 1 other, no exact copy and not owned, is tier 4.
        if (exact > 0 && (pureRelated || assigned)) tier = 6;
        else if (pureRelated || assigned) tier = 4;
        else if (exact > 0) tier = 5;
        else if (empty) tier = 3;
        else if (related > 0) tier = 4;
        else tier = 1;
        return new Placement(tier, exact, related, nonEmpty, assigned, pureRelated);
    }

    /**
     * Mode 2 groups by category number, mode 3 by namespace text, and any other mode has no group
     * (null).
     */
    private static Object groupKey(int mode, Object stack) {
        if (stack == null || isEmpty(stack)) return null;
        if (mode == 2) return category(stack);
        if (mode == 3) return namespace(stack);
        return null;
    }

    /**
     * True when some empty slot passes canPlace, or some matching stack is below its max and
     * passes canPlace.
     */
    private static boolean canAccept(Object container, Object stack) {
        if (container == null || stack == null || isEmpty(stack)) return false;
        int size = containerSize(container);
        for (int slot = 0; slot < size; slot++) {
            Object cur = containerGet(container, slot);
            if (isEmpty(cur)) {
                if (canPlace(container, slot, stack)) return true;
                continue;
            }
            // Only the slot's own stack size is checked, not whether the whole incoming stack
            // fits, so a single free unit is enough to accept.
            if (sameItemSameTags(cur, stack) && stackCount(cur) < stackMax(cur) && canPlace(container, slot, stack)) return true;
        }
        return false;
    }

    /**
     * Asks the container whether the slot takes the stack; a missing method, an error or a
     * non-Boolean result allow placement.
     */
    private static boolean canPlace(Object container, int slot, Object stack) {
        try {
            ContainerAccess access = CONTAINER.get(container.getClass());
            if (access.canPlace == null) return true;
            access.canPlace.setAccessible(true);
            Object out = access.canPlace.invoke(container, slot, stack);
            return !(out instanceof Boolean value) || value;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Sum of item counts of stacks equal in item and tag to the given stack; negative counts add
     * nothing.
     */
    private static long exactCount(Object container, Object stack) {
        if (container == null || stack == null) return 0L;
        long total = 0;
        int size = containerSize(container);
        for (int slot = 0; slot < size; slot++) {
            Object cur = containerGet(container, slot);
            if (!isEmpty(cur) && sameItemSameTags(cur, stack)) total += Math.max(0, stackCount(cur));
        }
        return total;
    }

    /**
     * Free room in matching stacks that the container allows the item into; 0 means a merge is
     * impossible.
     */
    private static long mergeCapacity(Object container, Object stack) {
        if (container == null || stack == null) return 0L;
        long total = 0;
        int size = containerSize(container);
        for (int slot = 0; slot < size; slot++) {
            Object cur = containerGet(container, slot);
            if (!isEmpty(cur) && sameItemSameTags(cur, stack) && canPlace(container, slot, stack)) {
                total += Math.max(0, stackMax(cur) - stackCount(cur));
            }
        }
        return total;
    }

    /**
     * Sums each occupied slot's fill level on a 0-1024 scale, rounded up and at least 1, so
     * fullness is comparable across stack sizes.
     */
    private static long containerLoad(Object container) {
        if (container == null) return 0L;
        long sum = 0;
        int size = containerSize(container);
        for (int slot = 0; slot < size; slot++) {
            Object stack = containerGet(container, slot);
            if (isEmpty(stack)) continue;
            int max = Math.max(1, stackMax(stack));
            int count = Math.min(Math.max(0, stackCount(stack)), max);
            // Example: 16 of 64 gives (16384+63)/64 = 256; 1 of 16 gives (1024+15)/16 = 64; a
            // zero-count stack still adds 1.
            sum += Math.max(1L, (1024L * count + max - 1L) / max);
        }
        return sum;
    }

    /**
     * Same fill measure as containerLoad, restricted to stacks whose group equals the given one; a
     * null group gives 0.
     */
    private static long groupLoad(int mode, Object container, Object group) {
        if (container == null || group == null) return 0L;
        long sum = 0;
        int size = containerSize(container);
        for (int slot = 0; slot < size; slot++) {
            Object stack = containerGet(container, slot);
            if (isEmpty(stack) || !Objects.equals(groupKey(mode, stack), group)) continue;
            int max = Math.max(1, stackMax(stack));
            int count = Math.min(Math.max(0, stackCount(stack)), max);
            sum += Math.max(1L, (1024L * count + max - 1L) / max);
        }
        return sum;
    }

    /**
     * Tries a zero-argument category method on the stack, then a static categoryIndex lookup;
     * failures return -1, which is itself a group key shared by all unresolved stacks.
     */
    private static int category(Object stack) {
        if (stack == null) return -1;
        try {
            Method method = findNamed(stack.getClass(), 0, "category");
            if (method != null) {
                method.setAccessible(true);
                Object out = method.invoke(stack);
                if (out instanceof Number n) return n.intValue();
            }
        } catch (Throwable ignored) {}
        // The method handle is resolved once under the class lock and reused without locking
        // afterwards.
        try {
            Method indexed = CATEGORY_INDEX;
            if (indexed == null) {
                synchronized (RoutingV2.class) {
                    indexed = CATEGORY_INDEX;
                    if (indexed == null) {
                        // getDeclaredMethod also finds non-public methods, and setAccessible
                        // allows calling them reflectively.
                        indexed = SorterModeManager.class.getDeclaredMethod("categoryIndex", Object.class);
                        indexed.setAccessible(true);
                        CATEGORY_INDEX = indexed;
                    }
                }
            }
            Object out = indexed.invoke(null, stack);
            return out instanceof Number n ? n.intValue() : -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Returns a lowercased namespace, first from a namespace method on the stack, then from
     * ModRoutingFix, then from the item id before its first colon, defaulting to the minecraft
     * namespace.
     */
    private static String namespace(Object stack) {
        if (stack == null) return "minecraft";
        try {
            Method method = findNamed(stack.getClass(), 0, "namespace");
            if (method != null) {
                method.setAccessible(true);
                Object out = method.invoke(stack);
                if (out != null) return String.valueOf(out).toLowerCase(Locale.ROOT);
            }
        } catch (Throwable ignored) {}
        try {
            // A blank result counts as missing and maps to the default rather than falling through
            // to the id parse.
            String resolved = ModRoutingFix.resolveNamespace(stack);
            return resolved == null || resolved.isBlank() ? "minecraft" : resolved.toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {}
        // Example: an id of "foo:bar" gives "foo"; an id without a colon, or starting with one,
        // gives the default.
        try {
            String id = String.valueOf(stackItem(stack));
            int colon = id.indexOf(':');
            return colon <= 0 ? "minecraft" : id.substring(0, colon).toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {
            return "minecraft";
        }
    }

    /**
     * Slot count of the container via reflection; a missing method, a non-number or an error yield
     * 0, which makes every scan skip the container.
     */
    private static int containerSize(Object container) {
        if (container == null) return 0;
        try {
            Method size = CONTAINER.get(container.getClass()).size;
            if (size == null) return 0;
            size.setAccessible(true);
            Object out = size.invoke(container);
            return out instanceof Number n ? Math.max(0, n.intValue()) : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static Object containerGet(Object container, int slot) {
        try {
            Method get = CONTAINER.get(container.getClass()).get;
            if (get == null) return null;
            get.setAccessible(true);
            return get.invoke(container, slot);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Uses the stack's own emptiness method when present and Boolean; otherwise treats a count of
     * zero or less as empty.
     */
    private static boolean isEmpty(Object stack) {
        if (stack == null) return true;
        try {
            Method empty = STACK.get(stack.getClass()).empty;
            if (empty != null) {
                empty.setAccessible(true);
                Object out = empty.invoke(stack);
                if (out instanceof Boolean value) return value;
            }
        } catch (Throwable ignored) {}
        // With no count method stackCount returns 1, so an unreadable stack is treated as
        // non-empty.
        return stackCount(stack) <= 0;
    }

    private static int stackCount(Object stack) {
        if (stack == null) return 0;
        try {
            Method count = STACK.get(stack.getClass()).count;
            // Defaulting to 1 makes unknown stacks count as a single item in loads and weights.
            if (count == null) return 1;
            count.setAccessible(true);
            Object out = count.invoke(stack);
            return out instanceof Number n ? n.intValue() : 1;
        } catch (Throwable ignored) {
            return 1;
        }
    }

    private static int stackMax(Object stack) {
        // Defaults to 64, and a reported max below 1 is raised to 1, so load divisions never
        // divide by zero.
        if (stack == null) return 64;
        try {
            Method max = STACK.get(stack.getClass()).max;
            if (max == null) return 64;
            max.setAccessible(true);
            Object out = max.invoke(stack);
            return out instanceof Number n ? Math.max(1, n.intValue()) : 64;
        } catch (Throwable ignored) {
            return 64;
        }
    }

    private static Object stackItem(Object stack) throws Exception {
        Method item = STACK.get(stack.getClass()).item;
        // With no item getter, the class name stands in as the item identity.
        if (item == null) return stack.getClass().getName();
        item.setAccessible(true);
        return item.invoke(stack);
    }

    private static Object stackTag(Object stack) throws Exception {
        Method tag = STACK.get(stack.getClass()).tag;
        if (tag == null) return null;
        tag.setAccessible(true);
        return tag.invoke(stack);
    }

    /**
     * Looks through declared methods of the class and its superclasses (including non-public
     * ones), then public methods (which also covers inherited interface methods), returning the
     * first with the right parameter count and one of the names.
     */
    private static Method findNamed(Class<?> type, int params, String... names) {
        for (Class<?> cur = type; cur != null; cur = cur.getSuperclass()) {
            for (Method method : cur.getDeclaredMethods()) {
                if (method.getParameterCount() != params) continue;
                for (String name : names) if (method.getName().equals(name)) return method;
            }
        }
        // The superclass walk never reaches interfaces, so this second pass catches public methods
        // declared only there.
        for (Method method : type.getMethods()) {
            if (method.getParameterCount() != params) continue;
            for (String name : names) if (method.getName().equals(name)) return method;
        }
        return null;
    }

    /**
     * Copies the refs without nulls and sorts by key, null keys as empty; List.sort is stable, so
     * refs with equal keys keep their input order.
     */
    private static List<RebalanceRouter.Ref> ordered(List<RebalanceRouter.Ref> refs) {
        if (refs == null || refs.isEmpty()) return Collections.emptyList();
        ArrayList<RebalanceRouter.Ref> out = new ArrayList<>();
        for (RebalanceRouter.Ref ref : refs) if (ref != null) out.add(ref);
        out.sort(Comparator.comparing(ref -> safeKey(ref.key)));
        return out;
    }

    private static RebalanceRouter.Ref findByKey(List<RebalanceRouter.Ref> refs, String key) {
        if (refs == null || key == null) return null;
        for (RebalanceRouter.Ref ref : refs) {
            if (ref != null && Objects.equals(key, ref.key)) return ref;
        }
        return null;
    }

    /**
     * Lets null keys take part in comparisons, sorting before any non-empty key.
     */
    private static String safeKey(String value) {
        return value == null ? "" : value;
    }

    /**
     * Maps each group key to the ref key chosen as its primary owner.
     */
    private record Assignment(Map<Object, String> primary) {}
    private record Selection(RebalanceRouter.Ref ref, Placement placement) {}

    /**
     * Scoring snapshot of one container for one stack; REJECT is the neutral value for mode 1 and
     * missing containers.
     */
    private record Placement(int tier, int exact, int related, int nonEmpty, boolean assigned, boolean pureRelated) {
        static final Placement REJECT = new Placement(0, 0, 0, 0, false, false);

        /**
         * Bit fields keep a strict order: tier from bit 52, exact count (capped at 2^20-1) from
         * bit 28, related count from bit 8, minus occupied slots up to 255. Example: equal tier
         * and exact, 3 related in 3 slots beats 2 related in 2 slots.
         */
        long score() {
            return ((long) tier << 52)
                + ((long) Math.min(1048575, exact) << 28)
                + ((long) Math.min(1048575, related) << 8)
                - Math.min(255, nonEmpty);
        }
    }

    /**
     * Holds reflective handles for stack operations; any handle may be null when no matching
     * method exists, and each caller then uses its default.
     */
    private static final class StackAccess {
        final Method empty;
        final Method count;
        final Method max;
        final Method item;
        final Method tag;
        final Method sameItemSameTags;

        StackAccess(Class<?> type) {
            this.empty = findNamed(type, 0, "isEmpty", "m_41619_");
            this.count = findNamed(type, 0, "getCount", "m_41613_");
            this.max = findNamed(type, 0, "getMaxStackSize", "m_41741_");
            this.item = findNamed(type, 0, "getItem", "m_41720_");
            this.tag = findNamed(type, 0, "getTag", "m_41783_");
            this.sameItemSameTags = findNamed(type, 2, "isSameItemSameTags", "m_150942_");
        }
    }

    /**
     * Holds reflective handles for container size, slot read and placement check; a null handle
     * makes callers report 0 slots, no stack, or allow placement.
     */
    private static final class ContainerAccess {
        final Method size;
        final Method get;
        final Method canPlace;

        ContainerAccess(Class<?> type) {
            this.size = findNamed(type, 0, "getContainerSize", "m_6643_");
            this.get = findNamed(type, 1, "getItem", "m_8020_");
            this.canPlace = findNamed(type, 2, "canPlaceItem", "m_7013_");
        }
    }
}

/*
 * Tests RoutingV2's choices on 27-slot containers built by ref, each with no target object behind
 * it. destinationFor ranks candidate containers for a single stack. bestMisplaced returns a source
 * and destination pair or null, which route writes as "source->dest".
 */
package com.example.coppergolemsmartsorter;

import static com.example.coppergolemsmartsorter.TestWorld.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class RoutingV2Test {
    static RebalanceRouter.Ref ref(String key, ItemStack... stacks) {
        SimpleContainer container = new SimpleContainer(27);
        for (int slot = 0; slot < stacks.length; slot++) container.m_6836_(slot, stacks[slot]);
        // The first Ref argument is null, so these refs carry only a container and a key.
        return new RebalanceRouter.Ref(null, container, key);
    }

    static String route(RebalanceRouter.Candidate c) {
        return c == null ? null : c.source.key + "->" + c.dest.key;
    }

    @Test
    void placementPrefersExactInARelatedContainerThenExactThenRelatedThenEmptyOverUnrelated() {
        ItemStack cobble = stack(TestWorld.COBBLE, 1);
        RebalanceRouter.Ref pureExact = ref("d", stack(TestWorld.COBBLE, 1));
        RebalanceRouter.Ref mixedExact = ref("a", stack(TestWorld.COBBLE, 2), stack(TestWorld.STRING, 30));
        RebalanceRouter.Ref related = ref("b", stack(TestWorld.SHAFT, 5));
        RebalanceRouter.Ref empty = ref("c");
        RebalanceRouter.Ref unrelated = ref("e", stack(TestWorld.STRING, 10));
        // Each assertion drops the previous winner: the chest holding only cobblestone beats the
        // mixed one with cobblestone, which beats shaft, which beats empty.
        assertEquals("d", RoutingV2.destinationFor(null, 2, cobble, List.of(mixedExact, related, empty, pureExact)).key);
        assertEquals("a", RoutingV2.destinationFor(null, 2, cobble, List.of(mixedExact, related, empty)).key);
        assertEquals("b", RoutingV2.destinationFor(null, 2, cobble, List.of(related, empty)).key);
        ItemStack[] full = new ItemStack[27];
        Arrays.fill(full, stack(TestWorld.COBBLE, 64));
        // A chest with all 27 slots holding 64 cobblestone and the chest holding only string both
        // lose to the empty one.
        assertEquals("c", RoutingV2.destinationFor(null, 2, cobble, List.of(ref("f", full), unrelated, empty)).key);
    }

    @Test
    void anExactMergeNeverGoesBackTheWayItCame() {
        // The larger side grows as the smaller shrinks, e.g. 1 against 29 at moved 9. The move
        // stays a->b in modes 1 and 2 with either list order, so a merge never runs toward the
        // smaller stack.
        for (int moved = 0; moved < 10; moved++) {
            RebalanceRouter.Ref small = ref("a", stack(TestWorld.COBBLE, 10 - moved));
            RebalanceRouter.Ref large = ref("b", stack(TestWorld.COBBLE, 20 + moved));
            assertEquals("a->b", route(RoutingV2.bestMisplaced(null, 1, List.of(small, large))));
            assertEquals("a->b", route(RoutingV2.bestMisplaced(null, 2, List.of(large, small))));
        }
    }

    @Test
    void densityMovesNeverSpreadAGroupIntoAnUnrelatedContainer() {
        List<RebalanceRouter.Ref> refs = List.of(ref("a", stack(TestWorld.BREAD, 5)), ref("b", stack(TestWorld.COG, 64)));
        // Bread moves into the cog chest only in mode 1; modes 2 and 3 return no move.
        assertEquals("a->b", route(RoutingV2.bestMisplaced(null, 1, refs)));
        assertNull(RoutingV2.bestMisplaced(null, 2, refs));
        assertNull(RoutingV2.bestMisplaced(null, 3, refs));
    }

    @Test
    void tiesGoToTheSmallerKey() {
        RebalanceRouter.Ref first = ref("k1", stack(TestWorld.COBBLE, 10));
        RebalanceRouter.Ref second = ref("k2", stack(TestWorld.COBBLE, 10));
        // With equal counts, k1 is the destination and k2 the source whichever comes first in the
        // list.
        assertEquals("k2->k1", route(RoutingV2.bestMisplaced(null, 1, List.of(second, first))));
        assertEquals("k1", RoutingV2.destinationFor(null, 1, stack(TestWorld.COBBLE, 1), List.of(second, first)).key);
        assertEquals("k1", RoutingV2.destinationFor(null, 2, stack(TestWorld.COBBLE, 1), List.of(second, first)).key);
    }
}

/*
 * Tests StableHomeRouter.destinationFor, which picks a destination container for a stack by using
 * the per-category home remembered in a shared RebalanceRouter.State. The remembered home is kept
 * when that container cannot take the item. Homes that name containers missing from the current
 * refs are removed.
 */
package com.example.coppergolemsmartsorter;

import static com.example.coppergolemsmartsorter.RoutingV2Test.ref;
import static com.example.coppergolemsmartsorter.TestWorld.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import net.minecraft.world.Container;

import org.junit.jupiter.api.Test;

class StableHomeRouterTest {
    @Test
    void aRememberedHomeWinsWhileItAcceptsAndAFullHomeKeepsItsGroup() {
        // home-a already holds 30 cobblestone and home-b is empty, so only the remembered home can
        // make the router choose home-b.
        RebalanceRouter.Ref crowded = ref("home-a", stack(TestWorld.COBBLE, 30));
        RebalanceRouter.Ref home = ref("home-b");
        List<RebalanceRouter.Ref> refs = List.of(crowded, home);
        RebalanceRouter.State state = SharedRebalanceState.stateFor(new Object(), refs);
        // Category 0 is the block group, which categoryIndex gives for cobblestone; mode 2 is
        // Category mode.
        state.categoryHomes.put(0, "home-b");
        assertEquals("home-b", StableHomeRouter.destinationFor(state, 2, stack(TestWorld.COBBLE, 1), refs).key);

        // Filling all 27 slots with string leaves home-b no room for cobblestone, so the router
        // falls back to home-a. The stored home for category 0 must still read home-b afterwards.
        for (int slot = 0; slot < 27; slot++) ((Container) home.container).m_6836_(slot, stack(TestWorld.STRING, 64));
        assertEquals("home-a", StableHomeRouter.destinationFor(state, 2, stack(TestWorld.COBBLE, 1), refs).key);
        assertEquals("home-b", state.categoryHomes.get(0));
    }

    @Test
    void homesOfContainersMissingFromTheRefsAreDropped() {
        List<RebalanceRouter.Ref> refs = List.of(ref("drop-a", stack(TestWorld.COBBLE, 30)), ref("drop-b"));
        RebalanceRouter.State state = SharedRebalanceState.stateFor(new Object(), refs);
        // "gone" is in neither ref. The call re-homes category 0 to drop-a, and the stale entry
        // for category 1 is also removed even though the stack asked only about category 0.
        state.categoryHomes.put(0, "gone");
        state.categoryHomes.put(1, "gone");
        assertEquals("drop-a", StableHomeRouter.destinationFor(state, 2, stack(TestWorld.COBBLE, 1), refs).key);
        assertEquals("drop-a", state.categoryHomes.get(0));
        assertFalse(state.categoryHomes.containsValue("gone"));
    }
}

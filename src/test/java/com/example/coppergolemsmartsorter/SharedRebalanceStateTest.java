/*
 * Checks that SharedRebalanceState.stateFor returns one State to owners whose destination keys
 * match as a set, and a fresh one once an owner's keys change.
 */
package com.example.coppergolemsmartsorter;

import static com.example.coppergolemsmartsorter.RoutingV2Test.ref;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class SharedRebalanceStateTest {
    @Test
    void golemsWithTheSameDestinationsShareOneStateUntilTheSetChanges() {
        Object first = new Object();
        Object second = new Object();
        RebalanceRouter.State shared = SharedRebalanceState.stateFor(first, List.of(ref("share-a"), ref("share-b")));
        shared.categoryHomes.put(0, "share-a");
        // The same keys in the other order, for a second owner, return the same object, carrying
        // the category home put through the first.
        assertSame(shared, SharedRebalanceState.stateFor(second, List.of(ref("share-b"), ref("share-a"))));

        // Swapping share-b for share-c gives a new state whose categoryHomes starts empty.
        RebalanceRouter.State fresh = SharedRebalanceState.stateFor(first, List.of(ref("share-a"), ref("share-c")));
        assertNotSame(shared, fresh);
        assertTrue(fresh.categoryHomes.isEmpty());
    }
}

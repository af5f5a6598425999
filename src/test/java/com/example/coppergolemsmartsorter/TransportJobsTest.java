/*
 * Runs the stubbed copper golem through real ticks in a TestWorld, with the mod's mode set on the
 * golem, and checks where items end up in each mode. Each golem stands between chests in one row.
 * It ticks for a fixed number of rounds, and the test then compares the contents strings of each
 * chest. Two tests call the transport behaviour's private getTransportTarget, or the mod's key
 * helpers, directly to check target choice and the identity of double chests.
 */
package com.example.coppergolemsmartsorter;

import static com.example.coppergolemsmartsorter.TestWorld.call;
import static com.example.coppergolemsmartsorter.TestWorld.contents;
import static com.example.coppergolemsmartsorter.TestWorld.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.github.smallinger.copperagebackport.entity.CopperGolemEntity;
import com.github.smallinger.copperagebackport.entity.ai.behavior.TransportItemsBetweenContainers.TransportItemTarget;

import java.util.Optional;

import net.minecraft.world.Container;

import org.junit.jupiter.api.Test;

/** Jobs 4 to 7, 12 and 13: the golem's transport behaviour as the mod joins it. */
class TransportJobsTest {
    @Test
    void rebalanceMergesIntoTheChestHoldingMost() {
        TestWorld world = new TestWorld();
        // The planned cobblestone is not in the donor's first slot.
        Container small = world.chest(0, false, stack(TestWorld.STRING, 20), stack(TestWorld.COBBLE, 10));
        // This chest holds the most cobblestone (30 against 10 and 5), so it is where the stacks
        // should merge.
        Container most = world.chest(2, false, stack(TestWorld.COBBLE, 30));
        Container few = world.doubleChest(4, false, stack(TestWorld.COBBLE, 5));
        // Mode 1 is Rebalance.
        CopperGolemEntity golem = world.golem(3, 1);
        world.tick(100);
        // The result is 30 + 10 + 5 = 45 cobblestone, and the 20 string from the emptied chest
        // also ends up here. No chest keeps a partial stack, and the golem finishes with an empty
        // hand.
        assertEquals("minecraft:cobblestone*45 minecraft:string*20", contents(most));
        assertEquals("", contents(small));
        assertEquals("", contents(few));
        assertEquals(true, golem.m_21205_().m_41619_());
    }

    @Test
    void categoryModeSortsCopperAndWrongChestsIntoStableHomes() {
        TestWorld world = new TestWorld();
        // The copper chest is the source in mode 2 (Category). It holds one stack of each of the
        // four categories.
        Container copper = world.chest(0, true, stack(TestWorld.COBBLE, 20), stack(TestWorld.BREAD, 4),
                stack(TestWorld.PICKAXE, 1), stack(TestWorld.STRING, 7));
        Container blocks = world.chest(2, false, stack(TestWorld.COBBLE, 5), stack(TestWorld.BREAD, 2));
        Container food = world.chest(4, false, stack(TestWorld.BREAD, 10));
        Container rest = world.chest(6, false);
        world.golem(3, 2);
        world.tick(200);
        assertEquals("", contents(copper));
        // The blocks chest gains the copper chest's 20 cobblestone (5 + 20 = 25), and its own 2
        // bread are moved out to the food chest as a wrongly placed item.
        assertEquals("minecraft:cobblestone*25", contents(blocks));
        // The food chest ends with 10 own + 4 from copper + 2 from the blocks chest = 16.
        assertEquals("minecraft:bread*16", contents(food));
        // The tool and the other item have no chest of their own, so both go to the empty chest.
        assertEquals("minecraft:iron_pickaxe*1 minecraft:string*7", contents(rest));
    }

    @Test
    void modModeGroupsByNamespace() {
        TestWorld world = new TestWorld();
        // Mode 3 (Mod) groups items by the namespace of their id, so cog and shaft belong with
        // "create" and bread and cobblestone with "minecraft".
        Container copper = world.chest(0, true, stack(TestWorld.COG, 5), stack(TestWorld.BREAD, 3),
                stack(TestWorld.SHAFT, 2), stack(TestWorld.COBBLE, 2));
        Container create = world.chest(2, false, stack(TestWorld.COG, 1));
        Container vanilla = world.chest(4, false, stack(TestWorld.BREAD, 1), stack(TestWorld.SHAFT, 1));
        world.golem(3, 3);
        world.tick(200);
        assertEquals("", contents(copper));
        // The create chest ends with 5 + 1 = 6 cogs, plus 2 shafts from copper and the 1 shaft
        // taken out of the vanilla chest.
        assertEquals("create:cog*6 create:shaft*3", contents(create));
        assertEquals("minecraft:bread*4 minecraft:cobblestone*2", contents(vanilla));
    }

    @Test
    void exactPickupTakesThePlannedSlotNotTheFirst() {
        TestWorld world = new TestWorld();
        // Cobblestone fills slot 0 and the string sits in slot 1. The other chest holds string, so
        // in Category mode the string is the stack to move.
        Container mixed = world.chest(0, false, stack(TestWorld.COBBLE, 30), stack(TestWorld.STRING, 5));
        world.chest(2, false, stack(TestWorld.STRING, 10));
        CopperGolemEntity golem = world.golem(1, 2);
        // Ticks one at a time, up to 10, and stops as soon as the golem holds something, so the
        // pickup is checked before it is put down.
        for (int tick = 0; tick < 10 && golem.m_21205_().m_41619_(); tick++) world.tick(1);
        // The stub's own pickup takes the first non-empty slot, which here would be the
        // cobblestone, so holding the 5 string shows that the planned slot was used.
        assertEquals("minecraft:string*5", golem.m_21205_().toString());
        assertEquals("minecraft:cobblestone*30", contents(mixed));
    }

    @Test
    void withNothingToSortTheGolemHeadsForACopperChestAsTheHostWould() throws Exception {
        TestWorld world = new TestWorld();
        // A single plain chest holding only cobblestone leaves nothing to sort.
        world.chest(0, false, stack(TestWorld.COBBLE, 30));
        world.chest(4, true);
        CopperGolemEntity golem = world.golem(1, 2);
        Optional<?> target = (Optional<?>) call(golem.transport(), "getTransportTarget", world.level, golem);
        // The empty copper chest at x 4 is chosen, as the host's own source choice would pick it,
        // and NormalIdleFallback stays inactive.
        assertEquals(world.pos(4), ((TransportItemTarget) target.orElseThrow()).pos());
        assertEquals(false, NormalIdleFallback.isActive());
    }

    @Test
    void bothHalvesOfADoubleChestAreOneContainer() throws Exception {
        TestWorld world = new TestWorld();
        world.doubleChest(6, false);
        CopperGolemEntity golem = world.golem(1, 2);
        // Both halves, at x 6 and x 7, must reduce to the same canonical key, which is the "x,y,z"
        // of the half at x 6.
        for (int x : new int[] {6, 7}) {
            Object target = SorterModeManager.createTarget(world.level.m_7702_(world.pos(x)), world.level);
            String key = SorterModeManager.targetKey(target);
            assertEquals("6," + world.y + ",0", LogicalContainerKey.canonical(golem.transport(), target, key));
        }
    }
}

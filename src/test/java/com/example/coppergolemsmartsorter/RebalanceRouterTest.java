/*
 * Exercises RebalanceRouter.choose over test-world chests with a golem started in mode 2, along
 * with the router's unreachable marks and planned pickups. The State from
 * SharedRebalanceState.stateFor is edited directly to steer the choice between plan, category
 * home, another destination and a source.
 */
package com.example.coppergolemsmartsorter;

import static com.example.coppergolemsmartsorter.RoutingV2Test.ref;
import static com.example.coppergolemsmartsorter.TestWorld.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.github.smallinger.copperagebackport.entity.CopperGolemEntity;
import com.github.smallinger.copperagebackport.entity.ai.behavior.TransportItemsBetweenContainers.TransportItemTarget;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RebalanceRouterTest {
    @AfterEach
    void forgetUnreachable() {
        // The unreachable marks are static, so each test clears them to keep marks from carrying
        // into the next.
        RebalanceRouter.clearUnreachableCache();
    }

    /** Routes as the behaviour does: the block entities around the golem, in its search area. */
    private static BlockPos choose(TestWorld world, CopperGolemEntity golem) {
        // Every block entity in the world is a candidate and nothing is excluded or unreachable.
        // The box grows the golem's block by 32, 8 and 32, the default ranges SorterConfigTest
        // restores.
        Optional<?> target = RebalanceRouter.choose(golem.transport(), world.level, golem, golem.m_21205_(),
                new ArrayList<>(world.level.blockEntities()), Set.of(), Set.of(), new AABB(golem.m_20183_()).m_82377_(32, 8, 32));
        return target.map(t -> ((TransportItemTarget) t).pos()).orElse(null);
    }

    private static void fill(Container container) {
        // Puts 64 string into every slot, so no slot is free afterwards.
        for (int slot = 0; slot < container.m_6643_(); slot++) container.m_6836_(slot, stack(TestWorld.STRING, 64));
    }

    private static String key(BlockPos pos) {
        // Same "x,y,z" format as SorterModeManager.targetKey, so these keys match the router's.
        return pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
    }

    @Test
    void aHeldItemGoesToThePlanThenItsHomeThenAnyDestinationThenBackToASource() {
        TestWorld world = new TestWorld();
        world.chest(0, true);
        Container food = world.chest(2, false, stack(TestWorld.BREAD, 10));
        Container blocks = world.chest(4, false, stack(TestWorld.COBBLE, 10), stack(TestWorld.BREAD, 2));
        CopperGolemEntity golem = world.golem(3, 2);
        // Empty-handed, the golem goes to the chest at x 4, where two bread sit beside cobblestone
        // while the rest of the bread is at x 2.
        assertEquals(world.pos(4), choose(world, golem), "the misplaced bread's chest");

        // Moves 2 from slot 1 of that chest, the bread, into the golem's hand.
        golem.m_8061_(EquipmentSlot.MAINHAND, blocks.m_7407_(1, 2));
        // The list names the chests at x 2 and 4, so the State returned is the one choose reads.
        // Food's home, category 1, is set to x 4 so the plan and the home point at different
        // chests.
        RebalanceRouter.State state = SharedRebalanceState.stateFor(golem.transport(),
                List.of(ref(key(world.pos(2))), ref(key(world.pos(4)))));
        state.categoryHomes.put(1, key(world.pos(4)));
        assertEquals(world.pos(2), choose(world, golem), "the plan");
        // With the plans cleared, the category home at x 4 comes next.
        state.golemPlans.clear();
        assertEquals(world.pos(4), choose(world, golem), "the home");
        // Filling drops the chests out in turn, x 4 and then x 2, after which the held bread goes
        // back to the chest at x 0.
        fill(blocks);
        assertEquals(world.pos(2), choose(world, golem), "another destination");
        fill(food);
        assertEquals(world.pos(0), choose(world, golem), "back to a source");
    }

    @Test
    void anUnreachableMarkBlocksItsFourHorizontalNeighboursOnly() {
        TestWorld world = new TestWorld();
        world.chest(0, false, stack(TestWorld.COBBLE, 10));
        world.chest(6, false);
        CopperGolemEntity golem = world.golem(3, 2);
        golem.m_8061_(EquipmentSlot.MAINHAND, stack(TestWorld.COBBLE, 3));
        // Holding cobblestone, the golem picks the chest at x 0 that already holds cobblestone.
        assertEquals(world.pos(0), choose(world, golem));
        // The mark at (0, y, 1) shares a side with (0, y, 0) and sends the golem to x 6 instead.
        RebalanceRouter.markUnreachablePos(new BlockPos(0, world.y, 1));
        assertEquals(world.pos(6), choose(world, golem));
        // Marks one block diagonally off, one block up and two blocks along x from (0, y, 0) leave
        // the choice at x 0; clearing first keeps only one mark active each round.
        for (BlockPos notNeighbour : List.of(new BlockPos(1, world.y, 1), new BlockPos(0, world.y + 1, 0), new BlockPos(2, world.y, 0))) {
            RebalanceRouter.clearUnreachableCache();
            RebalanceRouter.markUnreachablePos(notNeighbour);
            assertEquals(world.pos(0), choose(world, golem), notNeighbour.toString());
        }
    }

    @Test
    void aPickupPlanSurvivesATakeThatGotNothing() {
        TestWorld world = new TestWorld();
        world.chest(2, false, stack(TestWorld.BREAD, 10));
        Container blocks = world.chest(4, false, stack(TestWorld.COBBLE, 10), stack(TestWorld.BREAD, 2));
        CopperGolemEntity golem = world.golem(3, 2);
        // Choosing x 4 records a pickup plan for the two bread there.
        assertEquals(world.pos(4), choose(world, golem));
        // An unplanned chest gets null and the plan survives. The planned chest then yields
        // bread*2 and keeps only its cobblestone, and a second take gets null.
        assertNull(RebalanceRouter.takePlannedPickupFor(golem, world.chest(8, false, stack(TestWorld.STRING, 5))));
        assertEquals("minecraft:bread*2", RebalanceRouter.takePlannedPickupFor(golem, blocks).toString());
        assertEquals("minecraft:cobblestone*10", TestWorld.contents(blocks));
        assertNull(RebalanceRouter.takePlannedPickupFor(golem, blocks));
    }

    @Test
    void aContainerPlanIsTakenOnce() {
        TestWorld world = new TestWorld();
        world.chest(2, false, stack(TestWorld.BREAD, 10));
        Container blocks = world.chest(4, false, stack(TestWorld.COBBLE, 10), stack(TestWorld.BREAD, 2));
        // takePlannedPickup is keyed by the container alone; the first call removes the plan, so
        // the second gets null.
        assertEquals(world.pos(4), choose(world, world.golem(3, 2)));
        assertEquals("minecraft:bread*2", RebalanceRouter.takePlannedPickup(blocks).toString());
        assertNull(RebalanceRouter.takePlannedPickup(blocks));
    }
}

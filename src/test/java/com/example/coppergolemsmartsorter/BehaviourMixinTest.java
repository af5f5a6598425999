/*
 * Drives the sorter's mixins in a test world, calling the host's private behaviour methods by name
 * through TestWorld.call. It checks push handling between golems and other mobs, and that a mode
 * change invalidates the current target exactly once. It also checks which chest states each mode
 * wants and how visited positions are reported per mode.
 */
package com.example.coppergolemsmartsorter;

import static com.example.coppergolemsmartsorter.TestWorld.call;
import static com.example.coppergolemsmartsorter.TestWorld.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.smallinger.copperagebackport.entity.CopperGolemEntity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** Jobs 9 to 11: the mixins on LivingEntity and on the golem's transport behaviour. */
class BehaviourMixinTest {
    @Test
    void golemsDoNotPushEachOtherButStillPushOtherMobs() {
        TestWorld world = new TestWorld();
        // Golems at x 0 and 1 stand side by side; each runs m_6138_ and neither position changes.
        CopperGolemEntity first = world.golem(0, 0);
        CopperGolemEntity second = world.golem(1, 0);
        PathfinderMob mob = new PathfinderMob(world.level);
        mob.setPos(new BlockPos(20, world.y, 2));
        world.level.entities().add(mob);
        first.m_6138_();
        second.m_6138_();
        assertEquals(new BlockPos(0, world.y, 2), first.m_20183_());
        assertEquals(new BlockPos(1, world.y, 2), second.m_20183_());
        // Calling m_7334_ directly with the other golem also leaves the second golem at x 1.
        second.m_7334_(first);
        assertEquals(new BlockPos(1, world.y, 2), second.m_20183_());

        // The golem at x 21 running m_6138_ moves the plain mob from x 20 to 19, and the mob moved
        // to x 22 moves the golem from 21 to 20, so golems and other mobs still act on each other
        // both ways.
        CopperGolemEntity third = world.golem(21, 0);
        third.m_6138_();
        assertEquals(new BlockPos(19, world.y, 2), mob.m_20183_());
        mob.setPos(new BlockPos(22, world.y, 2));
        mob.m_6138_();
        assertEquals(new BlockPos(20, world.y, 2), third.m_20183_());
    }

    @Test
    void aModeChangeDropsTheOldTargetOnce() throws Exception {
        TestWorld world = new TestWorld();
        world.chest(0, true, stack(TestWorld.COBBLE, 5));
        CopperGolemEntity golem = world.golem(1, 0);
        // One tick lets the golem, still in mode 0, take a target before the mode changes.
        world.tick(1);
        Object behaviour = golem.transport();
        assertTrue((Boolean) call(behaviour, "hasValidTarget", world.level, golem));
        SorterModeManager.setMode(golem, 1);
        // The first check after the change reports no valid target and the next reports one again,
        // so the change is consumed once.
        assertFalse((Boolean) call(behaviour, "hasValidTarget", world.level, golem));
        assertTrue((Boolean) call(behaviour, "hasValidTarget", world.level, golem));
    }

    @Test
    void sorterModesWantEveryChestAndModesTwoAndThreeForgetVisits() throws Exception {
        TestWorld world = new TestWorld();
        world.chest(0, true, stack(TestWorld.COBBLE, 5));
        CopperGolemEntity golem = world.golem(1, 0);
        Object behaviour = golem.transport();
        BlockState copper = new BlockState("copper_chest");
        BlockState plain = new BlockState("chest");
        BlockState other = new BlockState("barrel");
        // In mode 0 with an empty hand only the copper chest state is wanted; holding cobblestone
        // turns that off.
        assertEquals(true, call(behaviour, "isWantedBlock", golem, copper));
        assertEquals(false, call(behaviour, "isWantedBlock", golem, plain));
        golem.m_8061_(EquipmentSlot.MAINHAND, stack(TestWorld.COBBLE, 1));
        assertEquals(false, call(behaviour, "isWantedBlock", golem, copper));
        // In each of modes 1 to 3, copper and plain chests are wanted whatever is held, and the
        // barrel never is.
        for (int mode = 1; mode <= 3; mode++) {
            SorterModeManager.setMode(golem, mode);
            assertEquals(true, call(behaviour, "isWantedBlock", golem, copper));
            assertEquals(true, call(behaviour, "isWantedBlock", golem, plain));
            assertEquals(false, call(behaviour, "isWantedBlock", golem, other));
        }

        golem.m_8061_(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        SorterModeManager.setMode(golem, 0);
        // A tick in mode 0 with an empty hand leaves one visited position, which modes 0 and 1
        // report while modes 2 and 3 report an empty set.
        world.tick(1);
        int[] expected = {1, 1, 0, 0};
        for (int mode = 0; mode <= 3; mode++) {
            SorterModeManager.setMode(golem, mode);
            assertEquals(expected[mode], ((Set<?>) call(behaviour, "getVisitedPositions", golem)).size(), "mode " + mode);
        }
    }
}

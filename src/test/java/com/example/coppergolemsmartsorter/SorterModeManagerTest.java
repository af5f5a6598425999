/*
 * Checks how sorter modes are switched and how items are sorted into categories, using hand-built
 * entity-interact events run through ModeInteractionHandler. The golem's mode is read back through
 * SorterModeManager. Each test builds its own TestWorld, so golems and modes do not carry over
 * between tests. Player chat is read through player.messages() to check the name announced for
 * each mode.
 */
package com.example.coppergolemsmartsorter;

import static com.example.coppergolemsmartsorter.TestWorld.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.smallinger.copperagebackport.entity.CopperGolemEntity;

import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

class SorterModeManagerTest {
    /**
     * Runs the handler on the event and hands the same event back, because the handler reports its
     * outcome by changing the event (cancelled flag and cancellation result) and not by a return
     * value.
     */
    private static PlayerInteractEvent.EntityInteract use(Player player, InteractionHand hand, Entity target) {
        PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(player, hand, target);
        ModeInteractionHandler.onEntityInteract(event);
        return event;
    }

    private static Player player(Level level, boolean sneaking, ItemStack held) {
        Player player = new Player(level);
        player.setSneaking(sneaking);
        player.m_8061_(EquipmentSlot.MAINHAND, held);
        return player;
    }

    @Test
    void sneakingEmptyHandCyclesThroughAllModesAndNamesEach() {
        TestWorld world = new TestWorld();
        CopperGolemEntity golem = world.golem(0, 0);
        Player player = player(world.level, true, ItemStack.EMPTY);
        // TestWorld.golem(0, 0) starts the golem in mode 0, so four sneaking empty-hand uses step
        // it 0→1→2→3 and then wrap back to 0.
        for (int expected : new int[] {1, 2, 3, 0}) {
            PlayerInteractEvent.EntityInteract event = use(player, InteractionHand.MAIN_HAND, golem);
            assertTrue(event.isCanceled());
            assertEquals(InteractionResult.SUCCESS, event.getCancellationResult());
            assertEquals(expected, SorterModeManager.getMode(golem));
        }
        // One message per use, in order, so index i names mode i+1 (mod 4): 1 Rebalance, 2
        // Category, 3 Mod, 0 Normal.
        assertEquals(List.of("Sorter mode: Rebalance", "Sorter mode: Category", "Sorter mode: Mod", "Sorter mode: Normal"),
                player.messages());
    }

    @Test
    void everyOtherInteractionIsLeftToTheGolem() {
        TestWorld world = new TestWorld();
        CopperGolemEntity golem = world.golem(0, 0);
        PathfinderMob other = new PathfinderMob(world.level);
        // Each case changes exactly one condition of the cycling use: holding string, not
        // sneaking, off hand, or a target that is a plain PathfinderMob rather than a golem.
        List<PlayerInteractEvent.EntityInteract> events = List.of(
                use(player(world.level, true, stack(TestWorld.STRING, 1)), InteractionHand.MAIN_HAND, golem),
                use(player(world.level, false, ItemStack.EMPTY), InteractionHand.MAIN_HAND, golem),
                use(player(world.level, true, ItemStack.EMPTY), InteractionHand.OFF_HAND, golem),
                use(player(world.level, true, ItemStack.EMPTY), InteractionHand.MAIN_HAND, other));
        for (PlayerInteractEvent.EntityInteract event : events) assertFalse(event.isCanceled());
        // None of the four uses may touch the mode either, so it stays at the 0 the golem was
        // built with.
        assertEquals(0, SorterModeManager.getMode(golem));
    }

    @Test
    void theClientSideCancelsButOnlyTheServerChangesTheMode() {
        TestWorld world = new TestWorld();
        CopperGolemEntity golem = world.golem(0, 0);
        // Only the player's level differs from the cycling test; the golem still lives on the
        // world's server level.
        Player player = player(new Level(true), true, ItemStack.EMPTY);
        assertTrue(use(player, InteractionHand.MAIN_HAND, golem).isCanceled());
        assertEquals(0, SorterModeManager.getMode(golem));
        // No mode change and no chat message on this side, yet the event is still cancelled.
        assertTrue(player.messages().isEmpty());
    }

    @Test
    void categoryIndexGroupsBlocksFoodToolsAndTheRest() {
        // Expected indices: 0 for the block item, 1 for bread, 2 for the pickaxe, 3 for anything
        // else, and -1 for an empty stack or null.
        assertEquals(0, SorterModeManager.categoryIndex(stack(TestWorld.COBBLE, 1)));
        assertEquals(1, SorterModeManager.categoryIndex(stack(TestWorld.BREAD, 1)));
        assertEquals(2, SorterModeManager.categoryIndex(stack(TestWorld.PICKAXE, 1)));
        assertEquals(3, SorterModeManager.categoryIndex(stack(TestWorld.STRING, 1)));
        assertEquals(-1, SorterModeManager.categoryIndex(ItemStack.EMPTY));
        assertEquals(-1, SorterModeManager.categoryIndex(null));
    }
}

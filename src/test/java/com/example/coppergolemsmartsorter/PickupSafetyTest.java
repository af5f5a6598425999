/*
 * Checks that PickupSafety.restore writes a recorded slot back or leaves it alone, depending on
 * what has happened to that slot since PickupSafety.record.
 */
package com.example.coppergolemsmartsorter;

import static com.example.coppergolemsmartsorter.TestWorld.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class PickupSafetyTest {
    /** Records slot 0 holding cobblestone*16, puts {@code now} there, restores, and reads the slot back. */
    private static String restoreOver(ItemStack now) {
        // A fresh golem object for each call keeps one case's record out of the next.
        Object golem = new Object();
        SimpleContainer container = new SimpleContainer(1);
        container.m_6836_(0, stack(TestWorld.COBBLE, 16));
        PickupSafety.record(golem, container, 0);
        container.m_6836_(0, now);
        PickupSafety.restore(golem);
        return container.m_8020_(0).toString();
    }

    @Test
    void aRestoreWritesOnlyOverAnEmptySlotOrTheSameItemWithNoMoreItems() {
        // An empty slot, 10 cobblestone and 16 cobblestone are written back to 16. 20 cobblestone,
        // more than was recorded, and bread, a different item, stay as they are.
        assertEquals("minecraft:cobblestone*16", restoreOver(ItemStack.EMPTY));
        assertEquals("minecraft:cobblestone*16", restoreOver(stack(TestWorld.COBBLE, 10)));
        assertEquals("minecraft:cobblestone*16", restoreOver(stack(TestWorld.COBBLE, 16)));
        assertEquals("minecraft:cobblestone*20", restoreOver(stack(TestWorld.COBBLE, 20)));
        assertEquals("minecraft:bread*3", restoreOver(stack(TestWorld.BREAD, 3)));
    }
}

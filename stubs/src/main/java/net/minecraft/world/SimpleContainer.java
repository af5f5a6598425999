// Stand-in for Minecraft's SimpleContainer (host, not the mod): a fixed row of slots.
package net.minecraft.world;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final ItemStack[] items;

    public SimpleContainer(int size) {
        items = new ItemStack[size];
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override public int m_6643_() { return items.length; }

    @Override public ItemStack m_8020_(int slot) { return items[slot]; }

    @Override public void m_6836_(int slot, ItemStack stack) { items[slot] = stack; }

    @Override public ItemStack m_7407_(int slot, int count) {
        ItemStack taken = items[slot].split(count);
        if (items[slot].m_41619_()) items[slot] = ItemStack.EMPTY;
        return taken;
    }

    /**
     * Does nothing in this stub, while Minecraft's SimpleContainer tells its listeners of the
     * change.
     */
    @Override public void m_6596_() {
    }
}

// Stand-in for Minecraft's Container (host, not the mod).
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    /** getContainerSize */
    int m_6643_();

    /** getItem */
    ItemStack m_8020_(int slot);

    /** setItem */
    void m_6836_(int slot, ItemStack stack);

    /** removeItem: splits up to count items off the slot. */
    ItemStack m_7407_(int slot, int count);

    /** setChanged */
    void m_6596_();

    /** canPlaceItem */
    default boolean m_7013_(int slot, ItemStack stack) {
        return true;
    }
}

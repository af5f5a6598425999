// Stand-in for Minecraft's Item (host, not the mod): stack size, food, durability.
package net.minecraft.world.item;

import net.minecraftforge.registries.ForgeRegistries;

public class Item {
    private final int maxStackSize;
    private final boolean edible;
    private final int maxDamage;

    /**
     * Minecraft's Item takes an Item.Properties object, not these three values.
     */
    public Item(int maxStackSize, boolean edible, int maxDamage) {
        this.maxStackSize = maxStackSize;
        this.edible = edible;
        this.maxDamage = maxDamage;
    }

    public int getMaxStackSize() { return maxStackSize; }

    public int getMaxDamage() { return maxDamage; }

    /** getDescriptionId: "item.namespace.path" from the registry id. */
    public String m_5524_() {
        String id = String.valueOf(ForgeRegistries.ITEMS.getKey(this));
        return descriptionPrefix() + "." + id.replace(':', '.');
    }

    protected String descriptionPrefix() { return "item"; }

    /** isEdible */
    public boolean m_41472_() { return edible; }

    @Override public String toString() {
        return String.valueOf(ForgeRegistries.ITEMS.getKey(this));
    }
}

// Stand-in for Minecraft's BlockItem (host, not the mod).
package net.minecraft.world.item;

public class BlockItem extends Item {
    public BlockItem(int maxStackSize) {
        super(maxStackSize, false, 0);
    }

    @Override protected String descriptionPrefix() { return "block"; }
}

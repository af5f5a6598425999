// Stand-in for Minecraft's ItemStack (host, not the mod): an item, a count and an optional tag.
package net.minecraft.world.item;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public void setTag(CompoundTag tag) { this.tag = tag; }

    public void grow(int n) { count += n; }

    public void shrink(int n) { count -= n; }

    /** Takes up to n items off this stack into a new one. */
    public ItemStack split(int n) {
        int taken = Math.min(n, count);
        ItemStack out = m_41777_();
        out.count = taken;
        count -= taken;
        return out;
    }

    /** isEmpty */
    public boolean m_41619_() { return this == EMPTY || item == null || count <= 0; }

    /** getCount */
    public int m_41613_() { return m_41619_() ? 0 : count; }

    /** getMaxStackSize */
    public int m_41741_() { return item == null ? 64 : item.getMaxStackSize(); }

    /** getItem */
    public Item m_41720_() { return item; }

    /** getTag */
    public CompoundTag m_41783_() { return tag; }

    /** copy */
    public ItemStack m_41777_() {
        if (m_41619_()) return EMPTY;
        ItemStack out = new ItemStack(item, count);
        out.tag = tag;
        return out;
    }

    /** isSameItemSameTags */
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        return a.item == b.item && Objects.equals(a.tag, b.tag);
    }

    /** isDamageableItem */
    public boolean m_41763_() { return item != null && item.getMaxDamage() > 0; }

    @Override public String toString() {
        return m_41619_() ? "empty" : item + "*" + count;
    }
}

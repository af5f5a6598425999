// Stand-in for Minecraft's LivingEntity (host, not the mod): a main hand, and pushing what it touches.
package net.minecraft.world.entity;

import java.util.ArrayList;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private ItemStack mainHand = ItemStack.EMPTY;

    public LivingEntity(Level level) {
        super(level);
    }

    /** doPush: the other entity is pushed away from this one. */
    public void m_7324_(Entity other) {
        other.m_7334_(this);
    }

    /** push */
    @Override public void m_7334_(Entity other) {
        super.m_7334_(other);
    }

    /** pushEntities: every living entity on the same level that touches this one (a block apart at most). */
    public void m_6138_() {
        for (Entity other : new ArrayList<>(m_9236_().entities())) {
            if (other == this || !(other instanceof LivingEntity)) continue;
            if (other.m_20183_().m_123342_() != m_20183_().m_123342_()) continue;
            if (Math.abs(other.m_20183_().m_123341_() - m_20183_().m_123341_()) > 1) continue;
            if (Math.abs(other.m_20183_().m_123343_() - m_20183_().m_123343_()) > 1) continue;
            m_7324_(other);
        }
    }

    /** getMainHandItem */
    public ItemStack m_21205_() { return mainHand; }

    /** setItemSlot */
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) mainHand = stack;
    }

    @Override public void tick() {
        m_6138_();
    }
}

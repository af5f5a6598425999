// Stand-in for Minecraft's Mob (host, not the mod).
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    private boolean mainHandDropGuaranteed;

    public Mob(Level level) {
        super(level);
    }

    /** setGuaranteedDrop */
    public void m_21508_(EquipmentSlot slot) {
        if (slot == EquipmentSlot.MAINHAND) mainHandDropGuaranteed = true;
    }

    /** addAdditionalSaveData: the stand-in mob has nothing of its own to save. */
    public void m_7380_(CompoundTag tag) {
    }

    /** readAdditionalSaveData */
    public void m_7378_(CompoundTag tag) {
    }
}

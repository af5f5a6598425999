/*
 * Hooks the copper golem entity's two tag methods so that, after each finishes,
 * ModePersistenceBridge writes the sorter mode into, or reads it from, the same CompoundTag,
 * passing the golem itself.
 */
package com.example.coppergolemsmartsorter.mixin;

import com.example.coppergolemsmartsorter.ModePersistenceBridge;

import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Speichert/lädt den Sortiermodus im NBT des CopperGolemEntity.
 */
@Mixin(targets = "com.github.smallinger.copperagebackport.entity.CopperGolemEntity",
       priority = 2500,
       remap = false)
public abstract class CopperGolemModeNbtMixin {

    @Inject(method = "m_7380_", at = @At("TAIL"), remap = false)
    private void coppergolemsmartsorter$saveMode(CompoundTag tag, CallbackInfo ci) {
        // Running at TAIL means the golem's own data is already in the tag before the mode is
        // added.
        ModePersistenceBridge.save(this, tag);
    }

    @Inject(method = "m_7378_", at = @At("TAIL"), remap = false)
    private void coppergolemsmartsorter$loadMode(CompoundTag tag, CallbackInfo ci) {
        // Loading also waits until the golem has read its own fields from the tag.
        ModePersistenceBridge.load(this, tag);
    }
}

package com.example.coppergolemsmartsorter.mixin;

import com.example.coppergolemsmartsorter.SorterModeManager;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Beim Moduswechsel wird der Start des Item-Transport-Tasks einmal
 * verhindert, damit der Golem kein Ziel aus dem alten Modus weiterverfolgt.
 */
@Mixin(
    targets = "com.github.smallinger.copperagebackport.entity.ai.behavior.TransportItemsBetweenContainers",
    priority = 2200,
    remap = false)
public abstract class ModeChangeTargetResetMixin {

    /** Zuletzt gesehener Modus; Prefix + @Unique vermeiden Feldkollisionen. */
    @Unique private int coppergolemsmartsorter$lastMode = 0;

    /**
     * Liefert bei einem Moduswechsel {@code false} und merkt sich den neuen
     * Modus, sodass nur der erste Aufruf nach dem Wechsel blockiert wird.
     */
    @Inject(method = "hasValidTarget", at = @At("HEAD"), cancellable = true, remap = false)
    private void coppergolemsmartsorter$invalidateOldModeTarget(
            Level level, PathfinderMob mob, CallbackInfoReturnable<Boolean> cir) {
        final int currentMode = SorterModeManager.getMode(mob);
        // The field belongs to this task instance and starts at 0. The first call for a golem
        // already in a non-zero mode is therefore blocked once too.
        final int lastMode = coppergolemsmartsorter$lastMode;
        if (currentMode != lastMode) {
            // Moduswechsel: Task diesmal nicht starten.
            coppergolemsmartsorter$lastMode = currentMode;
            // Only this call returns false. The next call in the same mode falls through to the
            // original check.
            cir.setReturnValue(Boolean.FALSE);
            return;
        }
        // Gleicher Modus: normale Prüfung.
    }
}

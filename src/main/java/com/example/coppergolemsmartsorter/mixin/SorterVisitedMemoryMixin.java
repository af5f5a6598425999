/*
 * Makes the transport task's static getVisitedPositions return an empty set, before its own body
 * runs, whenever SorterModeManager reports mode 2 or higher for the golem.
 */
package com.example.coppergolemsmartsorter.mixin;

import com.example.coppergolemsmartsorter.SorterModeManager;

import java.util.Collections;
import java.util.Set;

import net.minecraft.core.GlobalPos;
import net.minecraft.world.entity.PathfinderMob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lässt den Transport-Task in den Sortiermodi keine bereits besuchten
 * Container sehen.
 */
@Mixin(
    targets = "com.github.smallinger.copperagebackport.entity.ai.behavior.TransportItemsBetweenContainers",
    remap = false)
public abstract class SorterVisitedMemoryMixin {

    /**
     * Im Sortiermodus (Modus ≥ 2) wird der Rückgabewert durch eine leere
     * Menge ersetzt.
     */
    @Inject(method = "getVisitedPositions", at = @At("HEAD"), cancellable = true, remap = false)
    private static void coppergolemsmartsorter$ignoreVisitedInSorterModes(
            PathfinderMob golem,
            CallbackInfoReturnable<Set<GlobalPos>> cir) {
        // Modes 0 and 1 fall through, so the original method computes the visited set as usual.
        if (SorterModeManager.getMode(golem) >= 2) {
            // Setting a return value on this cancellable HEAD hook skips the original body; the
            // empty set is immutable.
            cir.setReturnValue(Collections.emptySet());
        }
    }
}

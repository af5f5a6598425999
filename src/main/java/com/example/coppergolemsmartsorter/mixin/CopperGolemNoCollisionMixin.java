package com.example.coppergolemsmartsorter.mixin;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * <h2>Kein Kupfer-Golem-Zusammenstoßen</h2>
 *
 * <p>Unterdrückt das gegenseitige Wegschieben, wenn beide beteiligten
 * Entities Kupfer-Golems sind. Alle anderen Paarungen verhalten sich
 * weiterhin normal.</p>
 */
@Mixin(targets = "net.minecraft.world.entity.LivingEntity",
       priority = 2500,
       remap = false)
public abstract class CopperGolemNoCollisionMixin {

    /** Gecachete Klasse des Kupfer-Golems. */
    private static volatile Class<?> GOLEM_CLASS = null;

    /** Prüft, ob das Objekt ein Kupfer-Golem ist. */
    private static boolean isGolem(Object entity) {
        // A null source counts as a non-golem, so the push is not cancelled.
        if (entity == null) return false;
        Class<?> c = entity.getClass();
        // Schneller Pfad: bereits erkannte Golem-Klasse.
        if (GOLEM_CLASS != null) {
            // isAssignableFrom also accepts subclasses of the cached golem class.
            return GOLEM_CLASS.isAssignableFrom(c);
        }
        String cn = c.getName();
        // Erkennung über den Klassennamen; bei Treffer wird die Klasse gecacht.
        if (cn.equals("com.github.smallinger.copperagebackport.entity.CopperGolemEntity")
                || cn.endsWith("CopperGolemEntity")) {
            GOLEM_CLASS = c;
            return true;
        }
        return false;
    }

    /**
     * Bricht ab, wenn sowohl {@code this} als auch {@code source}
     * Kupfer-Golems sind.
     */
    @Inject(method = "m_7324_", at = @At("HEAD"), cancellable = true, remap = false)
    private void coppergolemsmartsorter$noGolemDoPush(
            Entity source, CallbackInfo ci) {
        // Both sides must be golems. A golem pushing, or pushed by, any other entity is handled
        // normally.
        if (!isGolem(this)) return;
        if (!isGolem(source)) return;
        ci.cancel();
    }

    /**
     * Bricht ab, wenn sowohl {@code this} als auch {@code source}
     * Kupfer-Golems sind.
     */
    @Inject(method = "m_7334_", at = @At("HEAD"), cancellable = true, remap = false)
    private void coppergolemsmartsorter$noGolemPush(
            Entity source, CallbackInfo ci) {
        if (!isGolem(this)) return;
        if (!isGolem(source)) return;
        ci.cancel();
    }
}

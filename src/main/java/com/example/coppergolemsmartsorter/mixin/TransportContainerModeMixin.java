package com.example.coppergolemsmartsorter.mixin;

import com.example.coppergolemsmartsorter.NormalIdleFallback;
import com.example.coppergolemsmartsorter.SorterModeManager;

import java.lang.reflect.Field;
import java.util.function.Predicate;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lässt in den Sortiermodi jeden Block zu, der einem der Predicates
 * {@code sourceBlockType} oder {@code destinationBlockType} des Tasks
 * entspricht, und lehnt alle anderen ab.
 *
 * <p>Im Modus 0 oder bei aktivem {@link NormalIdleFallback} bleibt das
 * Standardverhalten erhalten.</p>
 */
@Mixin(targets = "com.github.smallinger.copperagebackport.entity.ai.behavior.TransportItemsBetweenContainers",
       remap = false)
public abstract class TransportContainerModeMixin {

    @Inject(method = "isWantedBlock", at = @At("HEAD"), cancellable = true, remap = false)
    private void coppergolemsmartsorter$allowSorterContainers(
            PathfinderMob golem, BlockState state,
            CallbackInfoReturnable<Boolean> cir) {
        // Every non-zero mode, including 1, takes the predicate path below.
        final int mode = SorterModeManager.getMode(golem);
        // Modus 0: Standardverhalten.
        if (mode == 0) return;
        // Any Throwable, such as a missing field or a null predicate, leaves the original result
        // unchanged.
        try {
            // With the idle fallback active, the original check decides even in sorter modes.
            if (NormalIdleFallback.isActive()) return;
            // getDeclaredField only searches the runtime task class itself, not its superclasses.
            Class<?> c = getClass();
            Field sr = c.getDeclaredField("sourceBlockType");
            sr.setAccessible(true);
            @SuppressWarnings("unchecked")
            Predicate<BlockState> srcTest = (Predicate<BlockState>) sr.get(this);
            // The source test runs first. A match accepts the block without reading the
            // destination field.
            if (srcTest.test(state)) {
                cir.setReturnValue(Boolean.TRUE);
                return;
            }
            Field ds = c.getDeclaredField("destinationBlockType");
            ds.setAccessible(true);
            @SuppressWarnings("unchecked")
            Predicate<BlockState> dstTest = (Predicate<BlockState>) ds.get(this);
            if (dstTest.test(state)) {
                cir.setReturnValue(Boolean.TRUE);
                return;
            }
            // Weder Quell- noch Zieltyp: ablehnen.
            cir.setReturnValue(Boolean.FALSE);
            return;
        } catch (Throwable t) {
            /* Reflection fehlgeschlagen: Standardverhalten beibehalten */
            return;
        }
    }
}

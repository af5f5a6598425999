/*
 * Injects at the head of four methods of the golem's transport behaviour and adds one helper to
 * it, reaching the behaviour's private members through the shadow declarations. In any mode but 0,
 * target selection goes to RebalanceRouter over the block entities of the chunks covering the
 * configured horizontal range, with the host's own search as a re-entrant fallback. Pickup is
 * first offered to StructuredPickupCore. The search area and horizontal distance come from
 * SorterConfig, the area only when SorterConfig supplies one.
 */
package com.example.coppergolemsmartsorter.mixin;

import com.example.coppergolemsmartsorter.NormalIdleFallback;
import com.example.coppergolemsmartsorter.RebalanceRouter;
import com.example.coppergolemsmartsorter.SorterConfig;
import com.example.coppergolemsmartsorter.SorterModeManager;
import com.example.coppergolemsmartsorter.StructuredPickupCore;
import com.github.smallinger.copperagebackport.entity.ai.behavior.TransportItemsBetweenContainers.TransportItemTarget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Joins the sorter to the golem's transport behaviour: routing, exact pickup, the configured
 * search area and the logical container key of a double chest.
 */
@Mixin(targets = "com.github.smallinger.copperagebackport.entity.ai.behavior.TransportItemsBetweenContainers",
       remap = false)
public abstract class TransportRoutingMixin {

    /**
     * Shadow bodies never run: Mixin binds these declarations to the target's own methods, and the
     * AssertionError only marks that the written body must not be reached.
     */
    @Shadow
    private Optional<TransportItemTarget> getTransportTarget(ServerLevel level, PathfinderMob mob) {
        throw new AssertionError();
    }

    @Shadow
    private AABB getTargetSearchArea(PathfinderMob mob) {
        throw new AssertionError();
    }

    @Shadow
    private static Set<GlobalPos> getUnreachablePositions(PathfinderMob mob) {
        throw new AssertionError();
    }

    @Shadow
    private Stream<TransportItemTarget> getConnectedTargets(TransportItemTarget target, Level level) {
        throw new AssertionError();
    }

    /**
     * In the sorter modes the router picks the target from the block entities of the loaded
     * chunks around the golem; when it finds nothing, the host's own search runs once as the
     * idle fallback.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Inject(method = "getTransportTarget", at = @At("HEAD"), cancellable = true, remap = false)
    private void coppergolemsmartsorter$route(ServerLevel level, PathfinderMob mob,
            CallbackInfoReturnable<Optional<TransportItemTarget>> cir) {
        // Mode 0 leaves the host method to run unchanged, and so does the nested call made below
        // while NormalIdleFallback is active.
        if (SorterModeManager.getMode(mob) == 0 || NormalIdleFallback.isActive()) return;
        // The same configured range the horizontal-distance injection returns, so the chunk scan
        // matches the host's reach.
        int range = SorterConfig.horizontal(this, mob);
        BlockPos at = mob.m_20183_();
        List<BlockEntity> candidates = new ArrayList<>();
        // Shifting right by 4 floors to chunk coordinates, negatives included: at x 10 with range
        // 32, (10 - 32) >> 4 = -2 and (10 + 32) >> 4 = 2, so five chunk columns are scanned on
        // that axis.
        for (int cx = (at.m_123341_() - range) >> 4; cx <= (at.m_123341_() + range) >> 4; cx++) {
            for (int cz = (at.m_123343_() - range) >> 4; cz <= (at.m_123343_() + range) >> 4; cz++) {
                LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
                // Chunks the chunk source returns as null are skipped and add no candidates.
                if (chunk != null) candidates.addAll(chunk.m_62954_().values());
            }
        }
        // No positions are excluded here. The host's unreachable set and search area are passed
        // through, and that area already comes through the searchArea injection below.
        Optional<?> chosen = RebalanceRouter.choose(this, level, mob, mob.m_21205_(), candidates,
                Collections.emptySet(), getUnreachablePositions(mob), getTargetSearchArea(mob));
        if (chosen.isPresent()) {
            // Raw cast, since the router returns Optional<?> while the callback is typed for
            // TransportItemTarget.
            cir.setReturnValue((Optional) chosen);
            return;
        }
        // The nested getTransportTarget call re-enters this handler, and the isActive check at the
        // top lets it through to the host code. end runs in finally, so an exception in the host
        // does not leave the fallback flag set.
        NormalIdleFallback.begin();
        try {
            cir.setReturnValue(getTransportTarget(level, mob));
        } finally {
            NormalIdleFallback.end();
        }
    }

    @Inject(method = "pickUpItems", at = @At("HEAD"), cancellable = true, remap = false)
    private void coppergolemsmartsorter$exactPickup(PathfinderMob mob, Container container, CallbackInfo ci) {
        // StructuredPickupCore receives the callback and decides itself whether to cancel the host
        // pickup.
        StructuredPickupCore.tryHandle(this, mob, container, ci);
    }

    @Inject(method = "getTargetSearchArea", at = @At("HEAD"), cancellable = true, remap = false)
    private void coppergolemsmartsorter$searchArea(PathfinderMob mob, CallbackInfoReturnable<AABB> cir) {
        Object area = SorterConfig.searchArea(this, mob);
        // A null area keeps the host's own search area.
        if (area != null) cir.setReturnValue((AABB) area);
    }

    @Inject(method = "getHorizontalSearchDistance", at = @At("HEAD"), cancellable = true, remap = false)
    private void coppergolemsmartsorter$horizontal(PathfinderMob mob, CallbackInfoReturnable<Integer> cir) {
        // Always overrides, with no null case, unlike the search area above.
        cir.setReturnValue(SorterConfig.horizontal(this, mob));
    }

    /** Both halves of a double chest answer with the smaller of their two keys. */
    @Unique
    private String coppergolemsmartsorter$canonicalKey(Object target) {
        // Takes the smallest "x,y,z" key, compared as strings, among the targets
        // getConnectedTargets yields for this one in its block entity's level; e.g. "3,64,0" beats
        // "4,64,0". With no connected targets it returns null, which LogicalContainerKey, as its
        // test shows, treats by keeping the caller's key.
        TransportItemTarget item = (TransportItemTarget) target;
        return getConnectedTargets(item, item.blockEntity().m_58904_())
                .map(SorterModeManager::targetKey)
                .min(Comparator.naturalOrder())
                .orElse(null);
    }
}

// Stand-in for the Copper Age Backport's transport behaviour (host, not the mod). Travel is
// instant: one tick picks a target, the next acts on it.
package com.github.smallinger.copperagebackport.entity.ai.behavior;

import com.github.smallinger.copperagebackport.config.CommonConfig;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class TransportItemsBetweenContainers {
    /**
     * Visited positions sit in this static map, weakly keyed by mob, where Minecraft's own
     * behaviour keeps them as a memory in the mob's brain.
     */
    private static final Map<PathfinderMob, Set<GlobalPos>> VISITED = new WeakHashMap<>();
    private static final int COOLDOWN_TICKS = 10;

    private final Predicate<BlockState> sourceBlockType;
    private final Predicate<BlockState> destinationBlockType;
    private final int horizontalSearchDistance;
    private final int verticalSearchDistance;
    private TransportItemTarget target;
    private int cooldown;

    public TransportItemsBetweenContainers(Predicate<BlockState> sourceBlockType, Predicate<BlockState> destinationBlockType,
                                           int horizontalSearchDistance, int verticalSearchDistance) {
        this.sourceBlockType = sourceBlockType;
        this.destinationBlockType = destinationBlockType;
        this.horizontalSearchDistance = horizontalSearchDistance;
        this.verticalSearchDistance = verticalSearchDistance;
    }

    public record TransportItemTarget(BlockPos pos, Container container, BlockEntity blockEntity, BlockState state) {
        public static TransportItemTarget tryCreatePossibleTarget(BlockEntity blockEntity, Level level) {
            return blockEntity instanceof ChestBlockEntity chest
                    ? new TransportItemTarget(chest.m_58899_(), chest.getContainer(), chest, chest.m_58900_())
                    : null;
        }
    }

    public void tick(ServerLevel level, PathfinderMob mob) {
        if (cooldown > 0) {
            cooldown--;
            return;
        }
        if (hasValidTarget(level, mob)) {
            if (mob.m_21205_().m_41619_()) pickUpItems(mob, target.container());
            else putDownItem(mob, target.container());
            return;
        }
        stopTargetingCurrentTarget(mob);
        Optional<TransportItemTarget> found = getTransportTarget(level, mob);
        if (found.isEmpty()) {
            cooldown = COOLDOWN_TICKS;
            return;
        }
        Set<GlobalPos> visited = new HashSet<>(getVisitedPositions(mob));
        visited.add(new GlobalPos(found.get().pos()));
        if (visited.size() > 10) {
            clearMemoriesAfterMatchingTargetFound(mob);
            cooldown = COOLDOWN_TICKS;
            return;
        }
        VISITED.put(mob, visited);
        target = found.get();
    }

    private boolean hasValidTarget(Level level, PathfinderMob mob) {
        if (target == null) return false;
        BlockEntity blockEntity = level.m_7702_(target.pos());
        return blockEntity != null && isWantedBlock(mob, blockEntity.m_58900_());
    }

    /** The nearest wanted chest in the search area whose position, or its other half's, is not visited or unreachable. */
    private Optional<TransportItemTarget> getTransportTarget(ServerLevel level, PathfinderMob mob) {
        AABB area = getTargetSearchArea(mob);
        Set<GlobalPos> visited = getVisitedPositions(mob);
        Set<GlobalPos> unreachable = getUnreachablePositions(mob);
        BlockPos at = mob.m_20183_();
        return level.blockEntities().stream()
                .filter(be -> area.m_82393_(be.m_58899_().m_123341_(), be.m_58899_().m_123342_(), be.m_58899_().m_123343_()))
                .filter(be -> isWantedBlock(mob, be.m_58900_()))
                .map(be -> TransportItemTarget.tryCreatePossibleTarget(be, level))
                .filter(Objects::nonNull)
                .filter(t -> !isPositionAlreadyVisited(visited, unreachable, t, level))
                .min(Comparator.comparingInt(t -> distanceSquared(t.pos(), at)));
    }

    private static int distanceSquared(BlockPos a, BlockPos b) {
        int dx = a.m_123341_() - b.m_123341_(), dy = a.m_123342_() - b.m_123342_(), dz = a.m_123343_() - b.m_123343_();
        return dx * dx + dy * dy + dz * dz;
    }

    private AABB getTargetSearchArea(PathfinderMob mob) {
        int horizontal = getHorizontalSearchDistance(mob);
        int vertical = mob.m_20159_() ? 1 : verticalSearchDistance;
        return new AABB(mob.m_20183_()).m_82377_(horizontal, vertical, horizontal);
    }

    private int getHorizontalSearchDistance(PathfinderMob mob) {
        return mob.m_20159_() ? 1 : horizontalSearchDistance;
    }

    private static Set<GlobalPos> getVisitedPositions(PathfinderMob mob) {
        return VISITED.getOrDefault(mob, Set.of());
    }

    /** Travel is instant here, so no position ever turns out unreachable. */
    private static Set<GlobalPos> getUnreachablePositions(PathfinderMob mob) {
        return Set.of();
    }

    private boolean isPositionAlreadyVisited(Set<GlobalPos> visited, Set<GlobalPos> unreachable, TransportItemTarget target, Level level) {
        return getConnectedTargets(target, level)
                .map(t -> new GlobalPos(t.pos()))
                .anyMatch(pos -> visited.contains(pos) || unreachable.contains(pos));
    }

    /** The target and, for a double chest, its other half. */
    private Stream<TransportItemTarget> getConnectedTargets(TransportItemTarget target, Level level) {
        BlockPos other = target.blockEntity() instanceof ChestBlockEntity chest ? chest.getOtherHalf() : null;
        TransportItemTarget half = other == null ? null : TransportItemTarget.tryCreatePossibleTarget(level.m_7702_(other), level);
        return half == null ? Stream.of(target) : Stream.of(target, half);
    }

    private boolean isWantedBlock(PathfinderMob mob, BlockState state) {
        return (mob.m_21205_().m_41619_() ? sourceBlockType : destinationBlockType).test(state);
    }

    /** The first non-empty slot, up to the transport stack size, into the main hand. */
    private void pickUpItems(PathfinderMob mob, Container container) {
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            if (container.m_8020_(slot).m_41619_()) continue;
            mob.m_8061_(EquipmentSlot.MAINHAND, container.m_7407_(slot, CommonConfig.golemTransportStackSize()));
            container.m_6596_();
            clearMemoriesAfterMatchingTargetFound(mob);
            return;
        }
        stopTargetingCurrentTarget(mob);
    }

    /** Into empty or same-item slots; what does not fit stays in hand. */
    private void putDownItem(PathfinderMob mob, Container container) {
        ItemStack held = mob.m_21205_();
        int before = held.m_41613_();
        for (int slot = 0; slot < container.m_6643_() && !held.m_41619_(); slot++) {
            ItemStack current = container.m_8020_(slot);
            if (!container.m_7013_(slot, held)) continue;
            int room = current.m_41619_() ? held.m_41741_()
                    : ItemStack.m_150942_(current, held) ? current.m_41741_() - current.m_41613_() : 0;
            int move = Math.min(room, held.m_41613_());
            if (move <= 0) continue;
            if (current.m_41619_()) container.m_6836_(slot, held.split(move));
            else {
                current.grow(move);
                held.shrink(move);
            }
        }
        if (held.m_41613_() == before) {
            stopTargetingCurrentTarget(mob);
            return;
        }
        container.m_6596_();
        if (held.m_41619_()) mob.m_8061_(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        clearMemoriesAfterMatchingTargetFound(mob);
    }

    protected void stopTargetingCurrentTarget(PathfinderMob mob) {
        target = null;
    }

    protected void clearMemoriesAfterMatchingTargetFound(PathfinderMob mob) {
        stopTargetingCurrentTarget(mob);
        VISITED.remove(mob);
    }
}

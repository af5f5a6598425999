// Stand-in for Minecraft's Level (host, not the mod): its block entities and entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;

public class Level {
    private final boolean clientSide;
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    public Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    /** isClientSide */
    public boolean m_5776_() { return clientSide; }

    /** getBlockEntity */
    public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos); }

    /**
     * Keeps the block entity in one map on the level, while Minecraft's Level places it in its
     * chunk.
     */
    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blockEntities.put(blockEntity.m_58899_(), blockEntity);
    }

    public Collection<BlockEntity> blockEntities() { return blockEntities.values(); }

    public List<Entity> entities() { return entities; }
}

// Stand-in for Minecraft's ServerChunkCache (host, not the mod): every chunk is loaded.
package net.minecraft.server.level;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;

    ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** getChunkNow: the block entities of the 16 x 16 column (cx, cz). */
    public LevelChunk m_7131_(int cx, int cz) {
        Map<BlockPos, BlockEntity> inChunk = new LinkedHashMap<>();
        for (BlockEntity be : level.blockEntities()) {
            BlockPos pos = be.m_58899_();
            if (pos.m_123341_() >> 4 == cx && pos.m_123343_() >> 4 == cz) inChunk.put(pos, be);
        }
        return new LevelChunk(inChunk);
    }
}

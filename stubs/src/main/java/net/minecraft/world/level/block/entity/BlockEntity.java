// Stand-in for Minecraft's BlockEntity (host, not the mod).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private final BlockPos pos;
    private final BlockState state;
    private Level level;

    /**
     * Takes no BlockEntityType, unlike Minecraft's BlockEntity constructor.
     */
    public BlockEntity(BlockPos pos, BlockState state) {
        this.pos = pos;
        this.state = state;
    }

    public void setLevel(Level level) { this.level = level; }

    /** getBlockPos */
    public BlockPos m_58899_() { return pos; }

    /** getBlockState */
    public BlockState m_58900_() { return state; }

    /** getLevel */
    public Level m_58904_() { return level; }
}

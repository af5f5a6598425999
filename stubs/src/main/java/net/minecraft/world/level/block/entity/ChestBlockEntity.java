// Stand-in for Minecraft's ChestBlockEntity (host, not the mod): the two halves of a double chest
// share one container and know each other's position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends BlockEntity {
    private final Container container;
    private final BlockPos otherHalf;

    public ChestBlockEntity(BlockPos pos, BlockState state, Container container, BlockPos otherHalf) {
        super(pos, state);
        this.container = container;
        this.otherHalf = otherHalf;
    }

    public Container getContainer() { return container; }

    /** The other half of a double chest, or null. */
    public BlockPos getOtherHalf() { return otherHalf; }
}

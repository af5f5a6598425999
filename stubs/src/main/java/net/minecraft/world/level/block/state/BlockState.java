// Stand-in for Minecraft's BlockState (host, not the mod): which block stands there.
package net.minecraft.world.level.block.state;

public class BlockState {
    private final String block;

    public BlockState(String block) {
        this.block = block;
    }

    public boolean is(String block) { return this.block.equals(block); }

    @Override public String toString() { return block; }
}

// Stand-in for Minecraft's GlobalPos (host, not the mod); there is one dimension here.
package net.minecraft.core;

public class GlobalPos {
    private final BlockPos pos;

    public GlobalPos(BlockPos pos) {
        this.pos = pos;
    }

    /** pos */
    public BlockPos m_122646_() { return pos; }

    @Override public boolean equals(Object o) {
        return o instanceof GlobalPos g && g.pos.equals(pos);
    }

    @Override public int hashCode() {
        return pos.hashCode();
    }
}

// Stand-in for Minecraft's Entity (host, not the mod): a position in a level, maybe riding another.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class Entity {
    private final Level level;
    private BlockPos pos = new BlockPos(0, 0, 0);
    private Entity vehicle;

    public Entity(Level level) {
        this.level = level;
    }

    public void setPos(BlockPos pos) { this.pos = pos; }

    public void startRiding(Entity vehicle) { this.vehicle = vehicle; }

    /** blockPosition */
    public BlockPos m_20183_() { return pos; }

    /** isPassenger */
    public boolean m_20159_() { return vehicle != null; }

    /** level */
    public Level m_9236_() { return level; }

    /** push: moves this entity one block away from the other. */
    public void m_7334_(Entity other) {
        int dx = Integer.signum(pos.m_123341_() - other.pos.m_123341_());
        int dz = Integer.signum(pos.m_123343_() - other.pos.m_123343_());
        if (dx == 0 && dz == 0) dx = 1;
        pos = new BlockPos(pos.m_123341_() + dx, pos.m_123342_(), pos.m_123343_() + dz);
    }

    /** One server tick. */
    public void tick() {
    }
}

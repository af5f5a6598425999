// Stand-in for Minecraft's ServerLevel (host, not the mod).
package net.minecraft.server.level;

import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    public ServerLevel() {
        super(false);
    }

    /** getChunkSource */
    public ServerChunkCache m_7726_() {
        return new ServerChunkCache(this);
    }
}

// Stand-in for the Copper Age Backport's copper golem (host, not the mod): it saves its own
// field and its brain runs one transport behaviour, copper chests to plain chests.
package com.github.smallinger.copperagebackport.entity;

import com.github.smallinger.copperagebackport.entity.ai.behavior.TransportItemsBetweenContainers;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class CopperGolemEntity extends PathfinderMob {
    private final TransportItemsBetweenContainers transport = new TransportItemsBetweenContainers(
            state -> state.is("copper_chest"), state -> state.is("chest"), 32, 8);
    private int weatherState;

    public CopperGolemEntity(Level level) {
        super(level);
    }

    public TransportItemsBetweenContainers transport() { return transport; }

    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("weather_state", weatherState);
    }

    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        weatherState = tag.m_128451_("weather_state");
    }

    @Override public void tick() {
        super.tick();
        transport.tick((ServerLevel) m_9236_(), this);
    }
}

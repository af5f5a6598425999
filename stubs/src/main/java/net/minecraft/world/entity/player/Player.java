// Stand-in for Minecraft's Player (host, not the mod): sneaking, and the messages it was shown.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private boolean sneaking;
    private final List<String> messages = new ArrayList<>();

    public Player(Level level) {
        super(level);
    }

    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }

    public List<String> messages() { return messages; }

    /** isShiftKeyDown */
    public boolean m_6144_() { return sneaking; }

    /** displayClientMessage */
    public void m_5661_(Component message, boolean actionBar) {
        messages.add(message.getString());
    }
}

// Stand-in for Forge's PlayerInteractEvent (host, not the mod): cancellable, with a result.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class PlayerInteractEvent {
    private final Player player;
    private final InteractionHand hand;
    private boolean canceled;
    private InteractionResult cancellationResult = InteractionResult.PASS;

    protected PlayerInteractEvent(Player player, InteractionHand hand) {
        this.player = player;
        this.hand = hand;
    }

    public Player getEntity() { return player; }

    public InteractionHand getHand() { return hand; }

    /** The stack in the interacting hand; the stand-in player holds nothing in its off hand. */
    public ItemStack getItemStack() { return hand == InteractionHand.MAIN_HAND ? player.m_21205_() : ItemStack.EMPTY; }

    public Level getLevel() { return player.m_9236_(); }

    public boolean isCanceled() { return canceled; }

    /**
     * Has no cancelable check here, while Forge's Event.setCanceled throws for events not marked
     * cancelable.
     */
    public void setCanceled(boolean canceled) { this.canceled = canceled; }

    public InteractionResult getCancellationResult() { return cancellationResult; }

    public void setCancellationResult(InteractionResult result) { this.cancellationResult = result; }

    public static class EntityInteract extends PlayerInteractEvent {
        private final Entity target;

        public EntityInteract(Player player, InteractionHand hand, Entity target) {
            super(player, hand);
            this.target = target;
        }

        public Entity getTarget() { return target; }
    }
}

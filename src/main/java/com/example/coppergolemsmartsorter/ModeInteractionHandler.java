/*
 * Subscribes on the Forge event bus to players interacting with entities and passes each such
 * event to SorterModeManager.handleForgeInteract.
 */
package com.example.coppergolemsmartsorter;

import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "coppergolemsmartsorter", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ModeInteractionHandler {
    private ModeInteractionHandler() {
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        SorterModeManager.handleForgeInteract(event);
    }
}

// Stand-in for Minecraft's InteractionResult (host, not the mod).
package net.minecraft.world;

public enum InteractionResult { SUCCESS, PASS }

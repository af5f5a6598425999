// Stand-in for Minecraft's EquipmentSlot (host, not the mod).
package net.minecraft.world.entity;

public enum EquipmentSlot { MAINHAND }

/*
 * Registers the mod under its id and runs the sorter configuration setup when the mod class is
 * constructed.
 */
package com.example.coppergolemsmartsorter;

import net.minecraftforge.fml.common.Mod;

@Mod(CopperGolemSmartSorter.MOD_ID)
public final class CopperGolemSmartSorter {
    public static final String MOD_ID = "coppergolemsmartsorter";

    public CopperGolemSmartSorter() {
        SorterConfig.init();
    }
}

/*
 * Checks that a golem's sorter mode is written by m_7380_ and read back by m_7378_, and that an
 * out-of-range stored value leaves the loading golem's mode unchanged.
 */
package com.example.coppergolemsmartsorter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.github.smallinger.copperagebackport.entity.CopperGolemEntity;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

class ModePersistenceTest {
    @Test
    void theModeSurvivesSaveAndLoadIntoANewGolem() {
        TestWorld world = new TestWorld();
        for (int mode = 0; mode <= 3; mode++) {
            CompoundTag tag = new CompoundTag();
            world.golem(0, mode).m_7380_(tag);
            // The loading golem starts in a different mode from the saved one, 2 when 0 was saved
            // and 0 otherwise, so a pass shows that the tag set the mode.
            CopperGolemEntity loaded = world.golem(1, mode == 0 ? 2 : 0);
            loaded.m_7378_(tag);
            assertEquals(mode, SorterModeManager.getMode(loaded));
        }
    }

    @Test
    void onlyStoredValuesOneToFourRestoreAMode() {
        TestWorld world = new TestWorld();
        for (int stored : new int[] {0, 5, -1}) {
            CompoundTag tag = new CompoundTag();
            // 0, 5 and -1 are written straight under the mode key, and each leaves the golem in
            // its starting mode 2.
            tag.m_128405_("CopperGolemSmartSorterModeV94", stored);
            CopperGolemEntity golem = world.golem(0, 2);
            golem.m_7378_(tag);
            assertEquals(2, SorterModeManager.getMode(golem), "stored " + stored);
        }
    }
}

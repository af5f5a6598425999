/*
 * Checks that SorterConfig registers the two search ranges and clamps what it reads. It also
 * checks that the golem's search box and horizontal distance follow the configured values and
 * shrink to one block while the golem rides.
 */
package com.example.coppergolemsmartsorter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.smallinger.copperagebackport.entity.CopperGolemEntity;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.ModLoadingContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SorterConfigTest {
    private static void set(String name, Object value) {
        // setConfigValue returns false for unregistered names, as the last check in the first test
        // shows, so each write also asserts that the name exists.
        assertTrue(ModLoadingContext.get().setConfigValue(name, value), name + " is registered");
    }

    /**
     * Puts back the defaults 32 and 8 so that later tests start from them.
     */
    @AfterEach
    void restoreDefaults() {
        set("horizontalSearchRange", 32);
        set("verticalSearchRange", 8);
    }

    @Test
    void initRegistersBothRangesWithClampedReads() {
        SorterConfig.init();
        assertEquals(32, SorterConfig.horizontal());
        assertEquals(8, SorterConfig.vertical());
        set("horizontalSearchRange", 500);
        set("verticalSearchRange", 500);
        // Reads clamp to 1..256 horizontally and 1..128 vertically: 500 gives 256 and 128, while 0
        // and -3 both give 1.
        assertEquals(256, SorterConfig.horizontal());
        assertEquals(128, SorterConfig.vertical());
        set("horizontalSearchRange", 0);
        set("verticalSearchRange", -3);
        assertEquals(1, SorterConfig.horizontal());
        assertEquals(1, SorterConfig.vertical());
        set("horizontalSearchRange", "wide");
        // A non-numeric value reads as the default 32.
        assertEquals(32, SorterConfig.horizontal());
        assertFalse(ModLoadingContext.get().setConfigValue("noSuchRange", 3));
    }

    @Test
    void theGolemSearchesTheConfiguredAreaAndOneBlockWhileRiding() throws Exception {
        set("horizontalSearchRange", 5);
        set("verticalSearchRange", 2);
        TestWorld world = new TestWorld();
        CopperGolemEntity golem = world.golem(10, 0);
        Object behaviour = golem.transport();
        AABB area = (AABB) TestWorld.call(behaviour, "getTargetSearchArea", golem);
        // The golem stands in block x 10, whose box ends at 11, so maxX - 11 is the added
        // horizontal range; the same holds upward from world.y + 1.
        assertEquals(5, area.maxX - 11, 1e-9);
        assertEquals(2, area.maxY - (world.y + 1), 1e-9);
        assertEquals(5, TestWorld.call(behaviour, "getHorizontalSearchDistance", golem));

        golem.startRiding(new PathfinderMob(world.level));
        area = (AABB) TestWorld.call(behaviour, "getTargetSearchArea", golem);
        // Riding a mob cuts both ranges and the search distance to 1 whatever the config holds.
        assertEquals(1, area.maxX - 11, 1e-9);
        assertEquals(1, area.maxY - (world.y + 1), 1e-9);
        assertEquals(1, TestWorld.call(behaviour, "getHorizontalSearchDistance", golem));
    }
}

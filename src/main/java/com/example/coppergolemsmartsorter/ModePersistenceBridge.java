/*
 * Saves and restores an entity's sorter mode in its NBT tag under one fixed key. The mode is
 * written as mode + 1, and load accepts only stored values 1 to 4, which map back to modes 0 to 3.
 * Any other value keeps the entity's current mode. SorterModeManager.setMode is reached through
 * cached reflection, and every error is swallowed.
 */
package com.example.coppergolemsmartsorter;

import java.lang.reflect.Method;

import net.minecraft.nbt.CompoundTag;

public final class ModePersistenceBridge {
    private static final String KEY = "CopperGolemSmartSorterModeV94";
    private static volatile Method SET_MODE;

    private ModePersistenceBridge() {
    }

    public static void save(Object entity, CompoundTag tag) {
        if (entity == null || tag == null) return;
        try {
            int mode = SorterModeManager.getMode(entity);
            tag.m_128405_(KEY, mode + 1);
            log("NBT-SAVE mode=" + mode + " entity=" + id(entity));
        } catch (Throwable t) {
            log("NBT-SAVE-ERROR " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    public static void load(Object entity, CompoundTag tag) {
        if (entity == null || tag == null) return;
        try {
            int stored = tag.m_128451_(KEY);
            // Example: stored 3 restores mode 2, while stored 0 or 5 leaves the mode unchanged and
            // is only logged.
            if (stored >= 1 && stored <= 4) {
                int mode = stored - 1;
                setMode(entity, mode);
                log("NBT-LOAD mode=" + mode + " entity=" + id(entity));
            } else {
                log("NBT-LOAD no-v94-key legacyMode=" + SorterModeManager.getMode(entity) + " entity=" + id(entity));
            }
        } catch (Throwable t) {
            log("NBT-LOAD-ERROR " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    private static void setMode(Object entity, int mode) throws Exception {
        Method method = SET_MODE;
        if (method == null) {
            // Looked up by its exact (Object, int) signature and made accessible, then cached for
            // later loads.
            method = SorterModeManager.class.getDeclaredMethod("setMode", Object.class, int.class);
            method.setAccessible(true);
            SET_MODE = method;
        }
        method.invoke(null, entity, mode);
    }

    private static String id(Object entity) {
        if (entity == null) return "null";
        // The identity hash in hex only tells entities apart in log text; it is not a persistent
        // entity id.
        return Integer.toHexString(System.identityHashCode(entity));
    }

    private static void log(String message) {
    }
}

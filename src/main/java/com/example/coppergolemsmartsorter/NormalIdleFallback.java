/*
 * Keeps two per-thread flags. begin marks a pass as active, setRebalanceMode marks rebalance mode,
 * and end clears both. begin and end must run as a pair on the same thread, or the flag stays set
 * for later work on that thread.
 */
package com.example.coppergolemsmartsorter;

public final class NormalIdleFallback {
    private static final ThreadLocal<Boolean> ACTIVE = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> REBALANCE_MODE = new ThreadLocal<>();

    private NormalIdleFallback() {
    }

    public static void setRebalanceMode(boolean active) {
        if (active) REBALANCE_MODE.set(Boolean.TRUE);
        else REBALANCE_MODE.remove();
    }

    public static void begin() {
        ACTIVE.set(Boolean.TRUE);
    }

    public static void end() {
        ACTIVE.remove();
        REBALANCE_MODE.remove();
    }

    public static boolean isActive() {
        return Boolean.TRUE.equals(ACTIVE.get());
    }
}

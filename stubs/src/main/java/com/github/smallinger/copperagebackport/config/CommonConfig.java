// Stand-in for the Copper Age Backport's CommonConfig (host, not the mod): its default.
package com.github.smallinger.copperagebackport.config;

public final class CommonConfig {
    private CommonConfig() {
    }

    public static int golemTransportStackSize() {
        return 16;
    }
}

// Stand-in for Forge's ModLoadingContext (host, not the mod): keeps the registered configs.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private final List<ForgeConfigSpec> configs = new ArrayList<>();

    public static ModLoadingContext get() { return INSTANCE; }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        configs.add(spec);
    }

    /** Sets a registered value by name, as Forge does when it reads the config file. */
    public boolean setConfigValue(String name, Object value) {
        for (ForgeConfigSpec spec : configs) if (spec.set(name, value)) return true;
        return false;
    }
}

// Stand-in for Forge's ModConfig (host, not the mod).
package net.minecraftforge.fml.config;

public class ModConfig {
    public enum Type { COMMON, CLIENT, SERVER }
}

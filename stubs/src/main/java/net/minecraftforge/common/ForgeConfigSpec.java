// Stand-in for Forge's ForgeConfigSpec (host, not the mod): named values that the config file sets.
package net.minecraftforge.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class ForgeConfigSpec {
    private final Map<String, ConfigValue<?>> values;

    private ForgeConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = values;
    }

    /** Sets a value by name, as reading the config file does; false when this spec has no such value. */
    public boolean set(String name, Object value) {
        ConfigValue<?> target = values.get(name);
        if (target == null) return false;
        target.value = value;
        return true;
    }

    public static class ConfigValue<T> {
        private Object value;

        ConfigValue(Object value) {
            this.value = value;
        }

        @SuppressWarnings("unchecked")
        public T get() { return (T) value; }
    }

    public static class Builder {
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();

        public Builder comment(String... comment) { return this; }

        public ConfigValue<Integer> defineInRange(String path, int defaultValue, int min, int max) {
            ConfigValue<Integer> value = new ConfigValue<>(defaultValue);
            values.put(path, value);
            return value;
        }

        public ForgeConfigSpec build() { return new ForgeConfigSpec(values); }
    }
}

// Stand-in for Forge's ForgeRegistries (host, not the mod): the item registry, id <-> item.
package net.minecraftforge.registries;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ForgeRegistries {
    public static final Registry<Item> ITEMS = new Registry<>();

    private ForgeRegistries() {
    }

    public static final class Registry<T> {
        private final Map<ResourceLocation, T> byId = new HashMap<>();
        private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

        /**
         * A repeated id replaces the item here and the old item keeps its key, while Forge throws
         * instead.
         */
        public void register(ResourceLocation id, T value) {
            byId.put(id, value);
            byValue.put(value, id);
        }

        public ResourceLocation getKey(T value) { return byValue.get(value); }

        public T getValue(ResourceLocation id) { return byId.get(id); }
    }
}

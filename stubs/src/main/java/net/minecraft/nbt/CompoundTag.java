// Stand-in for Minecraft's CompoundTag (host, not the mod): a named store of ints.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

public class CompoundTag {
    private final Map<String, Integer> ints = new HashMap<>();

    /** putInt */
    public void m_128405_(String key, int value) {
        ints.put(key, value);
    }

    /** getInt: 0 when the key is absent. */
    public int m_128451_(String key) {
        return ints.getOrDefault(key, 0);
    }

    @Override public boolean equals(Object o) {
        return o instanceof CompoundTag other && ints.equals(other.ints);
    }

    @Override public int hashCode() {
        return ints.hashCode();
    }

    @Override public String toString() {
        return ints.toString();
    }
}

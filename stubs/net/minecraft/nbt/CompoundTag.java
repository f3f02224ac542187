// Stand-in for Minecraft's CompoundTag.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.UUID;

public class CompoundTag extends HashMap<String, Object> {
    /**
     * Keeps the UUID object; Minecraft stores four ints.
     */
    public void putUUID(final String key, final UUID value) {
        this.put(key, value);
    }

    public boolean hasUUID(final String key) {
        return this.get(key) instanceof UUID;
    }

    public UUID getUUID(final String key) {
        return (UUID) this.get(key);
    }
}

// Stand-in for Minecraft's Registries.
package net.minecraft.core.registries;

public final class Registries {
    /**
     * Minecraft's is a ResourceKey.
     */
    public static final String CREATIVE_MODE_TAB = "creative_mode_tab";
    public static final String BLOCK_ENTITY_TYPE = "block_entity_type";
}

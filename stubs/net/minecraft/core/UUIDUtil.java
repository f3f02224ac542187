// Stand-in for Minecraft's UUIDUtil.
package net.minecraft.core;

public final class UUIDUtil {
    /**
     * A plain string here, not Minecraft's Codec.
     */
    public static final Object CODEC = "uuid";
}

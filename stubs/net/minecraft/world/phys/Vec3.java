// Stand-in for Minecraft's Vec3.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

import org.joml.Vector3d;

/**
 * This stub is a mutable JOML vector, while Minecraft's Vec3 is immutable.
 */
public class Vec3 extends Vector3d {
    public Vec3(final double x, final double y, final double z) {
        super(x, y, z);
    }

    public static Vec3 atCenterOf(final BlockPos pos) {
        return new Vec3(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
    }
}

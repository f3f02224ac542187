// Stand-in for Sable's Pose3d.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public record Pose3d(Vector3d position, Quaterniond orientation, Vector3d rotationPoint) {
    public Vec3 transformPosition(final Vec3 point) {
        final Vector3d world = this.orientation.transform(new Vector3d(point.x, point.y, point.z).sub(this.rotationPoint))
                .add(this.position);
        return new Vec3(world.x, world.y, world.z);
    }
}

// Stand-in for Sable's Sable class.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class Sable {
    public static final Sable HELPER = new Sable();

    public Vector3d projectOutOfSubLevel(final Level level, final Vector3d position, final Vector3d dest) {
        final LevelPlot plot = SubLevelContainer.getContainer(level)
                .getPlot(new ChunkPos(new BlockPos((int) Math.floor(position.x), 0, (int) Math.floor(position.z))));
        final Vec3 point = new Vec3(position.x, position.y, position.z);
        final Vec3 world = plot == null ? point : ((ServerSubLevel) plot.getSubLevel()).logicalPose().transformPosition(point);
        return dest.set(world.x, world.y, world.z);
    }
}

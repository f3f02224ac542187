// Stand-in for Sable's ServerSubLevel.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.primitives.AABBd;

public class ServerSubLevel extends SubLevel {
    private final UUID uniqueId = UUID.randomUUID();
    private final ServerLevel level;
    private final LevelPlot plot;
    private final Pose3d logicalPose;
    private boolean removed;

    public ServerSubLevel(final ServerLevel level, final ChunkPos plotOrigin, final Vector3d position) {
        this.level = level;
        this.plot = new LevelPlot(this, level, plotOrigin);
        final BlockPos center = this.plot.getCenterBlock();
        this.logicalPose = new Pose3d(position, new Quaterniond(), new Vector3d(center.getX(), center.getY(), center.getZ()));
    }

    public UUID getUniqueId() {
        return this.uniqueId;
    }

    public ServerLevel getLevel() {
        return this.level;
    }

    public LevelPlot getPlot() {
        return this.plot;
    }

    public Pose3d logicalPose() {
        return this.logicalPose;
    }

    public boolean isRemoved() {
        return this.removed;
    }

    public void setRemoved() {
        this.removed = true;
    }

    public AABBd boundingBox() {
        final AABBd box = new AABBd();
        for (final BlockPos pos : this.plot.getBlockPositions()) {
            final Vec3 center = this.logicalPose.transformPosition(Vec3.atCenterOf(pos));
            box.union(center.x - 0.5D, center.y - 0.5D, center.z - 0.5D).union(center.x + 0.5D, center.y + 0.5D, center.z + 0.5D);
        }
        return box.isValid() ? box : new AABBd(this.logicalPose.position(), this.logicalPose.position());
    }
}

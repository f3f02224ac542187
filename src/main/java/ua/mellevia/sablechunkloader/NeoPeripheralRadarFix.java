/*
 * Answers a radar scan for a computer peripheral by listing nearby Sable sub-levels, with
 * position, id and orientation for each. scan computes the radar's world position and a range
 * limit, then gets the candidate list from findTargets. findTargets either reuses a per-source
 * cache entry or walks every sub-level in the level, and caches the sorted result for a few ticks.
 * scan then turns each live target into a Lua table, placing it at its chunk-loader anchor when
 * one exists and at its bounding-box centre otherwise.
 */
package ua.mellevia.sablechunkloader;

import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.MethodResult;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import io.p2vman.neoperipheral.Config;
import io.p2vman.neoperipheral.IPrefSource;
import io.p2vman.neoperipheral.lua.Table;
import io.p2vman.neoperipheral.lua.TableArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class NeoPeripheralRadarFix {
    /**
     * Cache lifetime in game ticks: a result stored at tick 100 is reused up to tick 109 and
     * rebuilt from tick 110.
     */
    private static final int TARGET_QUERY_CACHE_TICKS = 10;
    /**
     * Squared distance, so a cached list stays valid while the radar has moved at most 8 blocks.
     */
    private static final double TARGET_QUERY_REUSE_DISTANCE_SQUARED = 64.0D;
    /**
     * Weak keys let a cache entry go away once its source is no longer referenced, and the
     * synchronized wrapper guards each map call on its own.
     */
    private static final Map<IPrefSource, RadarTargetCache> TARGET_CACHE = Collections
            .synchronizedMap(new WeakHashMap<>());

    private NeoPeripheralRadarFix() {}

    public static MethodResult scan(final IPrefSource source, final boolean administrator,
            final IArguments arguments) throws LuaException {
        // Administrators get the raw argument with no bounds. Other callers are clamped to between
        // 16 and the configured limit, with 16 winning if the config is lower: with a limit of
        // 256, an argument of 5 gives 16 and 1000 gives 256.
        final int limit = administrator ? arguments.optInt(0, 16)
                : Math.max(16, Math.min(Config._RADAR_RANGE_LIMIT, arguments.optInt(0, Config._RADAR_DEFAULT_RANGE)));
        final boolean absolute = arguments.optBoolean(1, false);
        // The block centre is passed through Sable's projection, so a radar mounted on a sub-level
        // measures from its world position.
        final Vector3d radarPosition = Sable.HELPER.projectOutOfSubLevel(source.getLevel(), new Vector3d(
                source.getPos().getCenter().x, source.getPos().getCenter().y, source.getPos().getCenter().z),
                new Vector3d());
        final List<ServerSubLevel> targets = findTargets(source, limit, radarPosition);

        final TableArray result = new TableArray();
        // Lua arrays start at 1.
        int index = 1;
        for (final ServerSubLevel subLevel : targets) {
            // A cached list can be up to 10 ticks old, so sub-levels removed since then are
            // skipped here.
            if (subLevel.isRemoved())
                continue;
            final BlockPos anchor = AutonomousChunkLoaderBlockEntity.findRadarAnchorPosition(subLevel);
            final Vector3d position = actualAnchorPosition(subLevel, anchor);
            final UUID id = subLevel.getUniqueId();
            final Quaterniond quaternion = subLevel.logicalPose().orientation();

            final Table table = new Table();
            table.put("id", id.toString());
            table.put("id1", id.getLeastSignificantBits());
            table.put("id2", id.getMostSignificantBits());

            if (absolute) {
                table.put("x", position.x);
                table.put("y", position.y);
                table.put("z", position.z);
            } else {
                // Relative values are radar minus target, so a target 10 blocks east of the radar
                // reports x = -10.
                table.put("x", radarPosition.x - position.x);
                table.put("y", radarPosition.y - position.y);
                table.put("z", radarPosition.z - position.z);
            }

            table.put("q_x", quaternion.x);
            table.put("q_y", quaternion.y);
            table.put("q_z", quaternion.z);
            table.put("q_w", quaternion.w);
            table.put("anchor", anchor != null ? "chunk_loader" : "bounds_center");
            result.put(index++, table);
        }
        return MethodResult.of(result);
    }

    private static List<ServerSubLevel> findTargets(final IPrefSource source, final int limit,
            final Vector3d radarPosition) {
        final long now = source.getLevel().getGameTime();
        final RadarTargetCache cached = TARGET_CACHE.get(source);
        // Every condition must hold for reuse: same level object, same limit, not expired, and the
        // radar still within 8 blocks of where the list was built.
        if (cached != null && cached.level == source.getLevel() && cached.limit == limit && now < cached.expiresAt
                && cached.distanceSquared(radarPosition) <= TARGET_QUERY_REUSE_DISTANCE_SQUARED)
            return cached.targets;

        final List<ServerSubLevel> targets = new ArrayList<>();
        final SubLevelContainer container = SubLevelContainer.getContainer(source.getLevel());
        if (container != null) {
            // The limit is widened to double before squaring, since an unclamped administrator
            // limit of 50000 would overflow an int square.
            final double limitSquared = limit * (double) limit;
            for (final SubLevel subLevel : container.getAllSubLevels()) {
                if (!(subLevel instanceof ServerSubLevel serverSubLevel) || serverSubLevel.isRemoved())
                    continue;
                // The range test always uses the bounding-box centre, even for targets that scan
                // later reports at their anchor.
                final Vector3d center = serverSubLevel.boundingBox().center(new Vector3d());
                final double dx = center.x - radarPosition.x;
                final double dy = center.y - radarPosition.y;
                final double dz = center.z - radarPosition.z;
                if (dx * dx + dy * dy + dz * dz > limitSquared)
                    continue;
                targets.add(serverSubLevel);
            }
        }

        // Sorting by the UUID string gives a stable order between calls.
        targets.sort(Comparator.comparing(subLevel -> subLevel.getUniqueId().toString()));
        // An unmodifiable copy is cached, so later callers share one list that none of them can
        // change.
        final List<ServerSubLevel> immutableTargets = List.copyOf(targets);
        TARGET_CACHE.put(source,
                new RadarTargetCache(source.getLevel(), limit, now + TARGET_QUERY_CACHE_TICKS, radarPosition.x,
                        radarPosition.y, radarPosition.z, immutableTargets));
        return immutableTargets;
    }

    private static Vector3d actualAnchorPosition(final ServerSubLevel subLevel, final BlockPos anchor) {
        if (anchor != null) {
            // The centre of the anchor block is transformed by the sub-level's logical pose into
            // world coordinates.
            final Vec3 logical = subLevel.logicalPose().transformPosition(Vec3.atCenterOf(anchor));
            return new Vector3d(logical.x, logical.y, logical.z);
        }
        return subLevel.boundingBox().center(new Vector3d());
    }

    /**
     * The level is compared by identity in findTargets, and x, y and z record the radar position
     * used for the reuse-distance check.
     */
    private record RadarTargetCache(Object level, int limit, long expiresAt, double x, double y, double z,
            List<ServerSubLevel> targets) {
        private double distanceSquared(final Vector3d radarPosition) {
            final double dx = radarPosition.x - x;
            final double dy = radarPosition.y - y;
            final double dz = radarPosition.z - z;
            return dx * dx + dy * dy + dz * dz;
        }
    }
}

/*
 * Keeps a moving Sable sub-level and a square of normal-world chunks around a loader block
 * force-loaded. Each game tick, `sable$tick` first secures an owner id no other live loader holds,
 * then attaches a force-load ticket for the whole sub-level under that id. At a configured
 * interval it converts the block's world position into a center chunk and turns the change into
 * queued ticket additions and removals, which it drains under per-tick budgets. Static registries
 * shared by all loaders track owner ids, one radar anchor per sub-level and observed containers;
 * `clearRuntimeClaims` empties them. Removing the sub-level, or calling `deactivatePermanently`,
 * releases every ticket the loader holds.
 */
package ua.mellevia.sablechunkloader;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public final class AutonomousChunkLoaderBlockEntity extends BlockEntity implements BlockEntitySubLevelActor {
    private static final String OWNER_UUID_TAG = "LoaderOwner";

    /**
     * Maps each owner id to the loader instance that holds it, so that two live loaders carrying
     * the same saved id do not share ticket keys.
     */
    private static final Map<UUID, AutonomousChunkLoaderBlockEntity> RUNTIME_OWNER_CLAIMS = new HashMap<>();
    /**
     * Caches the chosen radar anchor per sub-level id; entries are revalidated on every lookup, so
     * stale ones are dropped lazily.
     */
    private static final Map<UUID, AutonomousChunkLoaderBlockEntity> RUNTIME_RADAR_ANCHORS = new HashMap<>();
    /**
     * Sub-level ids whose plot scan found no valid loader, so repeated lookups return null without
     * rescanning until `registerRadarAnchor` clears the mark.
     */
    private static final Set<UUID> RUNTIME_RADAR_ANCHOR_MISSES = new HashSet<>();
    /**
     * Identity-based set, so the removal observer is added once per container object even if
     * containers compare equal.
     */
    private static final Set<ServerSubLevelContainer> OBSERVED_CONTAINERS =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private static final SubLevelObserver REMOVAL_OBSERVER = new SubLevelObserver() {
        @Override
        public void onSubLevelRemoved(final SubLevel subLevel, final SubLevelRemovalReason reason) {
            // Only the REMOVED reason deactivates loaders; any other removal reason leaves their
            // state and tickets untouched.
            if (reason != SubLevelRemovalReason.REMOVED || !(subLevel instanceof final ServerSubLevel serverSubLevel)) {
                return;
            }
            for (final BlockEntitySubLevelActor actor : serverSubLevel.getPlot().getBlockEntityActors()) {
                if (actor instanceof final AutonomousChunkLoaderBlockEntity loader) {
                    loader.deactivatePermanently();
                }
            }
        }
    };

    /**
     * Key for both the sub-level ticket and the world chunk tickets; the random default is
     * replaced by the saved value in `loadAdditional`.
     */
    private UUID ownerId = UUID.randomUUID();
    /**
     * Chunks that currently hold a ticket from this loader, as packed `ChunkPos` longs.
     */
    private final LongSet forcedWorldChunks = new LongOpenHashSet();
    /**
     * Target square from the latest scheduling; queued entries are rechecked against this set and
     * `forcedWorldChunks` when dequeued, so stale entries are skipped.
     */
    private final LongSet desiredWorldChunks = new LongOpenHashSet();
    private final Deque<Long> pendingTicketAdds = new ArrayDeque<>();
    private final Deque<Long> pendingTicketRemoves = new ArrayDeque<>();
    private UUID ticketedSubLevelId;
    private ServerSubLevel ticketedSubLevel;
    private ServerLevel ticketServerLevel;
    /**
     * `MIN_VALUE` marks "never computed", which makes the first position check always schedule
     * tickets.
     */
    private int lastCenterChunkX = Integer.MIN_VALUE;
    private int lastCenterChunkZ = Integer.MIN_VALUE;
    private int lastRadius = Integer.MIN_VALUE;
    /**
     * Guards against running more than once in the same game tick.
     */
    private long lastProcessedGameTick = Long.MIN_VALUE;
    private long nextPositionCheckTick = Long.MIN_VALUE;
    private boolean runtimeOwnerClaimed;
    private boolean permanentlyDeactivated;

    public AutonomousChunkLoaderBlockEntity(final BlockPos pos, final BlockState state) {
        super(SableAutonomousChunkLoader.CHUNK_LOADER_BLOCK_ENTITY.get(), pos, state);
    }

    @Override
    public void sable$tick(@NotNull final ServerSubLevel subLevel) {
        if (this.permanentlyDeactivated) {
            return;
        }

        final ServerLevel serverLevel = subLevel.getLevel();
        // Stored before the early returns so that `deactivatePermanently` can release tickets
        // later without a level argument.
        this.ticketServerLevel = serverLevel;
        final long gameTick = serverLevel.getGameTime();
        // Repeated calls within one game tick do no work.
        if (gameTick == this.lastProcessedGameTick) {
            return;
        }
        this.lastProcessedGameTick = gameTick;

        final ServerSubLevelContainer container = ServerSubLevelContainer.getContainer(serverLevel);
        if (container == null) {
            return;
        }
        ensureRemovalObserver(container);

        // Must run before attaching the ticket, because the ticket is keyed by `ownerId`, which
        // this call may replace.
        ensureUniqueOwner(container, subLevel);
        attachConstructionTicket(container, subLevel);
        // Checked after attaching, so that a removed sub-level still has its ticket released
        // through `deactivatePermanently`.
        if (subLevel.isRemoved()) {
            this.deactivatePermanently();
            return;
        }

        if (this.nextPositionCheckTick == Long.MIN_VALUE || gameTick >= this.nextPositionCheckTick) {
            // Transforms the block's center from plot coordinates into world coordinates through
            // the sub-level's current pose.
            final Vec3 worldCenter = subLevel.logicalPose().transformPosition(Vec3.atCenterOf(this.worldPosition));
            final int centerChunkX = selectTicketCenter(worldCenter.x, this.lastCenterChunkX);
            final int centerChunkZ = selectTicketCenter(worldCenter.z, this.lastCenterChunkZ);
            final int radius = ChunkLoaderConfig.SURROUNDING_CHUNK_RADIUS.get();

            // Queues are rebuilt only when the center or the configured radius changed; otherwise
            // the existing queues keep draining.
            if (centerChunkX != this.lastCenterChunkX
                    || centerChunkZ != this.lastCenterChunkZ
                    || radius != this.lastRadius) {
                scheduleWorldTickets(centerChunkX, centerChunkZ, radius);
            }
            this.nextPositionCheckTick = gameTick + ChunkLoaderConfig.POSITION_CHECK_INTERVAL_TICKS.get();
        }

        processWorldTicketQueue(serverLevel, ChunkLoaderConfig.CHUNK_TICKET_CHANGES_PER_TICK.get());
    }

    /**
     * Applies a 2-block hysteresis around the current chunk. For example, with current chunk 5
     * (blocks 80 to 96) the retained range is 78 to 98: a coordinate of 97.5 stays in chunk 5 even
     * though the actual chunk is 6, while 98.0 switches to 6. The arithmetic shift floors
     * negatives, so -0.5 gives chunk -1.
     */
    private static int selectTicketCenter(final double worldCoordinate, final int currentChunk) {
        final int actualChunk = Mth.floor(worldCoordinate) >> 4;
        if (currentChunk == Integer.MIN_VALUE || actualChunk == currentChunk) {
            return actualChunk;
        }

        final double retainedMin = currentChunk * 16.0 - 2.0;
        final double retainedMax = (currentChunk + 1) * 16.0 + 2.0;
        return worldCoordinate >= retainedMin && worldCoordinate < retainedMax ? currentChunk : actualChunk;
    }

    /**
     * Every 20 ticks, turns off the ACTIVE state of a loader block that no longer sits inside any
     * sub-level plot; flag 3 notifies neighbours and sends the change to clients.
     */
    public static void serverTick(
            final Level level,
            final BlockPos pos,
            final BlockState state,
            final AutonomousChunkLoaderBlockEntity loader
    ) {
        if (!(level instanceof final ServerLevel serverLevel) || !state.getValue(AutonomousChunkLoaderBlock.ACTIVE)) {
            return;
        }
        // `floorMod` keeps the result non-negative when `pos.asLong()` is negative, and adding the
        // position spreads loaders across different ticks.
        if (Math.floorMod(serverLevel.getGameTime() + pos.asLong(), 20L) != 0L) {
            return;
        }

        final ServerSubLevelContainer container = ServerSubLevelContainer.getContainer(serverLevel);
        if (container == null || container.getPlot(new ChunkPos(pos)) == null) {
            level.setBlock(pos, state.setValue(AutonomousChunkLoaderBlock.ACTIVE, false), 3);
        }
    }

    /**
     * Runs until a claim succeeds. If another live instance holds the id, the ticket this
     * sub-level has under the old id is removed, and fresh random ids are drawn until one is
     * unused. `setChanged` marks the block entity so the new id gets saved.
     */
    private void ensureUniqueOwner(final ServerSubLevelContainer container, final ServerSubLevel subLevel) {
        if (this.runtimeOwnerClaimed) {
            return;
        }

        final AutonomousChunkLoaderBlockEntity existing = RUNTIME_OWNER_CLAIMS.get(this.ownerId);
        if (existing == null || existing == this || existing.isRemoved()) {
            RUNTIME_OWNER_CLAIMS.put(this.ownerId, this);
            this.runtimeOwnerClaimed = true;
            return;
        }

        container.removeForceLoadTicket(subLevel, SableAutonomousChunkLoader.SABLE_LOADING_TICKET, this.ownerId);
        do {
            this.ownerId = UUID.randomUUID();
        } while (RUNTIME_OWNER_CLAIMS.containsKey(this.ownerId));

        RUNTIME_OWNER_CLAIMS.put(this.ownerId, this);
        this.runtimeOwnerClaimed = true;
        this.setChanged();
    }

    /**
     * Acts only when the sub-level id differs from the last ticketed one: it moves the ticket from
     * the previous sub-level object to this one and registers the loader as a radar anchor
     * candidate.
     */
    private void attachConstructionTicket(final ServerSubLevelContainer container, final ServerSubLevel subLevel) {
        final UUID currentId = subLevel.getUniqueId();
        if (currentId.equals(this.ticketedSubLevelId)) {
            return;
        }

        if (this.ticketedSubLevel != null) {
            container.removeForceLoadTicket(this.ticketedSubLevel, SableAutonomousChunkLoader.SABLE_LOADING_TICKET, this.ownerId);
        }
        container.addForceLoadTicket(subLevel, SableAutonomousChunkLoader.SABLE_LOADING_TICKET, this.ownerId);
        this.ticketedSubLevel = subLevel;
        this.ticketedSubLevelId = currentId;
        registerRadarAnchor(subLevel, this);
    }

    /**
     * Builds a square of (2r+1)² chunks. For example, radius 2 around (10, -3) covers x 8 to 12
     * and z -5 to -1, which is 25 chunks. The previous queues are discarded; only unforced wanted
     * chunks are queued for addition, and only forced unwanted chunks are queued for removal.
     */
    private void scheduleWorldTickets(final int centerX, final int centerZ, final int radius) {
        final LongSet wanted = new LongOpenHashSet((radius * 2 + 1) * (radius * 2 + 1));
        for (int x = centerX - radius; x <= centerX + radius; x++) {
            for (int z = centerZ - radius; z <= centerZ + radius; z++) {
                wanted.add(ChunkPos.asLong(x, z));
            }
        }

        this.desiredWorldChunks.clear();
        this.desiredWorldChunks.addAll(wanted);
        this.pendingTicketAdds.clear();
        this.pendingTicketRemoves.clear();

        for (final long packed : wanted) {
            if (!this.forcedWorldChunks.contains(packed)) {
                this.pendingTicketAdds.addLast(packed);
            }
        }
        for (final long packed : this.forcedWorldChunks) {
            if (!wanted.contains(packed)) {
                this.pendingTicketRemoves.addLast(packed);
            }
        }

        this.lastCenterChunkX = centerX;
        this.lastCenterChunkZ = centerZ;
        this.lastRadius = radius;
    }

    /**
     * Removals consume the budget first, then additions. The attempt count is fixed at the queue
     * size on entry, so entries re-appended as deferred are not revisited in the same tick. For
     * example, with budget 4, an unloaded-chunk limit of 1 and a queue of [A unloaded, B unloaded,
     * C loaded]: A is ticketed, B goes to the back, C is ticketed, and B waits for the next tick.
     */
    private void processWorldTicketQueue(final ServerLevel level, final int budget) {
        int remaining = budget;
        while (remaining > 0 && processOneTicketRemove(level)) {
            remaining--;
        }

        int unloadedRequests = 0;
        final int unloadedRequestLimit = ChunkLoaderConfig.UNLOADED_CHUNK_REQUESTS_PER_TICK.get();
        int attempts = this.pendingTicketAdds.size();
        while (remaining > 0 && attempts-- > 0 && !this.pendingTicketAdds.isEmpty()) {
            final long packed = this.pendingTicketAdds.removeFirst();
            // Stale entries are discarded without using budget.
            if (!this.desiredWorldChunks.contains(packed) || this.forcedWorldChunks.contains(packed)) {
                continue;
            }

            final int chunkX = ChunkPos.getX(packed);
            final int chunkZ = ChunkPos.getZ(packed);
            final boolean alreadyLoaded = level.hasChunk(chunkX, chunkZ);
            // Chunks that are not yet loaded count against a separate, smaller limit; over that
            // limit they are re-queued instead of dropped.
            if (!alreadyLoaded && unloadedRequests >= unloadedRequestLimit) {
                this.pendingTicketAdds.addLast(packed);
                continue;
            }

            SableAutonomousChunkLoader.setTransientWorldChunkTicket(level, this.ownerId, chunkX, chunkZ, true);
            this.forcedWorldChunks.add(packed);
            if (!alreadyLoaded) {
                unloadedRequests++;
            }
            remaining--;
        }
    }

    /**
     * Discards stale entries (wanted again, or not forced) until one real removal happens, then
     * returns true; returns false once the queue is empty.
     */
    private boolean processOneTicketRemove(final ServerLevel level) {
        while (!this.pendingTicketRemoves.isEmpty()) {
            final long packed = this.pendingTicketRemoves.removeFirst();
            if (this.desiredWorldChunks.contains(packed) || !this.forcedWorldChunks.contains(packed)) {
                continue;
            }
            SableAutonomousChunkLoader.setTransientWorldChunkTicket(
                    level,
                    this.ownerId,
                    ChunkPos.getX(packed),
                    ChunkPos.getZ(packed),
                    false
            );
            this.forcedWorldChunks.remove(packed);
            return true;
        }
        return false;
    }

    /**
     * Idempotent. Releases world chunk tickets, the sub-level ticket and registry entries, then
     * clears all local tracking state.
     */
    public void deactivatePermanently() {
        if (this.permanentlyDeactivated) {
            return;
        }
        this.permanentlyDeactivated = true;
        this.setChanged();
        // The two-argument remove leaves a claim held by another instance under the same id
        // untouched.
        RUNTIME_OWNER_CLAIMS.remove(this.ownerId, this);
        this.runtimeOwnerClaimed = false;
        // Must run before `ticketedSubLevelId` is cleared below, because the unregister uses that
        // id.
        unregisterRadarAnchor(this);

        ServerLevel serverLevel = this.ticketServerLevel;
        // Falls back to the block entity's own level when no tick has recorded one.
        if (serverLevel == null && this.level instanceof final ServerLevel currentServerLevel) {
            serverLevel = currentServerLevel;
        }
        if (serverLevel != null) {
            for (final long packed : this.forcedWorldChunks) {
                SableAutonomousChunkLoader.setTransientWorldChunkTicket(
                        serverLevel,
                        this.ownerId,
                        ChunkPos.getX(packed),
                        ChunkPos.getZ(packed),
                        false
                );
            }

            final ServerSubLevelContainer container = ServerSubLevelContainer.getContainer(serverLevel);
            ServerSubLevel subLevelToDetach = this.ticketedSubLevel;
            // If no ticket was ever recorded, locates the sub-level through the plot containing
            // this block so that its ticket under `ownerId` can still be removed.
            if (subLevelToDetach == null && container != null) {
                final LevelPlot plot = container.getPlot(new ChunkPos(this.worldPosition));
                if (plot != null && plot.getSubLevel() instanceof final ServerSubLevel serverSubLevel) {
                    subLevelToDetach = serverSubLevel;
                }
            }
            if (container != null && subLevelToDetach != null) {
                container.removeForceLoadTicket(subLevelToDetach, SableAutonomousChunkLoader.SABLE_LOADING_TICKET, this.ownerId);
            }
        }

        this.forcedWorldChunks.clear();
        this.desiredWorldChunks.clear();
        this.pendingTicketAdds.clear();
        this.pendingTicketRemoves.clear();
        this.ticketedSubLevel = null;
        this.ticketedSubLevelId = null;
        this.ticketServerLevel = null;
    }

    /**
     * Empties every static registry; because `OBSERVED_CONTAINERS` is cleared too, the next tick
     * re-adds the removal observer.
     */
    public static void clearRuntimeClaims() {
        RUNTIME_OWNER_CLAIMS.clear();
        RUNTIME_RADAR_ANCHORS.clear();
        RUNTIME_RADAR_ANCHOR_MISSES.clear();
        OBSERVED_CONTAINERS.clear();
    }

    private static void ensureRemovalObserver(final ServerSubLevelContainer container) {
        if (OBSERVED_CONTAINERS.add(container)) {
            container.addObserver(REMOVAL_OBSERVER);
        }
    }

    /**
     * Returns the position of the valid loader with the lowest (x, y, z) on the sub-level, or null
     * if there is none. A valid cached entry is used first, a recorded miss short-circuits, and
     * otherwise the plot's actors are scanned and the result (hit or miss) is cached.
     */
    public static BlockPos findRadarAnchorPosition(final ServerSubLevel subLevel) {
        final UUID id = subLevel.getUniqueId();
        final AutonomousChunkLoaderBlockEntity cached = RUNTIME_RADAR_ANCHORS.get(id);
        if (isValidRadarAnchor(cached, subLevel)) {
            return cached.getBlockPos();
        }

        RUNTIME_RADAR_ANCHORS.remove(id);
        if (RUNTIME_RADAR_ANCHOR_MISSES.contains(id)) {
            return null;
        }

        AutonomousChunkLoaderBlockEntity best = null;
        for (final BlockEntitySubLevelActor actor : subLevel.getPlot().getBlockEntityActors()) {
            if (actor instanceof final AutonomousChunkLoaderBlockEntity loader
                    && isValidRadarAnchor(loader, subLevel)
                    && (best == null || compareBlockPos(loader.getBlockPos(), best.getBlockPos()) < 0)) {
                best = loader;
            }
        }

        if (best == null) {
            RUNTIME_RADAR_ANCHOR_MISSES.add(id);
            return null;
        }
        RUNTIME_RADAR_ANCHORS.put(id, best);
        return best.getBlockPos();
    }

    /**
     * Clears any recorded miss, then makes this loader the anchor if the current one is invalid or
     * sorts after it.
     */
    private static void registerRadarAnchor(
            final ServerSubLevel subLevel,
            final AutonomousChunkLoaderBlockEntity loader
    ) {
        final UUID id = subLevel.getUniqueId();
        RUNTIME_RADAR_ANCHOR_MISSES.remove(id);
        final AutonomousChunkLoaderBlockEntity current = RUNTIME_RADAR_ANCHORS.get(id);
        if (!isValidRadarAnchor(current, subLevel)
                || compareBlockPos(loader.getBlockPos(), current.getBlockPos()) < 0) {
            RUNTIME_RADAR_ANCHORS.put(id, loader);
        }
    }

    private static void unregisterRadarAnchor(final AutonomousChunkLoaderBlockEntity loader) {
        if (loader.ticketedSubLevelId != null) {
            // The two-argument remove only drops the entry when this loader is the current anchor.
            RUNTIME_RADAR_ANCHORS.remove(loader.ticketedSubLevelId, loader);
            RUNTIME_RADAR_ANCHOR_MISSES.remove(loader.ticketedSubLevelId);
        }
    }

    /**
     * A valid anchor must be live, not deactivated, and ticketed to this exact sub-level object
     * (reference comparison, not id).
     */
    private static boolean isValidRadarAnchor(
            final AutonomousChunkLoaderBlockEntity loader,
            final ServerSubLevel subLevel
    ) {
        return loader != null
                && !loader.isRemoved()
                && !loader.permanentlyDeactivated
                && loader.ticketedSubLevel == subLevel;
    }

    /**
     * Lexicographic order by x, then y, then z; for example (1, 5, 0) sorts before (2, 0, 0).
     */
    private static int compareBlockPos(final BlockPos first, final BlockPos second) {
        final int x = Integer.compare(first.getX(), second.getX());
        if (x != 0) {
            return x;
        }
        final int y = Integer.compare(first.getY(), second.getY());
        if (y != 0) {
            return y;
        }
        return Integer.compare(first.getZ(), second.getZ());
    }

    /**
     * Restores the saved owner id when present and clears the deactivation flag, which
     * `saveAdditional` never writes, so a reloaded loader ticks again.
     */
    @Override
    protected void loadAdditional(@NotNull final CompoundTag tag, HolderLookup.@NotNull Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.hasUUID(OWNER_UUID_TAG)) {
            this.ownerId = tag.getUUID(OWNER_UUID_TAG);
        }
        this.permanentlyDeactivated = false;
    }

    /**
     * Persists only the owner id; tickets, queues and registry state are rebuilt at runtime.
     */
    @Override
    protected void saveAdditional(@NotNull final CompoundTag tag, HolderLookup.@NotNull Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putUUID(OWNER_UUID_TAG, this.ownerId);
    }

}

// Stand-in for Sable's ServerSubLevelContainer.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.joml.Vector3d;

public class ServerSubLevelContainer extends SubLevelContainer {
    private final ServerLevel level;
    private final Set<List<Object>> tickets = new HashSet<>();
    private final List<SubLevelObserver> observers = new ArrayList<>();
    private int plots;

    public ServerSubLevelContainer(final ServerLevel level) {
        super(level);
        this.level = level;
    }

    public ServerSubLevel allocateSubLevel(final Vector3d position) {
        final ServerSubLevel subLevel = new ServerSubLevel(this.level, new ChunkPos(20_000 + 16 * this.plots++, 20_000), position);
        this.subLevels.add(subLevel);
        return subLevel;
    }

    public void removeSubLevel(final ServerSubLevel subLevel, final SubLevelRemovalReason reason) {
        this.subLevels.remove(subLevel);
        subLevel.setRemoved();
        List.copyOf(this.observers).forEach(observer -> observer.onSubLevelRemoved(subLevel, reason));
    }

    public void addObserver(final SubLevelObserver observer) {
        this.observers.add(observer);
    }

    public <T> void addForceLoadTicket(final ServerSubLevel subLevel, final SubLevelLoadingTicketType<T> type, final T value) {
        this.tickets.add(List.of(subLevel, type, value));
    }

    public <T> void removeForceLoadTicket(final ServerSubLevel subLevel, final SubLevelLoadingTicketType<T> type, final T value) {
        this.tickets.remove(List.of(subLevel, type, value));
    }

    public Set<List<Object>> getForceLoadTickets() {
        return this.tickets;
    }

    public void tick() {
        for (final ServerSubLevel subLevel : List.copyOf(this.subLevels)) {
            for (final BlockEntitySubLevelActor actor : subLevel.getPlot().getBlockEntityActors()) {
                actor.sable$tick(subLevel);
            }
        }
    }
}

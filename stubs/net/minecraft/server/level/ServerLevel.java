// Stand-in for Minecraft's ServerLevel; it is its own chunk source: a ticket loads its chunk.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final Set<Ticket> tickets = new HashSet<>();
    private final Set<ChunkPos> loadedChunks = new HashSet<>();

    public ServerLevel getChunkSource() {
        return this;
    }

    public <T> void addRegionTicket(final TicketType<T> type, final ChunkPos pos, final int distance, final T value,
            final boolean forceTicks) {
        this.tickets.add(new Ticket(type, pos, distance, value));
        this.loadedChunks.add(pos);
    }

    public <T> void removeRegionTicket(final TicketType<T> type, final ChunkPos pos, final int distance, final T value,
            final boolean forceTicks) {
        // The chunk stays in loadedChunks, so hasChunk keeps reporting it, whereas Minecraft may
        // unload it.
        this.tickets.remove(new Ticket(type, pos, distance, value));
    }

    public Set<Ticket> getTickets() {
        return this.tickets;
    }

    public boolean hasChunk(final int x, final int z) {
        return this.loadedChunks.contains(new ChunkPos(x, z));
    }

    public record Ticket(TicketType<?> type, ChunkPos pos, int distance, Object value) {
    }
}

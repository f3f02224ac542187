// Stand-in for NeoForge's TicketController.
package net.neoforged.neoforge.common.world.chunk;

import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

public record TicketController(ResourceLocation id, BiConsumer<ServerLevel, TicketHelper> callback) {
    /**
     * Entity tickets only; NeoForge's helper also covers block tickets.
     */
    public interface TicketHelper {
        Map<UUID, ?> getEntityTickets();

        void removeAllTickets(UUID entity);
    }
}

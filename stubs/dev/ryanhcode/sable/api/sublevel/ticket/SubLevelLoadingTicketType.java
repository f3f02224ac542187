// Stand-in for Sable's SubLevelLoadingTicketType.
package dev.ryanhcode.sable.api.sublevel.ticket;

import net.minecraft.resources.ResourceLocation;

public record SubLevelLoadingTicketType<T>(ResourceLocation id, Object codec) {
    public static <T> SubLevelLoadingTicketType<T> create(final ResourceLocation id, final Object codec) {
        return new SubLevelLoadingTicketType<>(id, codec);
    }
}

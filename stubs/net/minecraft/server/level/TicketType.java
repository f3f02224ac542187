// Stand-in for Minecraft's TicketType.
package net.minecraft.server.level;

import java.util.Comparator;

public record TicketType<T>(String name, Comparator<T> comparator) {
    public static <T> TicketType<T> create(final String name, final Comparator<T> comparator) {
        return new TicketType<>(name, comparator);
    }
}

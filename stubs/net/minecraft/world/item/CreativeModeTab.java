// Stand-in for Minecraft's CreativeModeTab; it is its own builder.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public final class CreativeModeTab {
    private Component displayName;
    private BiConsumer<Object, Consumer<Item>> displayItems;

    public static CreativeModeTab builder() {
        return new CreativeModeTab();
    }

    public CreativeModeTab title(final Component displayName) {
        this.displayName = displayName;
        return this;
    }

    public CreativeModeTab icon(final Supplier<Item> icon) {
        // The icon is discarded here; Minecraft keeps it to draw the tab.
        return this;
    }

    public CreativeModeTab displayItems(final BiConsumer<Object, Consumer<Item>> displayItems) {
        this.displayItems = displayItems;
        return this;
    }

    public CreativeModeTab build() {
        return this;
    }

    public Component getDisplayName() {
        return this.displayName;
    }

    public List<Item> getDisplayItems() {
        final List<Item> items = new ArrayList<>();
        this.displayItems.accept(null, items::add);
        return items;
    }
}

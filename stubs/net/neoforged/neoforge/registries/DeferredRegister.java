// Stand-in for NeoForge's DeferredRegister: each entry is made when first asked for.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    final String namespace;

    DeferredRegister(final String namespace) {
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(final String registry, final String namespace) {
        // The registry name is ignored.
        return new DeferredRegister<>(namespace);
    }

    public static Blocks createBlocks(final String namespace) {
        return new Blocks(namespace);
    }

    public static Items createItems(final String namespace) {
        return new Items(namespace);
    }

    public <I extends T> DeferredHolder<T, I> register(final String name, final Supplier<? extends I> factory) {
        return new DeferredHolder<>(ResourceLocation.fromNamespaceAndPath(this.namespace, name), factory);
    }

    public void register(final IEventBus bus) {
    }

    public static final class Blocks extends DeferredRegister<Block> {
        Blocks(final String namespace) {
            super(namespace);
        }

        @Override
        public <B extends Block> DeferredBlock<B> register(final String name, final Supplier<? extends B> factory) {
            return new DeferredBlock<>(ResourceLocation.fromNamespaceAndPath(this.namespace, name), factory);
        }
    }

    public static final class Items extends DeferredRegister<Item> {
        Items(final String namespace) {
            super(namespace);
        }

        public DeferredItem<Item> registerSimpleBlockItem(final DeferredBlock<?> block, final Item.Properties properties) {
            // Builds a plain Item, not a BlockItem as NeoForge does.
            return new DeferredItem<>(ResourceLocation.fromNamespaceAndPath(this.namespace, block.getId().path()),
                    () -> new Item(properties));
        }
    }
}

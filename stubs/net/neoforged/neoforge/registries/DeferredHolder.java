// Stand-in for NeoForge's DeferredHolder.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceLocation id;
    private final Supplier<? extends T> factory;
    private T value;

    DeferredHolder(final ResourceLocation id, final Supplier<? extends T> factory) {
        this.id = id;
        this.factory = factory;
    }

    @Override
    public T get() {
        // Built on first get; NeoForge throws until the registry binds it.
        if (this.value == null) {
            this.value = this.factory.get();
        }
        return this.value;
    }

    public ResourceLocation getId() {
        return this.id;
    }
}

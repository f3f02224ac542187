// Stand-in for Minecraft's StateDefinition.
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.world.level.block.state.properties.BooleanProperty;

public final class StateDefinition<O, S> {
    public static final class Builder<O, S> {
        public Map<BooleanProperty, Boolean> values = Map.of();

        public Builder<O, S> add(final BooleanProperty property) {
            // Each add discards earlier properties here.
            this.values = Map.of(property, true);
            return this;
        }
    }
}

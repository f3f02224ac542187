// Stand-in for Minecraft's BlockState.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public record BlockState(Block getBlock, Map<BooleanProperty, Boolean> values) {
    public boolean is(final Block block) {
        return this.getBlock == block;
    }

    /**
     * A property the state lacks gives null here; Minecraft throws IllegalArgumentException.
     */
    public Boolean getValue(final BooleanProperty property) {
        return this.values.get(property);
    }

    public BlockState setValue(final BooleanProperty property, final Boolean value) {
        final Map<BooleanProperty, Boolean> changed = new HashMap<>(this.values);
        changed.put(property, value);
        return new BlockState(this.getBlock, changed);
    }

    public int getLightEmission() {
        return this.getBlock.properties.lightLevel.applyAsInt(this);
    }

    public void onRemove(final Level level, final BlockPos pos, final BlockState newState, final boolean movedByPiston) {
        this.getBlock.onRemove(this, level, pos, newState, movedByPiston);
    }
}

// Stand-in for Minecraft's BlockEntityType.
package net.minecraft.world.level.block.entity;

import java.util.Set;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockEntityType<T extends BlockEntity> {
    /**
     * Discards the factory and blocks, unlike Minecraft, which keeps both.
     */
    public BlockEntityType(final BiFunction<BlockPos, BlockState, T> factory, final Set<Block> blocks, final Object type) {
    }
}

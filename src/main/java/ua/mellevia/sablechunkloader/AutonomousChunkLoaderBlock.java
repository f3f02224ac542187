/*
 * Declares a block with a boolean active state that starts true and that owns an
 * AutonomousChunkLoaderBlockEntity. Ticking is wired only on the server and only for the
 * registered loader entity type, and the entity is shut down permanently when a different block
 * takes its place.
 */
package ua.mellevia.sablechunkloader;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public final class AutonomousChunkLoaderBlock extends Block implements EntityBlock {
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    public AutonomousChunkLoaderBlock(final Properties properties) {
        super(properties);
        // The default state sets ACTIVE to true, so a freshly placed loader starts active.
        this.registerDefaultState(this.defaultBlockState().setValue(ACTIVE, true));
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ACTIVE);
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new AutonomousChunkLoaderBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(final Level level, final BlockState state,
            final BlockEntityType<T> type) {
        // Null means no ticker; the type check makes the cast from the loader's own ticker to the
        // caller's T sound.
        return level.isClientSide || type != SableAutonomousChunkLoader.CHUNK_LOADER_BLOCK_ENTITY.get() ? null
                : (BlockEntityTicker<T>) (BlockEntityTicker<AutonomousChunkLoaderBlockEntity>) AutonomousChunkLoaderBlockEntity::serverTick;
    }

    @Override
    protected void onRemove(final BlockState state, final Level level, final BlockPos pos, final BlockState newState,
            final boolean movedByPiston) {
        // A change within this same block, such as ACTIVE flipping, keeps the loader running; it
        // is deactivated only for a different block, and before super.onRemove drops the block
        // entity.
        if (!newState.is(this) && level.getBlockEntity(pos) instanceof final AutonomousChunkLoaderBlockEntity loader) {
            loader.deactivatePermanently();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}

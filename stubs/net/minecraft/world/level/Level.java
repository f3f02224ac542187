// Stand-in for Minecraft's Level.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level {
    /**
     * Fixed false here, whereas Minecraft sets it per level, so client-side ticking is never
     * exercised.
     */
    public final boolean isClientSide = false;
    private final Map<BlockPos, BlockState> blockStates = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private long gameTime;

    public long getGameTime() {
        return this.gameTime;
    }

    public Map<BlockPos, BlockState> getBlockStates() {
        return this.blockStates;
    }

    public BlockState getBlockState(final BlockPos pos) {
        // Unset positions give null here, whereas Minecraft gives air.
        return this.blockStates.get(pos);
    }

    public BlockEntity getBlockEntity(final BlockPos pos) {
        return this.blockEntities.get(pos);
    }

    /**
     * Flags are ignored here.
     */
    public void setBlock(final BlockPos pos, final BlockState state, final int flags) {
        final BlockState old = this.blockStates.put(pos, state);
        if (old != null && !old.equals(state)) {
            old.onRemove(this, pos, state, false);
        }
        if (state.getBlock() instanceof final EntityBlock block && !this.blockEntities.containsKey(pos)) {
            final BlockEntity blockEntity = block.newBlockEntity(pos, state);
            blockEntity.setLevel(this);
            this.blockEntities.put(pos, blockEntity);
        }
    }

    public void removeBlockEntity(final BlockPos pos) {
        this.blockEntities.remove(pos).setRemoved();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tick() {
        this.gameTime++;
        for (final BlockEntity blockEntity : new ArrayList<>(this.blockEntities.values())) {
            final BlockState state = this.blockStates.get(blockEntity.getBlockPos());
            final BlockEntityTicker ticker = ((EntityBlock) state.getBlock()).getTicker(this, state, blockEntity.getType());
            if (ticker != null && !blockEntity.isRemoved()) {
                ticker.tick(this, blockEntity.getBlockPos(), state, blockEntity);
            }
        }
    }
}

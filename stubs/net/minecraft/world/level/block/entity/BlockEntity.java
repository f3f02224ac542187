// Stand-in for Minecraft's BlockEntity; the game saves it through saveAdditional and loadAdditional.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    protected Level level;
    private boolean removed;

    public BlockEntity(final BlockEntityType<?> type, final BlockPos pos, final BlockState state) {
        this.type = type;
        // The state argument is ignored here.
        this.worldPosition = pos;
    }

    public BlockEntityType<?> getType() {
        return this.type;
    }

    public BlockPos getBlockPos() {
        return this.worldPosition;
    }

    public void setLevel(final Level level) {
        this.level = level;
    }

    public boolean isRemoved() {
        return this.removed;
    }

    public void setRemoved() {
        this.removed = true;
    }

    /**
     * Does nothing here; Minecraft marks the chunk as needing a save.
     */
    public void setChanged() {
    }

    protected void loadAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
    }

    protected void saveAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
    }
}

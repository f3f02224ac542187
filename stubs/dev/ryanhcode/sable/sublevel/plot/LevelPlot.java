// Stand-in for Sable's LevelPlot.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public record LevelPlot(SubLevel getSubLevel, Level level, ChunkPos origin) {
    public boolean contains(final ChunkPos pos) {
        return pos.x() >= this.origin.x() && pos.x() < this.origin.x() + 16
                && pos.z() >= this.origin.z() && pos.z() < this.origin.z() + 16;
    }

    public BlockPos getCenterBlock() {
        return new BlockPos(this.origin.x() * 16 + 128, 64, this.origin.z() * 16 + 128);
    }

    public List<BlockPos> getBlockPositions() {
        return this.level.getBlockStates().keySet().stream().filter(pos -> this.contains(new ChunkPos(pos))).toList();
    }

    public List<BlockEntitySubLevelActor> getBlockEntityActors() {
        return this.getBlockPositions().stream().map(this.level::getBlockEntity)
                .filter(BlockEntitySubLevelActor.class::isInstance).map(BlockEntitySubLevelActor.class::cast).toList();
    }
}

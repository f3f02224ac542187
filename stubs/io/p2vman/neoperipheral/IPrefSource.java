// Stand-in for NeoPeripheral's IPrefSource.
package io.p2vman.neoperipheral;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public interface IPrefSource {
    BlockPos getPos();

    Level getLevel();
}

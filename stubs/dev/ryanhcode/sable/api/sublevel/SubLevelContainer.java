// Stand-in for Sable's SubLevelContainer.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public abstract class SubLevelContainer {
    private static final Map<Level, SubLevelContainer> CONTAINERS = new WeakHashMap<>();
    protected final List<ServerSubLevel> subLevels = new ArrayList<>();

    protected SubLevelContainer(final Level level) {
        CONTAINERS.put(level, this);
    }

    @SuppressWarnings("unchecked")
    public static <C extends SubLevelContainer> C getContainer(final Level level) {
        return (C) CONTAINERS.get(level);
    }

    public List<ServerSubLevel> getAllSubLevels() {
        return this.subLevels;
    }

    public LevelPlot getPlot(final ChunkPos pos) {
        return this.subLevels.stream().map(ServerSubLevel::getPlot).filter(plot -> plot.contains(pos)).findFirst()
                .orElse(null);
    }
}

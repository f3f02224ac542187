// Stand-in for Sable's BlockEntitySubLevelActor.
package dev.ryanhcode.sable.api.block;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

public interface BlockEntitySubLevelActor {
    void sable$tick(ServerSubLevel subLevel);
}

// Stand-in for Sable's SubLevelObserver.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

public interface SubLevelObserver {
    void onSubLevelRemoved(SubLevel subLevel, SubLevelRemovalReason reason);
}

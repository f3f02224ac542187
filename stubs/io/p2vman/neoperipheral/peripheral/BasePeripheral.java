// Stand-in for NeoPeripheral's BasePeripheral.
package io.p2vman.neoperipheral.peripheral;

import io.p2vman.neoperipheral.IPrefSource;

public abstract class BasePeripheral {
    protected final IPrefSource source;

    protected BasePeripheral(final IPrefSource source) {
        this.source = source;
    }
}

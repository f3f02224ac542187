// Stand-in for NeoPeripheral's Config.
package io.p2vman.neoperipheral;

public final class Config {
    public static int _RADAR_RANGE_LIMIT = 2048;
    public static int _RADAR_DEFAULT_RANGE = 1024;
}

// Stand-in for NeoPeripheral's Lua array table.
package io.p2vman.neoperipheral.lua;

public class TableArray extends java.util.TreeMap<Integer, Object> {
}

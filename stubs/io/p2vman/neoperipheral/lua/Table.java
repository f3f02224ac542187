// Stand-in for NeoPeripheral's Lua table.
package io.p2vman.neoperipheral.lua;

public class Table extends java.util.HashMap<String, Object> {
}

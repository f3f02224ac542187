// Stand-in for Sable's SubLevel.
package dev.ryanhcode.sable.sublevel;

public abstract class SubLevel {
}

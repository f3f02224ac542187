// Stand-in for CC: Tweaked's ObjectArguments.
package dan200.computercraft.api.lua;

public final class ObjectArguments implements IArguments {
    private final Object[] values;

    public ObjectArguments(final Object... values) {
        this.values = values;
    }

    @Override
    public Object get(final int index) {
        return index < this.values.length ? this.values[index] : null;
    }
}

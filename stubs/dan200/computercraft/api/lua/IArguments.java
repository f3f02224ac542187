// Stand-in for CC: Tweaked's IArguments.
package dan200.computercraft.api.lua;

public interface IArguments {
    Object get(int index);

    default int optInt(final int index, final int def) throws LuaException {
        return this.get(index) == null ? def : this.check(index, Number.class, "number").intValue();
    }

    default boolean optBoolean(final int index, final boolean def) throws LuaException {
        return this.get(index) == null ? def : this.check(index, Boolean.class, "boolean");
    }

    private <T> T check(final int index, final Class<T> type, final String expected) throws LuaException {
        final Object value = this.get(index);
        if (!type.isInstance(value)) {
            // Other values are reported as number here; CC: Tweaked names their actual Lua type.
            throw new LuaException("bad argument #" + (index + 1) + " (" + expected + " expected, got "
                    + (value instanceof String ? "string" : value instanceof Boolean ? "boolean" : "number") + ")");
        }
        return type.cast(value);
    }
}

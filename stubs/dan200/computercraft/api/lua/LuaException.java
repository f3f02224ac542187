// Stand-in for CC: Tweaked's LuaException.
package dan200.computercraft.api.lua;

public class LuaException extends Exception {
    public LuaException(final String message) {
        super(message);
    }
}

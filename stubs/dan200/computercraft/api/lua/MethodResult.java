// Stand-in for CC: Tweaked's MethodResult.
package dan200.computercraft.api.lua;

public record MethodResult(Object[] getResult) {
    public static MethodResult of(final Object... values) {
        return new MethodResult(values);
    }
}

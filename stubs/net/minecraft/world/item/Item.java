// Stand-in for Minecraft's Item.
package net.minecraft.world.item;

public class Item {
    private final int maxStackSize;

    public Item(final Properties properties) {
        this.maxStackSize = properties.maxStackSize;
    }

    public int getDefaultMaxStackSize() {
        return this.maxStackSize;
    }

    public Item getDefaultInstance() {
        // Returns the Item itself, not an ItemStack as Minecraft does.
        return this;
    }

    public static class Properties {
        private int maxStackSize = 64;

        public Properties stacksTo(final int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }
    }
}

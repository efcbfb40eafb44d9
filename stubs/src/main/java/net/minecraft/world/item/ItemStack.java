// Stand-in for Minecraft's ItemStack: an item, a count and a map of data (the stand-in for data components).
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);
    private final Item item;
    private int count;
    private final Map<String, Object> data = new LinkedHashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() { return item == null || count <= 0; }
    public Item getItem() { return item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public void shrink(int n) { count -= n; }
    public void grow(int n) { count += n; }

    /** Data kept on the stack (gun and attachment ids, mounted attachments, ...); copied with the stack. */
    public Map<String, Object> data() { return data; }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        data.forEach((k, v) -> copy.data.put(k, v instanceof ItemStack s ? s.copy() : v));
        return copy;
    }

    public Component getHoverName() {
        return isEmpty() ? Component.translatable("block.minecraft.air") : item.getName(this);
    }

    @Override public String toString() {
        return isEmpty() ? "empty" : count + " " + getHoverName().getString();
    }
}

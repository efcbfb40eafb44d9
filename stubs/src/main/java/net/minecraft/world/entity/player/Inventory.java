// Stand-in for Minecraft's player Inventory: 36 main slots (0-8 the hotbar) and the off hand (slot 40).
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

import java.util.Arrays;

public class Inventory {
    public static final int SLOT_OFFHAND = 40;
    private final ItemStack[] items = new ItemStack[41];
    /** The selected hotbar slot. */
    public int selected;
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public int getContainerSize() { return items.length; }

    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack == null ? ItemStack.EMPTY : stack;
    }

    public ItemStack getSelected() { return getItem(selected); }

    public int getFreeSlot() {
        for (int i = 0; i < 36; i++) {
            if (items[i].isEmpty()) return i;
        }
        return -1;
    }

    /** Puts the stack in the first free main slot; false when the inventory is full. */
    public boolean add(ItemStack stack) {
        int slot = getFreeSlot();
        if (slot < 0) return false;
        items[slot] = stack;
        return true;
    }

    public ItemStack removeItem(int slot, int count) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack taken = stack.copy();
        taken.setCount(Math.min(count, stack.getCount()));
        stack.shrink(taken.getCount());
        if (stack.isEmpty()) items[slot] = ItemStack.EMPTY;
        return taken;
    }
}

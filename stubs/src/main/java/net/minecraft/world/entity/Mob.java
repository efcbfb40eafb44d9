// Stand-in for Minecraft's Mob: a living entity with its own two hands. Vanilla broadcasts no death message for it.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    private ItemStack mainHand = ItemStack.EMPTY;
    private ItemStack offHand = ItemStack.EMPTY;

    public Mob(Level level, Component name) {
        super(level, name);
    }

    @Override public ItemStack getMainHandItem() { return mainHand; }
    @Override public ItemStack getOffhandItem() { return offHand; }
    public void setMainHandItem(ItemStack stack) { mainHand = stack; }
}

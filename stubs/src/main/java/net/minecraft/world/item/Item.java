// Stand-in for Minecraft's Item, with a plain id registry that the stand-in game fills.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import java.util.Map;
import java.util.TreeMap;

public class Item {
    public static final Map<ResourceLocation, Item> REGISTRY = new TreeMap<>();
    private final ResourceLocation id;

    public Item(ResourceLocation id) {
        this.id = id;
    }

    public static <T extends Item> T register(T item) {
        REGISTRY.put(item.getId(), item);
        return item;
    }

    public ResourceLocation getId() { return id; }

    public int getMaxStackSize() { return 64; }

    /** The name shown for a stack of this item: the lang entry item.<ns>.<path>. */
    public Component getName(ItemStack stack) {
        return Component.translatable("item." + id.getNamespace() + "." + id.getPath().replace('/', '.'));
    }

    @Override public String toString() { return id.toString(); }
}

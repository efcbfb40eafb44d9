// Stand-in for the tracer mod's TracerItem: the tracer round of one colour (item id tacztf:tracer_<colour>).
package com.raiiiden.tacztf;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import java.util.Locale;

public class TracerItem extends Item {
    private final TracerColor color;

    public TracerItem(TracerColor color) {
        super(ResourceLocation.fromNamespaceAndPath(TaczTF.MODID, "tracer_" + color.name().toLowerCase(Locale.ROOT)));
        this.color = color;
    }

    public TracerColor color() { return color; }

    @Override public Component getName(ItemStack stack) {
        return Component.literal(color.displayName().getString() + " Tracer");
    }
}

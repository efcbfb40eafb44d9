// Stand-in for the tracer mod's main class: its tracer items, one per colour, and what it registers at start.
package com.raiiiden.tacztf;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import java.util.EnumMap;
import java.util.Map;

public final class TaczTF {
    public static final String MODID = "tacztf";
    private static final Map<TracerColor, TracerItem> ITEMS = new EnumMap<>(TracerColor.class);

    private TaczTF() {}

    /** Registers the tracer items and the mod's payload, for the stand-in game's start. */
    public static void register(PayloadRegistrar registrar) {
        for (TracerColor color : TracerColor.values()) ITEMS.put(color, Item.register(new TracerItem(color)));
        TracerPackets.register(registrar);
    }

    /** One tracer round of the colour. */
    public static ItemStack tracerStack(TracerColor color) {
        return new ItemStack(ITEMS.get(color));
    }
}

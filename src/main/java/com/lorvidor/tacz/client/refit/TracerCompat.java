/*
 * Looks up a tracer mod's slot, packet, item and color API by reflection and exposes it through
 * static helpers that return empty, null or string fallbacks instead of throwing. present()
 * resolves and caches every handle on its first call. installed() and owned() check it before use.
 * The other helpers call the cached handles directly, so when resolution failed the call throws
 * and the catch block supplies the fallback.
 */
package com.lorvidor.tacz.client.refit;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Reflective bridge to the TACZTF tracer mod, where each tracer color has its own item.
 */
final class TracerCompat {
    /**
     * One color's entry in the owned list. slot is the first inventory slot holding that color,
     * and stack is a copy whose count sums every slot of that color, e.g. 16 in slot 3 plus 8 in
     * slot 10 gives slot 3 with count 24.
     */
    static final class Owned {
        final Object color;
        final int slot;
        final ItemStack stack;

        Owned(Object color, int slot, ItemStack stack) {
            this.color = color;
            this.slot = slot;
            this.stack = stack;
        }
    }

    private static Class<?> ITEM;
    private static Method GET, SEND_INSTALL, SEND_UNLOAD, TRACER_STACK, COLOR, DISPLAY_NAME;
    private static boolean RESOLVED, PRESENT;

    private TracerCompat() {}

    static boolean present() {
        // Resolution is tried once. After a failure PRESENT stays false for the rest of the run
        // and is never retried.
        if (!RESOLVED) {
            RESOLVED = true;
            try {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                Class<?> slot = Class.forName("com.raiiiden.tacztf.TracerSlot", true, loader);
                Class<?> packets = Class.forName("com.raiiiden.tacztf.TracerPackets", true, loader);
                Class<?> mod = Class.forName("com.raiiiden.tacztf.TaczTF", true, loader);
                Class<?> color = Class.forName("com.raiiiden.tacztf.TracerColor", true, loader);
                ITEM = Class.forName("com.raiiiden.tacztf.TracerItem", true, loader);
                GET = slot.getMethod("get", ItemStack.class);
                SEND_INSTALL = packets.getMethod("sendInstall", int.class);
                SEND_UNLOAD = packets.getMethod("sendUnload");
                TRACER_STACK = mod.getMethod("tracerStack", color);
                COLOR = ITEM.getMethod("color");
                DISPLAY_NAME = color.getMethod("displayName");
                // Set only after every lookup succeeds, so one missing class or method makes the
                // whole bridge count as absent.
                PRESENT = true;
            } catch (Throwable ignored) {
                PRESENT = false;
            }
        }
        return PRESENT;
    }

    /** The installed tracer's color, or null. */
    static Object installed(ItemStack gun) {
        if (!present() || gun.isEmpty()) {
            return null;
        }
        try {
            return GET.invoke(null, gun);
        } catch (Throwable t) {
            return null;
        }
    }

    /** A stack of one color's tracer item, used for icon rendering. */
    static ItemStack iconOf(Object color) {
        try {
            return (ItemStack) TRACER_STACK.invoke(null, color);
        } catch (Throwable t) {
            return ItemStack.EMPTY;
        }
    }

    /**
     * Returns the color's display name as plain text, or the color's own string form when the call
     * fails.
     */
    static String nameOf(Object color) {
        try {
            return ((Component) DISPLAY_NAME.invoke(color)).getString();
        } catch (Throwable t) {
            return String.valueOf(color);
        }
    }

    /** Owned tracer stacks grouped by color, in color order. */
    static List<Owned> owned(Inventory inventory) {
        List<Owned> result = new ArrayList<>();
        if (!present() || inventory == null) {
            return result;
        }
        try {
            Map<Object, Owned> byColor = new LinkedHashMap<>();
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                ItemStack stack = inventory.getItem(i);
                // ITEM.isInstance filters out empty slots and items that are not tracer items.
                if (stack.isEmpty() || !ITEM.isInstance(stack.getItem())) {
                    continue;
                }
                Object color = COLOR.invoke(stack.getItem());
                Owned existing = byColor.get(color);
                if (existing == null) {
                    // Copied so that growing the merged count never changes the stack still in the
                    // inventory.
                    byColor.put(color, new Owned(color, i, stack.copy()));
                } else {
                    existing.stack.grow(stack.getCount());
                }
            }
            result.addAll(byColor.values());
            // Orders entries by enum ordinal. A color that is not an enum throws here, and the
            // catch then returns an empty list.
            result.sort((a, b) -> Integer.compare(((Enum<?>) a.color).ordinal(), ((Enum<?>) b.color).ordinal()));
        } catch (Throwable ignored) {
            result.clear();
        }
        return result;
    }

    /** Installs the tracer in player-inventory slot {@code inventorySlot}. */
    static void install(int inventorySlot) {
        try {
            // Any failure, including an unresolved bridge, is swallowed, so nothing is sent.
            SEND_INSTALL.invoke(null, inventorySlot);
        } catch (Throwable ignored) {
        }
    }

    static void unload() {
        try {
            SEND_UNLOAD.invoke(null);
        } catch (Throwable ignored) {
        }
    }
}

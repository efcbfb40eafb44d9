package com.lorvidor.tacz.client.refit;

import com.tacz.guns.api.item.attachment.AttachmentType;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Reflective bridge to TACZ's slot adapters. It goes through {@code com.tacz.guns.util.SlotAdapterHelper}
 * and {@code com.tacz.guns.network.message.ClientMessageSetSlotAdapter}. Reflection keeps the mod
 * loadable without TACZ's adapter API.
 */
final class SlotAdapterCompat {
    /**
     * Reflective handles, filled only by present(). They stay null until it runs and stay null or
     * partly set after a failed lookup.
     */
    private static Method GET_AVAILABLE, GET_SELECTED, GET_STORED, ALLOWS_DIRECT, ALLOWS_ATTACHMENT, GET_POJO, POJO_NAME;
    private static Constructor<?> MESSAGE_CTOR;
    /**
     * RESOLVED means a lookup was attempted. PRESENT means every handle was found.
     */
    private static boolean RESOLVED, PRESENT;

    private SlotAdapterCompat() {}

    /** One selectable adapter for a slot. */
    static final class Adapter {
        /** Id of the adapter. */
        final ResourceLocation id;
        /** Translation key of the adapter's display name. */
        final String nameKey;
        /**
         * The adapter's index object, kept so allows() can call allowsAttachment on it.
         */
        private final Object index;

        Adapter(ResourceLocation id, String nameKey, Object index) {
            this.id = id;
            this.nameKey = nameKey;
            this.index = index;
        }

        /**
         * Resolved against the current language each time it is called.
         */
        String label() {
            return Component.translatable(nameKey).getString();
        }

        /** Whether this adapter may hold the given attachment; true when the lookup fails. */
        boolean allows(ResourceLocation attachmentId) {
            try {
                // If present() never ran or failed, the handle is null and the invoke throws, so
                // this also yields true.
                return (boolean) ALLOWS_ATTACHMENT.invoke(index, attachmentId);
            } catch (Throwable t) {
                return true;
            }
        }
    }

    static boolean present() {
        if (!RESOLVED) {
            // Set before the try, so a failed lookup is never retried on later calls.
            RESOLVED = true;
            try {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                // Passing true runs each class's static initializer during the probe.
                Class<?> helper = Class.forName("com.tacz.guns.util.SlotAdapterHelper", true, loader);
                Class<?> index = Class.forName("com.tacz.guns.resource.index.CommonSlotAdapterIndex", true, loader);
                Class<?> pojo = Class.forName("com.tacz.guns.resource.pojo.SlotAdapterIndexPOJO", true, loader);
                Class<?> message = Class.forName("com.tacz.guns.network.message.ClientMessageSetSlotAdapter",
                        true, loader);
                GET_AVAILABLE = helper.getMethod("getAvailableSlotAdapters", ItemStack.class, AttachmentType.class);
                GET_SELECTED = helper.getMethod("getSelectedAvailableSlotAdapter", ItemStack.class,
                        AttachmentType.class);
                GET_STORED = helper.getMethod("getSlotAdapter", ItemStack.class, AttachmentType.class);
                ALLOWS_DIRECT = helper.getMethod("allowsDirectAttachment", ItemStack.class, ResourceLocation.class);
                ALLOWS_ATTACHMENT = index.getMethod("allowsAttachment", ResourceLocation.class);
                GET_POJO = index.getMethod("getPojo");
                POJO_NAME = pojo.getMethod("getName");
                MESSAGE_CTOR = message.getConstructor(int.class, AttachmentType.class, ResourceLocation.class);
                // Reached only when every class and member resolved. A partial match counts as
                // absent.
                PRESENT = true;
            } catch (Throwable ignored) {
                PRESENT = false;
            }
        }
        return PRESENT;
    }

    /** Adapters currently selectable for a slot by {@code gun}; empty when none or on failure. */
    static List<Adapter> available(ItemStack gun, AttachmentType type) {
        List<Adapter> result = new ArrayList<>();
        if (!present() || gun.isEmpty()) {
            return result;
        }
        try {
            @SuppressWarnings("unchecked")
            List<Map.Entry<ResourceLocation, Object>> list =
                    (List<Map.Entry<ResourceLocation, Object>>) GET_AVAILABLE.invoke(null, gun, type);
            // Each entry pairs an adapter id with its index object. The name comes from that
            // index's POJO.
            for (Map.Entry<ResourceLocation, Object> entry : list) {
                Object index = entry.getValue();
                Object pojo = GET_POJO.invoke(index);
                result.add(new Adapter(entry.getKey(), (String) POJO_NAME.invoke(pojo), index));
            }
        } catch (Throwable ignored) {
            // Drops any adapters added before the failure, so callers get either the full list or
            // none.
            result.clear();
        }
        return result;
    }

    /** The selected available adapter for the slot; null when none or on failure. */
    static ResourceLocation selected(ItemStack gun, AttachmentType type) {
        if (!present() || gun.isEmpty()) {
            return null;
        }
        try {
            return (ResourceLocation) GET_SELECTED.invoke(null, gun, type);
        } catch (Throwable t) {
            return null;
        }
    }

    /** The raw stored adapter selection as text; empty on failure. */
    static String stored(ItemStack gun, AttachmentType type) {
        if (!present() || gun.isEmpty()) {
            return "";
        }
        try {
            // String.valueOf turns a null result into the text "null", not "".
            return String.valueOf(GET_STORED.invoke(null, gun, type));
        } catch (Throwable t) {
            return "";
        }
    }

    /** Whether {@code attachmentId} may be installed in {@code gun} directly; true when the lookup fails. */
    static boolean allowsDirectAttachment(ItemStack gun, ResourceLocation attachmentId) {
        try {
            // Does not call present(), so a missing handle throws here and the result falls back
            // to true.
            return (boolean) ALLOWS_DIRECT.invoke(null, gun, attachmentId);
        } catch (Throwable t) {
            return true;
        }
    }

    /** Selects (or clears, with {@code null}) the adapter driving a slot. */
    static void select(int gunSlotIndex, AttachmentType type, ResourceLocation adapterOrNull) {
        try {
            // Also skips present(). Any failure, including an unresolved constructor, drops the
            // selection without notice.
            PacketDistributor.sendToServer((CustomPacketPayload) MESSAGE_CTOR.newInstance(
                    gunSlotIndex, type, adapterOrNull));
        } catch (Throwable ignored) {
        }
    }
}

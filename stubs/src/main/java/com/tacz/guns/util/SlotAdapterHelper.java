// Stand-in for TACZ's SlotAdapterHelper: the slot adapters a gun offers per slot and the one chosen on the stack.
package com.tacz.guns.util;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.resource.index.CommonAttachmentIndex;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.index.CommonSlotAdapterIndex;
import com.tacz.guns.standin.TaczStandIn;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class SlotAdapterHelper {
    public static final String SLOT_ADAPTER_TAG = "SlotAdapter";

    private SlotAdapterHelper() {}

    private static CommonGunIndex gunIndex(ItemStack gun) {
        IGun iGun = IGun.getIGunOrNull(gun);
        return iGun == null ? null : TimelessAPI.getCommonGunIndex(iGun.getGunId(gun)).orElse(null);
    }

    /** The adapters the gun offers for the slot, with their indexes. */
    public static List<Map.Entry<ResourceLocation, CommonSlotAdapterIndex>> getAvailableSlotAdapters(ItemStack gun, AttachmentType type) {
        List<Map.Entry<ResourceLocation, CommonSlotAdapterIndex>> out = new ArrayList<>();
        CommonGunIndex index = gunIndex(gun);
        if (index == null) return out;
        for (ResourceLocation id : index.getAdapters(type)) {
            CommonSlotAdapterIndex adapter = TaczStandIn.SLOT_ADAPTERS.get(id);
            if (adapter != null) out.add(new AbstractMap.SimpleImmutableEntry<>(id, adapter));
        }
        return out;
    }

    /** The adapter stored on the stack for the slot, or null. */
    public static ResourceLocation getSlotAdapter(ItemStack gun, AttachmentType type) {
        return (ResourceLocation) gun.data().get(SLOT_ADAPTER_TAG + type.name());
    }

    public static void setSlotAdapter(ItemStack gun, AttachmentType type, ResourceLocation adapter) {
        if (adapter == null) gun.data().remove(SLOT_ADAPTER_TAG + type.name());
        else gun.data().put(SLOT_ADAPTER_TAG + type.name(), adapter);
    }

    /** The stored adapter when the gun still offers it for the slot, else null. */
    public static ResourceLocation getSelectedAvailableSlotAdapter(ItemStack gun, AttachmentType type) {
        ResourceLocation stored = getSlotAdapter(gun, type);
        return getAvailableSlotAdapters(gun, type).stream().anyMatch(e -> e.getKey().equals(stored)) ? stored : null;
    }

    /** Whether the gun's slot for this attachment takes it without an adapter. */
    public static boolean allowsDirectAttachment(ItemStack gun, ResourceLocation attachmentId) {
        CommonGunIndex index = gunIndex(gun);
        CommonAttachmentIndex attachment = TimelessAPI.getCommonAttachmentIndex(attachmentId).orElse(null);
        return index != null && attachment != null && index.allowsDirect(attachment.getType(), attachmentId);
    }

    /** Whether the attachment fits the gun through the adapter, or directly when the adapter is null. */
    public static boolean allows(ItemStack gun, ResourceLocation adapter, ResourceLocation attachmentId) {
        return adapter != null ? TaczStandIn.SLOT_ADAPTERS.get(adapter).allowsAttachment(attachmentId)
                : allowsDirectAttachment(gun, attachmentId);
    }
}

// Stand-in for TACZ's gun item: one item for every gun; the stack's data holds the gun id, the mounted attachments
// (one attachment stack per slot), the attachment lock, the chosen slot adapters and the round in the barrel.
package com.tacz.guns.item;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAttachment;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.builder.AttachmentItemBuilder;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.util.SlotAdapterHelper;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class GunItem extends Item implements IGun {
    public static final String GUN_ID_TAG = "GunId";
    public static final String ATTACHMENT_TAG = "Attachment";
    public static final String LOCK_TAG = "AttachmentLock";
    public static final String BULLET_IN_BARREL_TAG = "HasBulletInBarrel";

    public GunItem() {
        super(ResourceLocation.fromNamespaceAndPath("tacz", "modern_kinetic_gun"));
    }

    @Override public int getMaxStackSize() { return 1; }

    private static CommonGunIndex index(ItemStack gun) {
        return TimelessAPI.getCommonGunIndex((ResourceLocation) gun.data().get(GUN_ID_TAG)).orElse(null);
    }

    @Override public ResourceLocation getGunId(ItemStack gun) {
        return (ResourceLocation) gun.data().get(GUN_ID_TAG);
    }

    @Override public boolean hasAttachmentLock(ItemStack gun) {
        return Boolean.TRUE.equals(gun.data().get(LOCK_TAG));
    }

    @Override public void setAttachmentLock(ItemStack gun, boolean lock) {
        gun.data().put(LOCK_TAG, lock);
    }

    /** The gun's first fire mode. */
    @Override public FireMode getFireMode(ItemStack gun) {
        CommonGunIndex index = index(gun);
        // TACZ reads the fire mode chosen and stored on the stack, which this stub ignores.
        return index == null || index.getGunData().getFireModes().isEmpty() ? FireMode.UNKNOWN : index.getGunData().getFireModes().get(0);
    }

    @Override public boolean useInventoryAmmo(ItemStack gun) {
        CommonGunIndex index = index(gun);
        return index != null && index.getGunData().isUseInventoryAmmo();
    }

    @Override public boolean hasBulletInBarrel(ItemStack gun) {
        return Boolean.TRUE.equals(gun.data().get(BULLET_IN_BARREL_TAG));
    }

    @Override public boolean allowAttachmentType(ItemStack gun, AttachmentType type) {
        CommonGunIndex index = index(gun);
        return index != null && index.hasSlot(type);
    }

    @Override public boolean allowAttachment(ItemStack gun, ItemStack attachment) {
        IAttachment iAttachment = IAttachment.getIAttachmentOrNull(attachment);
        if (iAttachment == null) return false;
        AttachmentType type = iAttachment.getType(attachment);
        ResourceLocation id = iAttachment.getAttachmentId(attachment);
        if (!allowAttachmentType(gun, type)) return false;
        return SlotAdapterHelper.allows(gun, SlotAdapterHelper.getSelectedAvailableSlotAdapter(gun, type), id);
    }

    @Override public ItemStack getAttachment(HolderLookup.Provider provider, ItemStack gun, AttachmentType type) {
        Object mounted = gun.data().get(ATTACHMENT_TAG + type.name());
        return mounted instanceof ItemStack stack ? stack.copy() : ItemStack.EMPTY;
    }

    @Override public ItemStack getBuiltinAttachment(ItemStack gun, AttachmentType type) {
        CommonGunIndex index = index(gun);
        ResourceLocation builtin = index == null ? null : index.getBuiltin(type);
        return builtin == null ? ItemStack.EMPTY : AttachmentItemBuilder.create().setId(builtin).build();
    }

    @Override public ResourceLocation getAttachmentId(ItemStack gun, AttachmentType type) {
        ItemStack mounted = getAttachment(null, gun, type);
        IAttachment iAttachment = IAttachment.getIAttachmentOrNull(mounted);
        return iAttachment == null ? null : iAttachment.getAttachmentId(mounted);
    }

    @Override public void installAttachment(HolderLookup.Provider provider, ItemStack gun, ItemStack attachment) {
        IAttachment iAttachment = IAttachment.getIAttachmentOrNull(attachment);
        if (iAttachment == null) return;
        ItemStack one = attachment.copy();
        one.setCount(1);
        gun.data().put(ATTACHMENT_TAG + iAttachment.getType(attachment).name(), one);
    }

    @Override public void unloadAttachment(HolderLookup.Provider provider, ItemStack gun, AttachmentType type) {
        gun.data().remove(ATTACHMENT_TAG + type.name());
    }

    @Override public Component getName(ItemStack stack) {
        CommonGunIndex index = index(stack);
        return index == null ? super.getName(stack) : Component.translatable(index.getName());
    }
}

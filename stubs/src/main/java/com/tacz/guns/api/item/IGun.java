// Stand-in for TACZ's IGun: the gun item's view of a gun stack (its gun id, mounted attachments, lock, fire mode).
package com.tacz.guns.api.item;

import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.gun.FireMode;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public interface IGun {
    static boolean mainHandHoldGun(LivingEntity entity) {
        return getIGunOrNull(entity.getMainHandItem()) != null;
    }

    static IGun getIGunOrNull(ItemStack stack) {
        return stack != null && stack.getItem() instanceof IGun gun ? gun : null;
    }

    ResourceLocation getGunId(ItemStack gun);

    boolean hasAttachmentLock(ItemStack gun);

    void setAttachmentLock(ItemStack gun, boolean lock);

    FireMode getFireMode(ItemStack gun);

    boolean useInventoryAmmo(ItemStack gun);

    boolean hasBulletInBarrel(ItemStack gun);

    /** Whether the gun has this slot. */
    boolean allowAttachmentType(ItemStack gun, AttachmentType type);

    /** Whether the attachment fits the gun's slot of its type (through the slot's adapter when one is chosen). */
    boolean allowAttachment(ItemStack gun, ItemStack attachment);

    /** A copy of the attachment mounted in the slot, or EMPTY. */
    ItemStack getAttachment(HolderLookup.Provider provider, ItemStack gun, AttachmentType type);

    /** The attachment the gun comes with in the slot (shown while nothing is mounted there), or EMPTY. */
    ItemStack getBuiltinAttachment(ItemStack gun, AttachmentType type);

    /** The id of the attachment mounted in the slot, or null. */
    ResourceLocation getAttachmentId(ItemStack gun, AttachmentType type);

    /** Mounts one of the attachment in the slot of its type, replacing what was there. */
    void installAttachment(HolderLookup.Provider provider, ItemStack gun, ItemStack attachment);

    void unloadAttachment(HolderLookup.Provider provider, ItemStack gun, AttachmentType type);
}

// Stand-in for TACZ's AttachmentDataUtils: what a gun's attachments add up to.
package com.tacz.guns.util;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAttachment;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.resource.index.CommonAttachmentIndex;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.List;

public final class AttachmentDataUtils {
    private AttachmentDataUtils() {}

    /** The attachments on the gun: the mounted one of each slot, else the slot's built-in one. */
    public static List<CommonAttachmentIndex> getAttachments(ItemStack gunItem) {
        List<CommonAttachmentIndex> out = new ArrayList<>();
        IGun iGun = IGun.getIGunOrNull(gunItem);
        if (iGun == null) return out;
        for (AttachmentType type : AttachmentType.values()) {
            if (type == AttachmentType.NONE) continue;
            ItemStack attachment = iGun.getAttachment(null, gunItem, type);
            if (attachment.isEmpty()) attachment = iGun.getBuiltinAttachment(gunItem, type);
            IAttachment iAttachment = IAttachment.getIAttachmentOrNull(attachment);
            if (iAttachment != null) TimelessAPI.getCommonAttachmentIndex(iAttachment.getAttachmentId(attachment)).ifPresent(out::add);
        }
        return out;
    }

    /** The level of the gun's extended mag, 0 without one. */
    public static int getExtendedMagLevel(ItemStack gunItem) {
        return getAttachments(gunItem).stream().mapToInt(a -> a.getData().getExtendedMagLevel()).max().orElse(0);
    }

    /** The magazine size with the gun's extended mag. */
    public static int getAmmoCountWithAttachment(ItemStack gunItem, GunData gunData) {
        int level = getExtendedMagLevel(gunItem);
        int[] extended = gunData.getExtendedMagAmmoAmount();
        return level > 0 && level <= extended.length ? extended[level - 1] : gunData.getAmmoAmount();
    }
}

// Stand-in for TACZ's IAttachment: the attachment item's view of an attachment stack.
package com.tacz.guns.api.item;

import com.tacz.guns.api.item.attachment.AttachmentType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface IAttachment {
    static IAttachment getIAttachmentOrNull(ItemStack stack) {
        return stack != null && stack.getItem() instanceof IAttachment attachment ? attachment : null;
    }

    ResourceLocation getAttachmentId(ItemStack attachment);

    AttachmentType getType(ItemStack attachment);

    /** A laser's colour, 0xRRGGBB. */
    int getLaserColor(ItemStack attachment);

    void setLaserColor(ItemStack attachment, int rgb);
}

// Stand-in for TACZ's AttachmentRender: draws an attachment's model at the current pose.
package com.tacz.guns.client.model.functional;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAttachment;
import com.tacz.guns.api.item.attachment.AttachmentType;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class AttachmentRender {
    private AttachmentRender() {}

    public static void renderAttachment(ItemStack attachmentItem, ItemStack gunItem, AttachmentType type, PoseStack poseStack,
                                        ItemDisplayContext transformType, int light, int overlay, MultiBufferSource bufferSource) {
        IAttachment iAttachment = IAttachment.getIAttachmentOrNull(attachmentItem);
        if (iAttachment == null) return;
        TimelessAPI.getClientAttachmentIndex(iAttachment.getAttachmentId(attachmentItem)).ifPresent(index -> {
            if (index.getAttachmentModel() != null) {
                index.getAttachmentModel().render(poseStack, transformType,
                        bufferSource.getBuffer(RenderType.entityCutout(index.getModelTexture())), light, overlay);
            }
        });
    }
}

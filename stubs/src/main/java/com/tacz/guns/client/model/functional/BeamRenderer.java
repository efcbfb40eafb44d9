// Stand-in for TACZ's BeamRenderer: draws a laser's beam, a thin quad in the laser's colour running 16 blocks
// forward (-z) from the end of the node path.
package com.tacz.guns.client.model.functional;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.api.item.IAttachment;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4f;

import java.util.List;

public final class BeamRenderer {
    private static final ResourceLocation BEAM = ResourceLocation.fromNamespaceAndPath("tacz", "textures/entity/beam.png");

    private BeamRenderer() {}

    public static void renderLaserBeam(ItemStack laserItem, PoseStack poseStack, ItemDisplayContext transformType,
                                       List<BedrockPart> path, MultiBufferSource bufferSource) {
        IAttachment iAttachment = IAttachment.getIAttachmentOrNull(laserItem);
        if (iAttachment == null) return;
        int rgb = iAttachment.getLaserColor(laserItem);
        poseStack.pushPose();
        path.forEach(part -> part.translateAndRotateAndScale(poseStack));
        Matrix4f pose = poseStack.last().pose();
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityTranslucent(BEAM));
        float[][] corners = {{-0.005F, 0}, {0.005F, 0}, {0.005F, -16}, {-0.005F, -16}};
        for (float[] c : corners) {
            consumer.addVertex(pose, c[0], 0, c[1]).setColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, 200).setUv(0, 0);
        }
        poseStack.popPose();
    }
}

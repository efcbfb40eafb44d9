// Stand-in for TACZ's BedrockGunModel: a gun's model; shows the magazine that fits the mounted extended mag and
// gives the refit view node of each slot ("refit_<type>_view").
package com.tacz.guns.client.model;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.client.model.bedrock.BedrockModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.util.AttachmentDataUtils;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import java.util.List;
import java.util.Locale;

public class BedrockGunModel extends BedrockModel {
    private boolean renderHand = true;

    public BedrockGunModel(JsonObject rootNode) {
        super(rootNode);
    }

    public boolean getRenderHand() { return renderHand; }
    public void setRenderHand(boolean renderHand) { this.renderHand = renderHand; }

    /** The node path of the slot's refit view, or null when the model has none. */
    public List<BedrockPart> getRefitAttachmentViewPath(AttachmentType type) {
        return getPath("refit_" + type.name().toLowerCase(Locale.ROOT) + "_view");
    }

    public void render(PoseStack poseStack, ItemStack gunItem, ItemDisplayContext transformType, RenderType renderType,
                       int light, int overlay) {
        BedrockPart magazine = getPart("magazine");
        if (magazine != null) {
            int level = AttachmentDataUtils.getExtendedMagLevel(gunItem);
            boolean extendedShown = getPart("mag_extended_" + level) != null;
            for (BedrockPart mag : magazine.children) {
                mag.visible = extendedShown ? mag.name.equals("mag_extended_" + level) : mag.name.equals("mag_standard");
            }
        }
        render(poseStack, transformType, Minecraft.getInstance().renderBuffers().bufferSource().getBuffer(renderType), light, overlay);
    }
}

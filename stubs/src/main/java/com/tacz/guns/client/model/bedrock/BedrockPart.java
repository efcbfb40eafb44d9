// Stand-in for TACZ's BedrockPart: a named node of a model with its pose (position in model pixels, rotation in
// radians), its cubes and its children.
package com.tacz.guns.client.model.bedrock;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.world.item.ItemDisplayContext;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

import java.util.ArrayList;
import java.util.List;

public class BedrockPart {
    public final String name;
    public float x, y, z;
    public float xRot, yRot, zRot;
    public boolean visible = true;
    public final List<BedrockCube> cubes = new ArrayList<>();
    public final List<BedrockPart> children = new ArrayList<>();
    private final BedrockPart parent;
    /** The pose as loaded: x, y, z, xRot, yRot, zRot. */
    private final float[] initialPose;

    public BedrockPart(String name, BedrockPart parent, float x, float y, float z, float xRot, float yRot, float zRot) {
        this.name = name;
        this.parent = parent;
        this.x = x;
        this.y = y;
        this.z = z;
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
        this.initialPose = new float[]{x, y, z, xRot, yRot, zRot};
        if (parent != null) parent.children.add(this);
    }

    public BedrockPart getParent() { return parent; }

    /** Moves to this part's pivot (pixels / 16) and turns by its rotation, Z then Y then X. */
    public void translateAndRotateAndScale(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
    }

    /** Back to the loaded pose (animations move parts). */
    public void resetPose() {
        x = initialPose[0];
        y = initialPose[1];
        z = initialPose[2];
        xRot = initialPose[3];
        yRot = initialPose[4];
        zRot = initialPose[5];
    }

    /** Sends the faces of this part and its visible children to the consumer, tinted by the colour. */
    public void render(PoseStack poseStack, ItemDisplayContext transformType, VertexConsumer consumer, int light,
                       int overlay, float red, float green, float blue, float alpha) {
        if (!visible) return;
        poseStack.pushPose();
        translateAndRotateAndScale(poseStack);
        Matrix4f pose = poseStack.last().pose();
        int r = Math.min(255, (int) (red * 255)), g = Math.min(255, (int) (green * 255)), b = Math.min(255, (int) (blue * 255));
        for (BedrockCube cube : cubes) {
            for (BedrockPolygon polygon : cube.polygons) {
                for (BedrockVertex vertex : polygon.vertices) {
                    consumer.addVertex(pose, vertex.pos.x() / 16.0F, vertex.pos.y() / 16.0F, vertex.pos.z() / 16.0F)
                            .setColor(r, g, b, (int) (alpha * 255)).setUv(vertex.u, vertex.v);
                }
            }
        }
        for (BedrockPart child : children) {
            child.render(poseStack, transformType, consumer, light, overlay, red, green, blue, alpha);
        }
        poseStack.popPose();
    }
}

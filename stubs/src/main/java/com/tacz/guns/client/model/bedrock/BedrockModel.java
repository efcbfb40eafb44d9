// Stand-in for TACZ's BedrockModel: a tree of parts read from the stand-in data file, with every part also kept
// by name in modelMap.
package com.tacz.guns.client.model.bedrock;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.world.item.ItemDisplayContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BedrockModel {
    private static final float TEXTURE_SIZE = 64.0F;
    private final Map<String, ModelRendererWrapper> modelMap = new HashMap<>();
    private final BedrockPart root;

    /**
     * A node is {"pos": [x, y, z], "rot": [degrees x, y, z], "cubes": [[x, y, z, w, h, d, u, v], ...],
     * "hidden": true, "children": {name: node, ...}}, every key optional; the given node is the part "root".
     */
    public BedrockModel(JsonObject rootNode) {
        this.root = read("root", null, rootNode);
    }

    private BedrockPart read(String name, BedrockPart parent, JsonObject node) {
        float[] pos = floats(node.get("pos"));
        float[] rot = floats(node.get("rot"));
        BedrockPart part = new BedrockPart(name, parent, pos[0], pos[1], pos[2],
                (float) Math.toRadians(rot[0]), (float) Math.toRadians(rot[1]), (float) Math.toRadians(rot[2]));
        part.visible = !node.has("hidden") || !node.get("hidden").getAsBoolean();
        if (node.has("cubes")) {
            for (JsonElement cube : node.getAsJsonArray("cubes")) {
                float[] c = floats(cube);
                part.cubes.add(new BedrockCube(c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[7], TEXTURE_SIZE, TEXTURE_SIZE));
            }
        }
        modelMap.put(name, new ModelRendererWrapper(part));
        if (node.has("children")) {
            node.getAsJsonObject("children").entrySet().forEach(e -> read(e.getKey(), part, e.getValue().getAsJsonObject()));
        }
        return part;
    }

    private static float[] floats(JsonElement array) {
        float[] out = new float[8];
        if (array != null) {
            for (int i = 0; i < array.getAsJsonArray().size(); i++) out[i] = array.getAsJsonArray().get(i).getAsFloat();
        }
        return out;
    }

    public BedrockPart getRootNode() { return root; }

    /** The parts from the root down to the named part, or null when the model has no such part. */
    protected List<BedrockPart> getPath(String name) {
        ModelRendererWrapper wrapper = modelMap.get(name);
        if (wrapper == null) return null;
        List<BedrockPart> path = new ArrayList<>();
        for (BedrockPart part = wrapper.getModelRenderer(); part != null; part = part.getParent()) path.add(part);
        Collections.reverse(path);
        return path;
    }

    protected BedrockPart getPart(String name) {
        ModelRendererWrapper wrapper = modelMap.get(name);
        return wrapper == null ? null : wrapper.getModelRenderer();
    }

    public void render(PoseStack poseStack, ItemDisplayContext transformType, VertexConsumer consumer, int light, int overlay) {
        root.render(poseStack, transformType, consumer, light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    /** Puts every part back to its loaded pose. */
    public void cleanAnimationTransform() {
        modelMap.values().forEach(wrapper -> wrapper.getModelRenderer().resetPose());
    }
}

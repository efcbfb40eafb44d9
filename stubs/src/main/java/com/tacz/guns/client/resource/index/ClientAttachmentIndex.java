// Stand-in for TACZ's ClientAttachmentIndex: what the client shows of an attachment (name, scope zooms and views,
// laser settings, model and texture).
package com.tacz.guns.client.resource.index;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.client.model.BedrockAttachmentModel;
import com.tacz.guns.client.resource.pojo.display.LaserConfig;
import net.minecraft.resources.ResourceLocation;

import java.util.Arrays;

public class ClientAttachmentIndex {
    private final String name;
    private final boolean scope;
    private final boolean sight;
    private final float[] zoom;
    /** The model view (1-based) of each zoom step. */
    private final int[] views;
    private final LaserConfig laserConfig;
    private final BedrockAttachmentModel attachmentModel;
    private final ResourceLocation modelTexture;

    /**
     * From an attachment of the data file: "name" (a lang key); for scopes "zoom": [..], "views": [..] and
     * "sight": true for a non-magnifying sight; for lasers "laser": {"can_edit", "color" "#RRGGBB"}; "model" (a node).
     */
    public ClientAttachmentIndex(ResourceLocation id, AttachmentType type, JsonObject json) {
        this.name = json.get("name").getAsString();
        this.sight = type == AttachmentType.SCOPE && json.has("sight") && json.get("sight").getAsBoolean();
        this.scope = type == AttachmentType.SCOPE && !sight;
        this.zoom = json.has("zoom") ? floats(json.getAsJsonArray("zoom")) : new float[]{1.0F};
        this.views = json.has("views") ? ints(json.getAsJsonArray("views")) : new int[]{1};
        JsonObject laser = json.getAsJsonObject("laser");
        this.laserConfig = laser == null ? null : new LaserConfig(laser.has("can_edit") && laser.get("can_edit").getAsBoolean(),
                laser.has("color") ? Integer.parseInt(laser.get("color").getAsString().substring(1), 16) : 0xFF0000);
        this.attachmentModel = json.has("model")
                ? new BedrockAttachmentModel(json.getAsJsonObject("model"), Arrays.stream(views).max().orElse(1)) : null;
        this.modelTexture = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/attachment/uv/" + id.getPath() + ".png");
    }

    private static float[] floats(JsonArray array) {
        float[] out = new float[array.size()];
        for (int i = 0; i < out.length; i++) out[i] = array.get(i).getAsFloat();
        return out;
    }

    private static int[] ints(JsonArray array) {
        int[] out = new int[array.size()];
        for (int i = 0; i < out.length; i++) out[i] = array.get(i).getAsInt();
        return out;
    }

    public String getName() { return name; }
    public boolean isScope() { return scope; }
    public boolean isSight() { return sight; }
    public float[] getZoom() { return zoom; }
    public int[] getViews() { return views; }
    public LaserConfig getLaserConfig() { return laserConfig; }
    public BedrockAttachmentModel getAttachmentModel() { return attachmentModel; }
    public ResourceLocation getModelTexture() { return modelTexture; }
}

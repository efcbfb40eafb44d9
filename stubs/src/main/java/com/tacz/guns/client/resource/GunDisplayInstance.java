// Stand-in for TACZ's GunDisplayInstance: how a gun is shown (its model and texture).
package com.tacz.guns.client.resource;

import com.google.gson.JsonObject;
import com.tacz.guns.client.model.BedrockGunModel;
import net.minecraft.resources.ResourceLocation;

public class GunDisplayInstance {
    private final BedrockGunModel gunModel;
    private final ResourceLocation modelTexture;

    public GunDisplayInstance(ResourceLocation gunId, JsonObject model) {
        this.gunModel = new BedrockGunModel(model);
        // The texture is built from the gun id here, while TACZ takes it from the gun's display
        // file.
        this.modelTexture = ResourceLocation.fromNamespaceAndPath(gunId.getNamespace(), "textures/gun/uv/" + gunId.getPath() + ".png");
    }

    public BedrockGunModel getGunModel() { return gunModel; }
    public ResourceLocation getModelTexture() { return modelTexture; }
}

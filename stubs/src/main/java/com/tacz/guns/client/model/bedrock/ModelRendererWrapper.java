// Stand-in for TACZ's ModelRendererWrapper: the entry of a model's node map, wrapping one part.
package com.tacz.guns.client.model.bedrock;

public class ModelRendererWrapper {
    private final BedrockPart modelRenderer;

    public ModelRendererWrapper(BedrockPart modelRenderer) {
        this.modelRenderer = modelRenderer;
    }

    public BedrockPart getModelRenderer() { return modelRenderer; }
}

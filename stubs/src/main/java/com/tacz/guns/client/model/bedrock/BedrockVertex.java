// Stand-in for TACZ's BedrockVertex: one corner of a model face, in model pixels, with its texture coordinates.
package com.tacz.guns.client.model.bedrock;

import org.joml.Vector3f;

public class BedrockVertex {
    public final Vector3f pos;
    public final float u;
    public final float v;

    public BedrockVertex(float x, float y, float z, float u, float v) {
        this.pos = new Vector3f(x, y, z);
        this.u = u;
        this.v = v;
    }
}

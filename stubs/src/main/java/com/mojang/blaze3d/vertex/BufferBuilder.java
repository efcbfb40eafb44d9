// Stand-in for Minecraft's BufferBuilder: collects the vertices of one mesh (position, texture coordinates, colour).
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    /** Per vertex: x, y, z, u, v, red, green, blue, alpha (0-255). */
    private final List<float[]> vertices = new ArrayList<>();

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    @Override public VertexConsumer addVertex(float x, float y, float z) {
        // Unset uv stays 0 and colour opaque white whatever the format, where Minecraft's throws
        // on a vertex missing a format element.
        vertices.add(new float[]{x, y, z, 0, 0, 255, 255, 255, 255});
        return this;
    }

    @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        float[] v = vertices.get(vertices.size() - 1);
        v[5] = red;
        v[6] = green;
        v[7] = blue;
        v[8] = alpha;
        return this;
    }

    @Override public VertexConsumer setUv(float u, float v) {
        vertices.get(vertices.size() - 1)[3] = u;
        vertices.get(vertices.size() - 1)[4] = v;
        return this;
    }

    public MeshData buildOrThrow() {
        if (vertices.isEmpty()) throw new IllegalStateException("BufferBuilder was empty");
        return new MeshData(mode, format, List.copyOf(vertices));
    }
}

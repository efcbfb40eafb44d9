// Stand-in for Minecraft's MeshData: a built mesh, ready to draw (vertices as BufferBuilder keeps them).
package com.mojang.blaze3d.vertex;

import java.util.List;

public record MeshData(VertexFormat.Mode mode, VertexFormat format, List<float[]> vertices) {
}

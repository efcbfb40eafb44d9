// Stand-in for Minecraft's MeshData: a built mesh, ready to draw.
package com.mojang.blaze3d.vertex;

public record MeshData(VertexFormat.Mode mode, VertexFormat format, int vertexCount) {
}

// Stand-in for Minecraft's BufferUploader: the stand-in renderer draws no 3D meshes, so drawing does nothing.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() {}

    public static void drawWithShader(MeshData mesh) {
    }
}

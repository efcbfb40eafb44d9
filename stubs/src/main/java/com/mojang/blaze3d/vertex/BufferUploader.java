// Stand-in for Minecraft's BufferUploader: draws an immediate mesh of GUI quads into the frame being painted.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.gui.GuiGraphics;

public final class BufferUploader {
    private BufferUploader() {}

    /** The quads are painted by GuiGraphics with the shader texture (see GuiGraphics.drawMesh). */
    public static void drawWithShader(MeshData mesh) {
        GuiGraphics.drawMesh(mesh);
    }
}

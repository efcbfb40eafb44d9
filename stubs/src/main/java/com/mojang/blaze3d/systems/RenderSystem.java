// Stand-in for Minecraft's RenderSystem: keeps the shader colour (GuiGraphics tints blits with it) and texture (for
// immediate meshes); other GL state calls do nothing.
package com.mojang.blaze3d.systems;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import java.util.function.Supplier;

public final class RenderSystem {
    private static final float[] shaderColor = {1, 1, 1, 1};
    private static ResourceLocation shaderTexture;

    private RenderSystem() {}

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        shaderColor[0] = red;
        shaderColor[1] = green;
        shaderColor[2] = blue;
        shaderColor[3] = alpha;
    }

    public static float[] getShaderColor() { return shaderColor; }

    /**
     * Unlike Minecraft's, setShader, clear and depth, blend and cull calls change no GL state
     * here; texture units besides 0 are dropped.
     */
    public static void setShader(Supplier<ShaderInstance> shader) {}
    public static void setShaderTexture(int unit, ResourceLocation texture) { if (unit == 0) shaderTexture = texture; }
    public static ResourceLocation getShaderTexture(int unit) { return unit == 0 ? shaderTexture : null; }
    public static void clear(int mask, boolean checkError) {}
    public static void enableDepthTest() {}
    public static void disableDepthTest() {}
    public static void enableBlend() {}
    public static void defaultBlendFunc() {}
    public static void enableCull() {}
    public static void disableCull() {}
}

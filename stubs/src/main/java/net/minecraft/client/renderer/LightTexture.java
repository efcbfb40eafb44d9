// Stand-in for Minecraft's LightTexture: the packed light value for full brightness.
package net.minecraft.client.renderer;

public final class LightTexture {
    private LightTexture() {}

    public static final int FULL_BRIGHT = 0xF000F0;
}

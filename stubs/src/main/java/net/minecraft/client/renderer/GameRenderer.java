// Stand-in for Minecraft's GameRenderer: the core shaders the mod selects.
package net.minecraft.client.renderer;

public class GameRenderer {
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color");

    public static ShaderInstance getPositionTexColorShader() { return POSITION_TEX_COLOR; }
}

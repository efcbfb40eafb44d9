// Stand-in for Minecraft's RenderType: names how a mesh is drawn and with which texture.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public final class RenderType {
    private final String name;
    private final ResourceLocation texture;

    private RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    /**
     * Each call builds a new instance with no equals or hashCode, unlike Minecraft, which caches
     * one per texture, so a buffer map keyed by these gets a fresh entry each time.
     */
    public static RenderType entityCutout(ResourceLocation texture) { return new RenderType("entity_cutout", texture); }
    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return new RenderType("entity_cutout_no_cull", texture); }
    public static RenderType entityTranslucent(ResourceLocation texture) { return new RenderType("entity_translucent", texture); }

    @Override public String toString() { return name + "[" + texture + "]"; }
}

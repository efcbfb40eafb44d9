// Stand-in for Minecraft's ResourceManager: resources are read from the class path at assets/<namespace>/<path>.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;

import java.util.Optional;

public interface ResourceManager {
    /** The stand-in game's resources: the class path (the mod's own and the stand-ins'). */
    ResourceManager CLASS_PATH = id -> Optional.ofNullable(ResourceManager.class.getClassLoader()
            .getResource("assets/" + id.getNamespace() + "/" + id.getPath())).map(Resource::new);

    Optional<Resource> getResource(ResourceLocation id);
}

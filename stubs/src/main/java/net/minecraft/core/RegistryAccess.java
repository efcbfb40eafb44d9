// Stand-in for Minecraft's RegistryAccess: the registries of a level; the stand-in keeps none of its own.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {};
}

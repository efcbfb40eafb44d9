// Stand-in for Minecraft's HolderLookup: only the Provider type that TACZ calls take.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}

// Stand-in for Minecraft's ComponentContents: what a text component holds (plain or translatable).
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The resolved text of these contents alone, without siblings. */
    String resolve();
}

// Stand-in for Bukkit's Material: the block types of the stand-in game's world.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, STONE, DIRT, GRASS_BLOCK, COBBLESTONE, OAK_PLANKS, OAK_LOG, SAND, GRAVEL, GLASS, BRICKS, TNT, OBSIDIAN, BEDROCK;

    /** The material for a block id such as "minecraft:stone" or "stone"; null when there is none. */
    public static Material matchMaterial(String name) {
        String plain = name.startsWith("minecraft:") ? name.substring("minecraft:".length()) : name;
        try {
            return valueOf(plain.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String blockId() { return "minecraft:" + name().toLowerCase(Locale.ROOT); }
}

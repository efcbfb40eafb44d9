// Stand-in for Bukkit's BlockData: the material and its data string.
package org.bukkit.block.data;

import org.bukkit.Material;

public class BlockData {
    private final Material material;

    public BlockData(Material material) {
        this.material = material;
    }

    public Material getMaterial() { return material; }
    public String getAsString() { return material.blockId(); }

    @Override public String toString() { return getAsString(); }
}

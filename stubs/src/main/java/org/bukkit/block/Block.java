// Stand-in for Bukkit's Block: the block now at a location, read from the server level.
package org.bukkit.block;

import net.minecraft.core.BlockPos;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class Block {
    private final Location location;

    public Block(Location location) {
        this.location = location;
    }

    public Material getType() {
        String id = location.getWorld().getHandle().getBlock(
                new BlockPos(location.getBlockX(), location.getBlockY(), location.getBlockZ()));
        Material material = Material.matchMaterial(id);
        return material != null ? material : Material.AIR;
    }

    public BlockData getBlockData() { return new BlockData(getType()); }

    public Location getLocation() { return location; }
}

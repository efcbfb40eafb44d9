// Stand-in for Minecraft's Level: a dimension, a side, and its blocks (block ids by position; air is absent).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.util.Map;
import java.util.TreeMap;
import java.util.Comparator;

public class Level {
    private static final ResourceLocation DIMENSION = ResourceLocation.fromNamespaceAndPath("minecraft", "dimension");
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", "the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", "the_end"));

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final Map<BlockPos, String> blocks = new TreeMap<>(
            Comparator.comparingInt(BlockPos::getY).thenComparingInt(BlockPos::getX).thenComparingInt(BlockPos::getZ));

    public Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return clientSide; }
    /**
     * Always the empty registry access, while Minecraft returns the world's loaded registries.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    /** The block id at pos, "minecraft:air" where there is none. */
    public String getBlock(BlockPos pos) { return blocks.getOrDefault(pos, "minecraft:air"); }

    /**
     * Any position is accepted here, while Minecraft refuses positions outside the build height.
     */
    public void setBlock(BlockPos pos, String blockId) {
        if (blockId.equals("minecraft:air")) blocks.remove(pos);
        else blocks.put(pos, blockId);
    }

    public boolean removeBlock(BlockPos pos) { return blocks.remove(pos) != null; }

    public Map<BlockPos, String> blocks() { return blocks; }
}

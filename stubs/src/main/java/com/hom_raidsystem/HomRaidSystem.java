// Stand-in for the HomRaidSystem Bukkit plugin, which the mod reaches by reflection: the chunks being raided,
// set from the console. A plugin that is off or not loaded throws from its check.
package com.hom_raidsystem;

import standin.StandInPlugin;

import java.util.HashSet;
import java.util.Set;

public class HomRaidSystem extends StandInPlugin {
    private static final Set<Long> RAIDED = new HashSet<>();

    public HomRaidSystem() {
        super("HomRaidSystem");
    }

    public static void setRaided(int chunkX, int chunkZ, boolean raided) {
        long key = ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
        if (raided) RAIDED.add(key);
        else RAIDED.remove(key);
    }

    public static boolean isChunkBeingRaided(int chunkX, int chunkZ) {
        requireEnabled("HomRaidSystem");
        return RAIDED.contains(((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL));
    }
}

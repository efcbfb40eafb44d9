// Stand-in for the HomWarGate Bukkit plugin, which the mod reaches by reflection: the zone of each chunk
// (spawn territory, wilderness, at war, or none of these) and whether the capture window is open. The console
// sets them; chunks default to none. A plugin that is off or not loaded throws from its checks.
package com.hom_wargate;

import standin.StandInPlugin;

import java.util.HashMap;
import java.util.Map;

public class HomWarGate extends StandInPlugin {
    public enum Zone { SPAWN, WILDERNESS, WAR, NONE }

    private static final Map<Long, Zone> ZONES = new HashMap<>();
    private static boolean captureWindowOpen;

    public HomWarGate() {
        super("HomWarGate");
    }

    private static long key(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    public static void setZone(int chunkX, int chunkZ, Zone zone) { ZONES.put(key(chunkX, chunkZ), zone); }

    public static void setCaptureWindowOpen(boolean open) { captureWindowOpen = open; }

    private static Zone zone(int chunkX, int chunkZ) {
        requireEnabled("HomWarGate");
        return ZONES.getOrDefault(key(chunkX, chunkZ), Zone.NONE);
    }

    public static boolean isSpawnTerritory(int chunkX, int chunkZ) { return zone(chunkX, chunkZ) == Zone.SPAWN; }
    public static boolean isWilderness(int chunkX, int chunkZ) { return zone(chunkX, chunkZ) == Zone.WILDERNESS; }
    public static boolean isAtWar(int chunkX, int chunkZ) { return zone(chunkX, chunkZ) == Zone.WAR; }

    public static boolean isCaptureWindowOpen() {
        requireEnabled("HomWarGate");
        return captureWindowOpen;
    }
}

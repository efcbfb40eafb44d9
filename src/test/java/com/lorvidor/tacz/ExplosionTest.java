/*
 * Checks, through console commands on a shared test game, which blocks an explosion removes and
 * which TACZ explosions are logged to CoreProtect's record list. Setup gives chunks 0 to 4 on row
 * z = 0 the zones spawn, wilderness, war, raid and none, with one stone block in each. Each
 * chunk's verdict can then be read from which stones survive. standingChunks maps the remaining
 * overworld blocks to their chunk x, and tests switch plugins and the capture window through
 * commands.
 */
package com.lorvidor.tacz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.coreprotect.CoreProtectAPI;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The war-zone gate on explosions, and the CoreProtect record of TACZ explosions. */
class ExplosionTest {
    /** One stone block in each chunk, on chunk row z = 0 (x = chunk * 16 + 8). */
    private static final String[] ZONES = {"spawn", "wilderness", "war", "raid", "none"};

    @BeforeEach
    void world() {
        World.run("plugin HomWarGate on", "plugin HomRaidSystem on", "plugin CoreProtect on", "capture open");
        for (int i = 0; i < ZONES.length; i++) {
            World.run("zone " + i + " 0 " + ZONES[i], "setblock " + (i * 16 + 8) + " 64 8 stone");
        }
        // The records are cleared after the setup commands, so each test sees only the records of
        // its own explosions.
        CoreProtectAPI.RECORDS.clear();
    }

    @AfterEach
    void clear() {
        World.game().server.overworld().blocks().clear();
        // Tests switch plugins off or to disabled, so all three are turned back on here.
        World.run("plugin HomWarGate on", "plugin HomRaidSystem on", "plugin CoreProtect on");
    }

    private static Set<Integer> standingChunks() {
        Set<Integer> chunks = new TreeSet<>();
        // The shift gives the chunk x: 72 >> 4 = 4 and -8 >> 4 = -1.
        for (BlockPos pos : World.game().server.overworld().blocks().keySet()) chunks.add(pos.getX() >> 4);
        return chunks;
    }

    @Test
    void explosionDestroysOnlyWhereTheChunkAllowsIt() {
        // Power 100 at x = 40 (chunk 2) reaches all five stones, so only the zone rules decide.
        World.run("explode 40 64 8 100 vanilla none");
        // spawn (0) and none (4) stand; wilderness, war with the window open, and raid fall.
        assertEquals(Set.of(0, 4), standingChunks());
    }

    @Test
    void warChunkNeedsTheCaptureWindow() {
        World.run("capture closed", "explode 40 64 8 100 vanilla none");
        assertEquals(Set.of(0, 2, 4), standingChunks());
    }

    @Test
    void missingOrDisabledPluginsDestroyNothingTheyWouldHaveAllowed() {
        World.run("plugin HomRaidSystem off", "explode 40 64 8 100 vanilla none");
        assertEquals(Set.of(0, 3, 4), standingChunks());
        // The wilderness stone fell in the first explosion and is set back at x = 24, while the
        // war stone is not replaced.
        World.run("plugin HomWarGate disabled", "setblock 24 64 8 stone", "explode 40 64 8 100 vanilla none");
        assertEquals(Set.of(0, 1, 3, 4), standingChunks());
    }

    @Test
    void negativeChunksKeepTheirOwnVerdict() {
        // Chunks (0,-1) and (-1,-1) would share a key if chunk z were not masked when packed.
        World.run("zone 0 -1 wilderness", "zone -1 -1 spawn", "setblock 8 64 -8 stone", "setblock -8 64 -8 stone",
                "explode 0 64 -8 20 vanilla none");
        Level level = World.game().server.overworld();
        // 8 >> 4 = 0 and -8 >> 4 = -1, so the wilderness block falls and the spawn block stays.
        assertEquals("minecraft:air", level.getBlock(new BlockPos(8, 64, -8)));
        assertEquals("minecraft:stone", level.getBlock(new BlockPos(-8, 64, -8)));
    }

    @Test
    void taczExplosionByAPlayerRecordsExactlyTheDestroyedBlocks() {
        World.run("explode 40 64 8 100 tacz Steve");
        List<String> recorded = CoreProtectAPI.RECORDS.stream()
                .map(e -> e.user() + " " + e.type() + " " + e.location()).sorted().toList();
        // The destroyed stones at x = 24, 40 and 56 are chunks 1 to 3; the spawn and none stones
        // are not recorded.
        assertEquals(List.of("Steve STONE world(24, 64, 8)", "Steve STONE world(40, 64, 8)", "Steve STONE world(56, 64, 8)"), recorded);
    }

    @Test
    void otherExplosionsAndSourcesAreNotRecorded() {
        World.run("explode 40 64 8 100 vanilla Steve");
        World.run("setblock 24 64 8 stone", "explode 40 64 8 100 tacz none");
        assertTrue(CoreProtectAPI.RECORDS.isEmpty());
        World.run("setblock 24 64 8 stone", "plugin CoreProtect disabled", "explode 40 64 8 100 tacz Steve");
        World.run("setblock 24 64 8 stone", "plugin CoreProtect off", "explode 40 64 8 100 tacz Steve");
        assertTrue(CoreProtectAPI.RECORDS.isEmpty());
    }

    @Test
    void recordGoesToTheWorldOfTheLevel() {
        // Chunk 0 is rezoned to wilderness so that the nether block at x = 8 may fall.
        World.run("zone 0 0 wilderness", "setblock 8 64 8 obsidian nether", "explode 8 64 8 5 tacz Steve nether");
        assertEquals(List.of("Steve OBSIDIAN world_nether(8, 64, 8)"), CoreProtectAPI.RECORDS.stream()
                .map(e -> e.user() + " " + e.type() + " " + e.location()).toList());
        World.run("explode 0 0 0 1 tacz Steve");
    }
}

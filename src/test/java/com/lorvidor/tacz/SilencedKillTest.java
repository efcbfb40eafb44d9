/*
 * Tests the rewrite of death messages after a silenced gun kill, and the rules that decide what
 * counts as silenced. Each test begins with a second player, Alex, and gives the local player,
 * Steve, an AK-47 in slots 0 and 40. It then waits until SilencedKillTracker is no longer pending,
 * so a window left by an earlier kill cannot rewrite this test's messages. Kill commands name the
 * victim first and the killer second, and their output holds each player's chat and death screen
 * text.
 */
package com.lorvidor.tacz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvidor.tacz.network.ClientMessageSilencedKillNotice;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Silenced kills in chat and on the death screen, and the server config lists. */
class SilencedKillTest {
    private static final String SILENCED = "Alex was killed by a silenced weapon";

    @BeforeEach
    void players() throws InterruptedException {
        World.run("player Alex", "hold 0", "give 0 tacz:ak47", "give 40 tacz:ak47");
        waitOutWindow();
    }

    @AfterEach
    void clear() {
        World.run("clear 0", "clear 40");
    }

    private static void waitOutWindow() throws InterruptedException {
        while (SilencedKillTracker.isPending()) Thread.sleep(50);
    }

    private static boolean silenced() {
        ServerPlayer steve = World.game().player;
        // Steve is passed as both entities of the tacz.bullet source, so the answer depends on the
        // gun and muzzle Steve holds.
        return SilencerDetection.isSilencedGunKill(new DamageSource("tacz.bullet", steve, steve));
    }

    @Test
    void silencedKillNamesOnlyTheVictimInEveryChatAndOnTheDeathScreen() {
        // The Ptilopsis counts through its data (see detectionRules), so both players' chat and
        // Alex's death screen get the rewrite.
        String out = World.run("attach 0 tacz:muzzle_ptilopsis", "kill Alex Steve");
        assertTrue(out.contains("chat of Steve: " + SILENCED) && out.contains("chat of Alex: " + SILENCED), out);
        assertTrue(out.contains("death screen of Alex: " + SILENCED), out);
    }

    @Test
    void otherKillKeepsItsMessage() {
        String out = World.run("attach 0 tacz:muzzle_flash_hider_a2", "kill Alex Steve");
        assertTrue(out.contains("chat of Alex: Alex was shot by Steve using AK-47"), out);
        assertTrue(out.contains("death screen of Alex: Alex was shot by Steve using AK-47"), out);
    }

    @Test
    void localVictimsDeathScreenShowsTheRewrite() {
        // Alex kills the local player with the AS Val, a gun on the silenced list, so the rewrite
        // reaches the local death screen.
        String out = World.run("as Alex give 0 tacz:asval", "kill Steve Alex");
        World.run("as Alex clear 0");
        assertTrue(out.contains("death screen of Steve: Steve was killed by a silenced weapon (respawned)"), out);
    }

    @Test
    void noticeMarksTheClientPending() throws InterruptedException {
        PacketDistributor.sendToPlayer(World.game().player, new ClientMessageSilencedKillNotice());
        assertTrue(SilencedKillTracker.isPending());
        waitOutWindow();
        assertFalse(SilencedKillTracker.isPending());
    }

    @Test
    void rewriteLastsTheWindowAndLeavesOtherMessages() throws InterruptedException {
        World.run("attach 0 tacz:muzzle_ptilopsis", "kill Alex Steve");
        assertTrue(World.run("say hello").contains("chat of Alex: hello"));
        // A death message inside the window is rewritten even when its own kill was not silenced.
        World.run("attach 0 tacz:muzzle_flash_hider_a2");
        assertTrue(World.run("kill Alex Steve").contains("chat of Alex: " + SILENCED));
        waitOutWindow();
        // Once the window has ended, the flash hider kill keeps its own message.
        assertTrue(World.run("kill Alex Steve").contains("chat of Alex: Alex was shot by Steve using AK-47"));
    }

    @Test
    void detectionRules() {
        // Each attach replaces the muzzle of the AK-47 in slot 0, and the verdict comes from the
        // muzzle's path, its data or the config lists.
        assertFalse(silenced(), "no muzzle");
        World.run("attach 0 tactical_ops:muzzle_suppressor_osprey");
        assertTrue(silenced(), "path names a suppressor");
        World.run("attach 0 tacz:muzzle_ptilopsis");
        assertTrue(silenced(), "data declares tacz:silence");
        World.run("attach 0 tacz:muzzle_compensator_trex");
        assertFalse(silenced(), "compensator");
        // The AS Val replaces the AK-47 in slot 0 and carries no muzzle, so only the gun list can
        // make it count.
        World.run("give 0 tacz:asval");
        assertTrue(silenced(), "gun listed in extraSilencedGunIds");
        // Slot 40 is the off-hand slot, and with slot 0 empty the AS Val there does not count.
        World.run("clear 0", "give 40 tacz:asval");
        assertFalse(silenced(), "only the main hand counts");
    }

    @Test
    void configListsAreReadFromTheFile() throws Exception {
        // The compensator is added to the attachment list and the gun list is emptied, then the
        // finally block writes the original text back.
        Path file = World.game().runDir.resolve("serverconfig/melon_tacz_additions-server.toml");
        String defaults = Files.readString(file);
        try {
            write(file, defaults.replace("extraSilencerAttachmentIds = []", "extraSilencerAttachmentIds = [\"tacz:muzzle_compensator_trex\"]")
                    .replace("extraSilencedGunIds = [\"tacz:asval\", \"tacz:vss\"]", "extraSilencedGunIds = []"));
            World.run("attach 0 tacz:muzzle_compensator_trex");
            assertTrue(silenced(), "attachment listed in the file");
            World.run("give 0 tacz:asval");
            assertFalse(silenced(), "gun list emptied in the file");
        } finally {
            write(file, defaults);
            World.run("inventory");
        }
    }

    private static void write(Path file, String text) throws Exception {
        // A random offset of up to 1,000,000 ms ahead makes it unlikely that two writes share a
        // modification time.
        Files.writeString(file, text);
        // The game reloads a config whose modification time changed.
        Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() + (long) (Math.random() * 1e6)));
    }

    @Test
    void deathTextRewriteKeys() {
        // Both TACZ bullet keys, with and without the item argument, and a literal shot-by text
        // become the same victim-only message, while the arrow key gives null, meaning no rewrite.
        Component victim = Component.literal("Alex");
        assertEquals(SILENCED, SilencedDeathText.rewrite(Component.translatable("death.attack.tacz.bullet.item", victim, "Steve", "AK")).getString());
        assertEquals(SILENCED, SilencedDeathText.rewrite(Component.translatable("death.attack.tacz.bullet", victim, "Steve")).getString());
        assertEquals(SILENCED, SilencedDeathText.rewrite(Component.literal("Alex was shot by Steve")).getString());
        assertNull(SilencedDeathText.rewrite(Component.translatable("death.attack.arrow", victim, "Steve")));
    }
}

/*
 * Tests how the refit key and the legacy refit key open screens, how the server answers the
 * creative equip and unequip payloads for the muzzle of slot 0, and when a refresh reaches the
 * screen. Each test starts in survival with an M4A1 held in slot 0. screenAfter and printed run
 * console commands and return either the open screen or the captured standard output. Refusal
 * tests change one condition at a time, so each assertion message names the rule that refused.
 */
package com.lorvidor.tacz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvidor.tacz.client.refit.GunRefitPreviewScreen;
import com.lorvidor.tacz.network.ClientMessageCreativeEquipAttachment;
import com.lorvidor.tacz.network.ClientMessageCreativeUnequipAttachment;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.client.gui.GunRefitScreen;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The refit key, the legacy refit key, the creative payloads and the refit refresh. */
class RefitTest {
    @BeforeEach
    void gun() {
        World.run("mode survival", "hold 0", "give 0 tacz:m4a1");
    }

    @AfterEach
    void clear() {
        Minecraft.getInstance().setScreen(null);
        // Binding the legacy key to -1 puts it back in the unbound state that
        // legacyKeyOpensTaczsRefitScreenOnceBound expects first.
        World.run("mode survival", "charging off", "clear 0", "bind key.melon_tacz_additions.legacy_refit -1");
    }

    private static Object screenAfter(String... commands) {
        // Closing first means a null result shows that the commands opened nothing, not that an
        // earlier screen stayed open.
        Minecraft.getInstance().setScreen(null);
        World.run(commands);
        return Minecraft.getInstance().screen;
    }

    @Test
    void refitKeyOpensThePreviewScreen() {
        assertInstanceOf(GunRefitPreviewScreen.class, screenAfter("key refit"));
    }

    @Test
    void refitKeyOpensNothingUnlessAllowed() {
        // Each call undoes the previous refusal and adds the next: an empty slot 1, then slot 0 in
        // spectator, then a locked gun, then charging.
        assertNull(screenAfter("hold 1", "key refit"), "holding nothing");
        assertNull(screenAfter("hold 0", "mode spectator", "key refit"), "spectating");
        assertNull(screenAfter("mode survival", "lock 0 on", "key refit"), "locked gun");
        assertNull(screenAfter("lock 0 off", "charging on", "key refit"), "charging");
        World.run("charging off");
        Minecraft.getInstance().setScreen(new GunRefitScreen());
        World.run("key refit");
        assertInstanceOf(GunRefitScreen.class, Minecraft.getInstance().screen, "another screen stays");
    }

    @Test
    void legacyKeyOpensTaczsRefitScreenOnceBound() {
        // run returns only the output of the last command, here the key press.
        assertTrue(World.run("key legacy").contains("unbound"));
        World.run("bind key.melon_tacz_additions.legacy_refit 71");
        assertInstanceOf(GunRefitScreen.class, screenAfter("key legacy"));
        assertNull(screenAfter("lock 0 on", "key legacy"), "locked gun");
        assertNull(screenAfter("lock 0 off", "mode spectator", "key legacy"), "spectating");
    }

    private static ResourceLocation muzzle() {
        ItemStack gun = World.game().player.getInventory().getItem(0);
        // Null when no muzzle is mounted, as the refusal tests rely on.
        return IGun.getIGunOrNull(gun).getAttachmentId(gun, AttachmentType.MUZZLE);
    }

    private static void equip(String id) {
        // Sends the payload for inventory slot 0 and the muzzle slot, and the tests read its
        // effect right after sending.
        PacketDistributor.sendToServer(new ClientMessageCreativeEquipAttachment(0, AttachmentType.MUZZLE, ResourceLocation.parse(id)));
    }

    @Test
    void creativeEquipAndUnequip() {
        World.run("mode creative");
        equip("tacz:muzzle_ptilopsis");
        assertEquals(ResourceLocation.parse("tacz:muzzle_ptilopsis"), muzzle());
        PacketDistributor.sendToServer(new ClientMessageCreativeUnequipAttachment(0, AttachmentType.MUZZLE));
        assertNull(muzzle());
    }

    @Test
    void creativePayloadsRefuseWhatTheRulesForbid() {
        // The equip is refused first for a survival player, then in creative for a grip in the
        // muzzle slot, then for a locked gun.
        equip("tacz:muzzle_ptilopsis");
        assertNull(muzzle(), "survival player");
        World.run("mode creative");
        equip("tacz:grip_vertical");
        assertNull(muzzle(), "not a muzzle the gun allows");
        World.run("lock 0 on");
        equip("tacz:muzzle_ptilopsis");
        assertNull(muzzle(), "locked gun");
        // The muzzle is mounted by command while the gun is unlocked, so the two refused unequips
        // that follow can be checked against it.
        World.run("lock 0 off", "attach 0 tacz:muzzle_ptilopsis", "lock 0 on");
        PacketDistributor.sendToServer(new ClientMessageCreativeUnequipAttachment(0, AttachmentType.MUZZLE));
        assertEquals(ResourceLocation.parse("tacz:muzzle_ptilopsis"), muzzle(), "locked gun keeps it");
        World.run("lock 0 off", "mode survival");
        PacketDistributor.sendToServer(new ClientMessageCreativeUnequipAttachment(0, AttachmentType.MUZZLE));
        assertEquals(ResourceLocation.parse("tacz:muzzle_ptilopsis"), muzzle(), "survival player keeps it");
    }

    @Test
    void refreshReachesOnlyAnOpenPreviewScreen() {
        // The event text is printed only while the preview screen is open; TACZ's own refit screen
        // gets no refresh.
        assertTrue(printed("key refit", "refresh").contains("attachment change event"));
        Minecraft.getInstance().setScreen(new GunRefitScreen());
        assertFalse(printed("refresh").contains("attachment change event"));
    }

    private static String printed(String... commands) {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush sends every print straight to the buffer, and the finally block puts
        // System.out back even when a command throws.
        System.setOut(new PrintStream(captured, true));
        try {
            World.run(commands);
        } finally {
            System.setOut(out);
        }
        return captured.toString();
    }
}

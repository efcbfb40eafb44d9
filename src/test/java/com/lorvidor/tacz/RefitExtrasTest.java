package com.lorvidor.tacz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import com.lorvidor.tacz.client.ArcanaSkinCompat;
import com.lorvidor.tacz.client.refit.GunRefitPreviewScreen;
import com.raiiiden.tacztf.TracerColor;
import com.raiiiden.tacztf.TracerSlot;
import com.tacz.guns.api.item.IAttachment;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.standin.TaczStandIn;
import com.tacz.guns.util.SlotAdapterHelper;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.ScreenDriver;

/**
 * The preview screen's extras on the sample data: pack filter, scope chips and lens, slot adapters, tracers,
 * laser colour and gun skin. The window is 960x540 GUI pixels; the side panel starts at x = 780.
 */
class RefitExtrasTest {
    private static final int PANEL_X = 780;

    @AfterEach
    void clear() {
        Minecraft.getInstance().setScreen(null);
        Inventory inventory = World.game().player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) inventory.setItem(i, ItemStack.EMPTY);
        World.run("mode survival");
    }

    /** Gives the gun in slot 0 with the attachments mounted, holds it and opens the preview screen. */
    private static ItemStack open(String gun, String... attachments) {
        World.run("give 0 " + gun, "hold 0");
        for (String attachment : attachments) World.run("attach 0 " + attachment);
        World.run("key refit");
        return gun();
    }

    private static ItemStack gun() {
        return World.game().player.getInventory().getItem(0);
    }

    /** A member of the open screen (a field, or a method called with the arguments), read by reflection. */
    @SuppressWarnings("unchecked")
    private static <T> T screen(String member, Object... args) {
        try {
            ScreenDriver.render();
            for (Method m : GunRefitPreviewScreen.class.getDeclaredMethods()) {
                if (m.getName().equals(member) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return (T) m.invoke(Minecraft.getInstance().screen, args);
                }
            }
            Field f = GunRefitPreviewScreen.class.getDeclaredField(member);
            f.setAccessible(true);
            return (T) f.get(Minecraft.getInstance().screen);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void click(int[] rect, boolean local) {
        int x = rect[0] + (local ? rect[2] / 2 : (rect[2] - rect[0]) / 2);
        int y = rect[1] + (local ? rect[3] / 2 : (rect[3] - rect[1]) / 2);
        World.run("click " + (local ? PANEL_X + x : x) + " " + y);
    }

    /** Clicks the slot bar's button of the slot, or the tracer chip for null. */
    private static void pick(AttachmentType type) {
        List<AttachmentType> types = screen("slotBarTypes");
        List<int[]> rects = screen("slotBarRects");
        click(type == null ? screen("tracerChipRect") : rects.get(types.indexOf(type)), false);
    }

    /** Clicks the chip of the scope chip row with this id. */
    private static void chip(String id) {
        List<String> ids = screen("scopeChipIds");
        List<int[]> rects = screen("scopeChipRects");
        click(rects.get(ids.indexOf(id)), true);
    }

    /** Clicks the n-th row of the panel's list (0 = the first). */
    private static void row(int n) {
        int top = screen("listTop");
        World.run("click " + (PANEL_X + 90) + " " + (top + n * 20 + 10));
    }

    private static ResourceLocation mounted(AttachmentType type) {
        return IGun.getIGunOrNull(gun()).getAttachmentId(gun(), type);
    }

    @Test
    void packFilterIsSavedAndReadBackWithLabelsFromPackInfoPackFileOrNamespace() throws Exception {
        open("tacz:m4a1");
        pick(AttachmentType.SCOPE);
        World.run("click " + (PANEL_X + 90) + " 44");
        int top = screen("listTop");
        // Packs are listed by namespace below the select-all band: gunsmith_works, ironworks, tactical_ops, tacz.
        World.run("click " + (PANEL_X + 90) + " " + (top + 18 + 14 + 7));
        Path file = World.game().runDir.resolve("config/melon_tacz_additions-pack-filter.json");
        assertEquals("{\"hiddenPacks\":[\"ironworks\"]}", Files.readString(file));
        assertEquals(Set.of("ironworks"), screen("loadHiddenPacks"));
        World.run("click " + (PANEL_X + 90) + " " + (top + 18 + 14 + 7));
        assertEquals("{\"hiddenPacks\":[]}", Files.readString(file));
        // tactical_ops has pack info and a pack folder, ironworks only a pack zip, gunsmith_works neither.
        assertEquals(List.of("Tactical Ops", "Ironworks Armory", "Gunsmith Works"),
                List.of(screen("resolvePackLabel", "tactical_ops"), screen("resolvePackLabel", "ironworks"),
                        screen("resolvePackLabel", "gunsmith_works")));
    }

    @Test
    void scopeChipsFilterTheScopeList() {
        World.run("mode creative");
        open("tacz:m4a1");
        pick(AttachmentType.SCOPE);
        chip("thermal");
        row(0);
        chip("thermal");
        assertEquals(ResourceLocation.parse("tacz:scope_reap_ir"), mounted(AttachmentType.SCOPE));
    }

    @Test
    void aChipLeftOnThatTheNextCandidatesDoNotShowNoLongerFilters() {
        World.run("mode creative");
        open("tacz:m4a1");
        pick(AttachmentType.SCOPE);
        chip("thermal");
        Minecraft.getInstance().setScreen(null);
        // The AK's dovetail takes only the PSO-1, a 4x scope: no chip is shown, and the scope stays listed.
        World.run("give 1 tacz:ak47", "hold 1", "key refit");
        pick(AttachmentType.SCOPE);
        assertEquals(List.of(), screen("scopeChipIds"));
        row(0);
        ItemStack ak = World.game().player.getInventory().getItem(1);
        assertEquals(ResourceLocation.parse("tacz:scope_pso1"), IGun.getIGunOrNull(ak).getAttachmentId(ak, AttachmentType.SCOPE));
    }

    @Test
    void variableRangeFromTheScopesConfigPutsTheScopeInItsTopMagnification() {
        World.run("mode creative");
        open("tacz:m4a1");
        pick(AttachmentType.SCOPE);
        chip("m6");
        // Leupold 8x, Vudu 1-3-6x, then the Razor, a 1x scope in the data whose config gives it 1-8x.
        row(2);
        chip("m6");
        assertEquals(ResourceLocation.parse("tactical_ops:scope_razor_lpvo"), mounted(AttachmentType.SCOPE));
    }

    @Test
    void lensShowsTheReticleCyclesZoomOnClickAndSavesItsPlace() throws Exception {
        open("tacz:m4a1", "tacz:scope_vudu");
        int toggle = screen("scopeToggleX");
        World.run("click " + (toggle + 4) + " 532");
        int[] lens = screen("scopePreviewRect");
        int cx = (lens[0] + lens[2]) / 2;
        int cy = (lens[1] + lens[3]) / 2;
        // The Vudu's first view is a centre dot, painted from its model into the lens.
        assertEquals(0x000000, ScreenDriver.render().getRGB(cx * 2, cy * 2) & 0xFFFFFF);
        float[] zooms = new float[4];
        for (int i = 0; i < zooms.length; i++) {
            zooms[i] = screen("scopePreviewZoom");
            World.run("click " + cx + " " + cy);
        }
        assertEquals("[1.0, 3.0, 6.0, 1.0]", Arrays.toString(zooms));
        World.run("drag " + cx + " " + cy + " " + (cx - 96) + " " + (cy + 54));
        Path file = World.game().runDir.resolve("config/melon_tacz_additions-scope-view.json");
        assertEquals("{\"enabled\":true,\"x\":" + (lens[0] - 96) / 960f + ",\"y\":" + (lens[1] + 54) / 540f + "}",
                Files.readString(file));
        World.run("click " + (toggle + 4) + " 532");
        assertTrue(Files.readString(file).startsWith("{\"enabled\":false"));
    }

    @Test
    void adapterChoiceChangesWhatTheSlotTakes() {
        World.run("mode creative");
        open("tacz:ak47");
        pick(AttachmentType.SCOPE);
        List<int[]> adapters = screen("adapterRects");
        click(adapters.get(1), true);
        // The dovetail slot took only the PSO-1; with the rail mount the list starts with the rail scopes.
        row(0);
        assertEquals(ResourceLocation.parse("tacz:ak_rail_mount"), SlotAdapterHelper.getSlotAdapter(gun(), AttachmentType.SCOPE));
        assertEquals(ResourceLocation.parse("tacz:sight_rmr_dot"), mounted(AttachmentType.SCOPE));
    }

    @Test
    void tracerPopupLoadsOwnedTracersAndUnloads() {
        World.run("give 2 tacztf:tracer_red 16", "give 3 tacztf:tracer_blue 8");
        open("tacz:m4a1");
        pick(null);
        List<int[]> cells = screen("tracerCellRects");
        click(cells.get(1), false);
        assertEquals(TracerColor.BLUE, TracerSlot.get(gun()));
        click(cells.get(0), false);
        assertEquals(TracerColor.RED, TracerSlot.get(gun()));
        click(screen("tracerUnloadRect"), false);
        assertNull(TracerSlot.get(gun()));
        Inventory inventory = World.game().player.getInventory();
        // One of each was taken; the blue came back when the red went in, the red on unloading.
        assertEquals("[1 Blue Tracer, 15 Red Tracer, 7 Blue Tracer, 1 Red Tracer]", List.of(inventory.getItem(1),
                inventory.getItem(2), inventory.getItem(3), inventory.getItem(4)).toString());
    }

    @Test
    void laserColourFromTheSlidersIsSentOnClose() {
        open("tacz:m4a1", "tacz:laser_peq15");
        pick(AttachmentType.LASER);
        World.run("drag 425 486 500 486");
        PrintStream out = System.out;
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        System.setOut(new PrintStream(sent, true));
        try {
            World.run("key esc");
        } finally {
            System.setOut(out);
        }
        assertTrue(sent.toString().contains("C2S tacz:laser_color"), sent.toString());
        ItemStack laser = IGun.getIGunOrNull(gun()).getAttachment(null, gun(), AttachmentType.LASER);
        assertNotEquals(0xFF2020, IAttachment.getIAttachmentOrNull(laser).getLaserColor(laser));
    }

    @Test
    void skinTextureOnlyWhenItsResourceExists() {
        World.game();
        assertEquals(ResourceLocation.parse("taczexpands:textures/gun/skin/ak47_tiger.png"),
                ArcanaSkinCompat.resolveSkinTexture(TaczStandIn.createStack(ResourceLocation.parse("tacz:ak47"))));
        // The M4A1's skin names a texture that no pack ships; the AS Val has none.
        assertNull(ArcanaSkinCompat.resolveSkinTexture(TaczStandIn.createStack(ResourceLocation.parse("tacz:m4a1"))));
        assertNull(ArcanaSkinCompat.resolveSkinTexture(TaczStandIn.createStack(ResourceLocation.parse("tacz:asval"))));
    }
}

/*
 * Drives the refit preview screen as a player would, with console commands for keys, typing,
 * clicks and waits, and checks the texts that each fresh frame draws. open presses the refit key
 * on slot 0, texts renders a frame and reads what it drew, and click finds a drawn label and
 * clicks just inside it. Tests read slot labels, stat lines, list rows with an X after not-owned
 * entries, and the inventory listing. The after-each step closes the screen and empties slots 0 to
 * 3, which the tests fill.
 */
package com.lorvidor.tacz.client.refit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.lorvidor.tacz.World;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.ScreenDriver;

/** The refit preview screen, driven through the stand-in game as a player would: keys, clicks on what it draws. */
class PreviewScreenTest {
    @AfterEach
    void reset() {
        Minecraft.getInstance().setScreen(null);
        World.run("mode survival", "hold 0", "clear 0", "clear 1", "clear 2", "clear 3");
    }

    /** Opens the screen on the gun in slot 0 with the refit key and lets the opening animation end. */
    private static void open() {
        World.run("hold 0", "key refit", "wait 800");
        assertInstanceOf(GunRefitPreviewScreen.class, Minecraft.getInstance().screen);
    }

    /** The texts a fresh frame draws inside the window, in drawing order. */
    private static List<String> texts() {
        World.run("screen");
        return ScreenDriver.lastText().stream().map(GuiGraphics.Drawn::text).toList();
    }

    /** Clicks the last drawn text equal to {@code text} and waits for the panel to settle. */
    private static void click(String text) {
        List<String> seen = texts();
        // reduce keeps the last match, so a label drawn twice is clicked where it was drawn last;
        // seen is read first so the error lists the frame's texts.
        GuiGraphics.Drawn at = ScreenDriver.lastText().stream().filter(d -> d.text().equals(text)).reduce((a, b) -> b)
                .orElseThrow(() -> new AssertionError(text + " is not drawn: " + seen));
        // The 2 and 4 pixel offset puts the click inside the text's box rather than on its corner.
        World.run("click " + (at.x() + 2) + " " + (at.y() + 4), "wait 300");
    }

    @Test
    void refitKeyOpensTheScreenWhichDrawsSlotsDiagramsAndHintsAndClosesAfterItsAnimation() {
        World.run("give 0 tacz:ak47", "attach 0 tacz:extended_mag_1");
        open();
        List<String> drawn = texts();
        // The extended magazine shows as a green bonus after the capacity, since §a is the green
        // format code.
        assertTrue(drawn.containsAll(List.of("Scope", "Muzzle", "Stock", "Grip", "Laser", "Magazine", "Fire mode: Auto",
                "31 §a(+10)", "0.20s", "[Hide stats]")), drawn.toString());
        assertTrue(drawn.stream().anyMatch(s -> s.startsWith("Left drag: rotate")), drawn.toString());
        click("[Hide stats]");
        assertFalse(texts().contains("Fire mode: Auto"));

        // Escape starts the closing animation: the screen is still open right after, and gone
        // after 300 ms and one frame.
        World.run("key esc");
        assertInstanceOf(GunRefitPreviewScreen.class, Minecraft.getInstance().screen);
        World.run("wait 300", "screen");
        assertNull(Minecraft.getInstance().screen);
    }

    @Test
    void aGunWithoutModelGetsTheNoModelMessageOnScreen() {
        World.run("give 0 tacz:prototype_smg");
        open();
        assertTrue(texts().contains("No model for this gun"), texts().toString());
    }

    @Test
    void panelListsOwnedCompatibleThenNotOwnedCompatibleAndLeavesTheRestOut() {
        World.run("give 0 tacz:m4a1", "give 1 tacz:scope_acog_ta31", "give 2 tacz:scope_pso1", "give 3 tacz:grip_vertical");
        open();
        click("Scope");
        List<String> drawn = texts();
        int owned = drawn.indexOf("ACOG TA31 4x");
        // An owned entry has no X after its name, and each not-owned one is listed after it with
        // an X next.
        assertTrue(owned >= 0 && !drawn.get(owned + 1).equals("X"), drawn.toString());
        for (String notOwned : List.of("RMR Red Dot", "Leupold 8x Scope", "Vudu 1-6x Variable Scope", "PVS-14 Night Vision")) {
            int row = drawn.indexOf(notOwned);
            assertTrue(row > owned && drawn.get(row + 1).equals("X"), notOwned + " in " + drawn);
        }
        // The PSO-1 is owned but does not fit the M4A1, and the grip belongs to another slot, so
        // neither is listed.
        assertFalse(drawn.contains("PSO-1 4x Scope") || drawn.contains("Vertical Grip"), drawn.toString());
    }

    @Test
    void aSlotWithNothingCompatibleSaysSo() {
        World.run("give 0 tacz:vss");
        open();
        click("Stock");
        assertTrue(texts().contains("Nothing compatible"));
    }

    @Test
    void survivalInstallsAndUnloadsThroughTaczCreativeThroughTheModsPayloads() {
        World.run("give 0 tacz:ak47", "attach 0 tacz:muzzle_ptilopsis", "give 1 tacz:muzzle_flash_hider_a2");
        open();
        click("Muzzle");
        click("A2 Flash Hider");
        String inventory = World.run("inventory");
        // Installing the owned flash hider sends the mounted Ptilopsis to slot 1, where the hider
        // was, and unloading the hider later puts it in slot 2.
        assertTrue(inventory.contains("0: 1 AK-47 [tacz:ak47, muzzle: tacz:muzzle_flash_hider_a2]")
                && inventory.contains("1: 1 Ptilopsis Sound Moderator"), inventory);
        click("Unload: A2 Flash Hider");
        inventory = World.run("inventory");
        assertTrue(inventory.contains("0: 1 AK-47 [tacz:ak47]") && inventory.contains("2: 1 A2 Flash Hider"), inventory);

        World.run("mode creative");
        // In creative the Osprey is installed without being owned, and unloading it adds nothing
        // to slot 3.
        click("Osprey Suppressor");
        assertTrue(World.run("inventory").contains("0: 1 AK-47 [tacz:ak47, muzzle: tactical_ops:muzzle_suppressor_osprey]"));
        click("Unload: Osprey Suppressor");
        inventory = World.run("inventory");
        assertTrue(inventory.contains("0: 1 AK-47 [tacz:ak47]") && !inventory.contains("3: "), inventory);
    }

    @Test
    void survivalClickOnANotOwnedOnePreviewsItInTheDiagramsOnlyUntilStopped() {
        World.run("give 0 tacz:ak47");
        open();
        click("Muzzle");
        click("Ptilopsis Sound Moderator");
        List<String> drawn = texts();
        // The diagram shows the previewed value with its change, 2.30 against the base 2.50, while
        // the gun itself stays without a muzzle.
        assertTrue(drawn.containsAll(List.of("Previewing (not owned): Ptilopsis Sound Moderator", "2.30 (-0.20)")), drawn.toString());
        assertFalse(World.run("inventory").contains("muzzle"));
        click("Stop previewing: Ptilopsis Sound Moderator");
        drawn = texts();
        assertTrue(drawn.contains("2.50") && drawn.stream().noneMatch(s -> s.startsWith("Previewing")), drawn.toString());
    }

    @Test
    void searchFiltersTheListAndBackspaceUndoesIt() {
        World.run("give 0 tacz:ak47");
        open();
        click("Muzzle");
        World.run("type osp");
        List<String> drawn = texts();
        assertTrue(drawn.contains("Osprey Suppressor") && !drawn.contains("T-Rex Compensator"), drawn.toString());
        // Three backspaces remove the three typed letters, bringing back the placeholder and the
        // full list.
        World.run("key backspace", "key backspace", "key backspace");
        drawn = texts();
        assertTrue(drawn.contains("Search...") && drawn.contains("T-Rex Compensator"), drawn.toString());
    }

    @Test
    void aGunMovedOutOfItsSlotLeavesOnlyTheGunGoneMessage() {
        World.run("give 0 tacz:ak47");
        open();
        World.run("give 0 tacz:stock_crane");
        // Once slot 0 no longer holds the gun, the frame draws only this message, and it still
        // does after an AK-47 is put back and cleared again.
        assertEquals(List.of("The gun is no longer in its slot"), texts());
        World.run("give 0 tacz:ak47", "clear 0");
        assertEquals(List.of("The gun is no longer in its slot"), texts());
    }
}

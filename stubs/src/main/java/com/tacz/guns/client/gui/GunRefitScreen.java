// Stand-in for TACZ's GunRefitScreen: the refit screen; shows its title and counts the server's refreshes.
package com.tacz.guns.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class GunRefitScreen extends Screen {
    private int refreshes;

    public GunRefitScreen() {
        super(Component.translatable("gui.tacz.gun_refit.title"));
    }

    /** The server changed the gun's attachments: the screen reads them again. */
    public void refresh() {
        refreshes++;
        System.out.println("[tacz] refit screen refreshed (" + refreshes + ")");
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawCenteredString(font, title.getString(), width / 2, 20, 0xFFFFFFFF);
    }

    @Override public boolean isPauseScreen() { return false; }
}

// Stand-in for TACZ's InputExtraCheck: whether key presses reach the game (a world is loaded and no screen is open).
package com.tacz.guns.util;

import net.minecraft.client.Minecraft;

public final class InputExtraCheck {
    private InputExtraCheck() {}

    public static boolean isInGame() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.level != null && minecraft.player != null && minecraft.screen == null;
    }
}

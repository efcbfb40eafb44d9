// Stand-in for TACZ's RefitKey: the refit key; a press opens the refit screen for the gun in the main hand.
package com.tacz.guns.client.input;

import com.mojang.blaze3d.platform.InputConstants;
import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.gui.GunRefitScreen;
import com.tacz.guns.util.InputExtraCheck;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.event.InputEvent;
import org.lwjgl.glfw.GLFW;

public final class RefitKey {
    public static final KeyMapping REFIT_KEY = new KeyMapping("key.tacz.refit.desc", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_Z, "key.category.tacz");

    private RefitKey() {}

    /** Game-bus listener for key input: a press of the refit key. */
    public static void onKeyPress(InputEvent.Key event) {
        if (event.getAction() == GLFW.GLFW_PRESS && REFIT_KEY.matches(event.getKey(), event.getScanCode())) {
            onRefitPress();
        }
    }

    /** Opens the refit screen when in game, holding a gun that is not locked, and not charging a shot. */
    public static void onRefitPress() {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (!InputExtraCheck.isInGame() || player.isSpectator() || !IGun.mainHandHoldGun(player)) return;
        if (IGun.getIGunOrNull(player.getMainHandItem()).hasAttachmentLock(player.getMainHandItem())) return;
        if (IClientPlayerGunOperator.fromLocalPlayer(player).isCharging()) return;
        minecraft.setScreen(new GunRefitScreen());
    }
}

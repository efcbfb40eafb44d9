/*
 * Adds a client-only key mapping, unbound by default, that opens TaCZ's gun refit screen from
 * gameplay. The MOD-bus Registration class registers the shared mapping at startup, and the
 * GAME-bus InputHandler then checks each key event against it. The screen opens only on a fresh
 * press while in game, not spectating, with a gun in the main hand, no screen open and no
 * attachment lock on that gun.
 */
package com.lorvidor.tacz.client;

import com.lorvidor.tacz.MelonTaczAdditionsMod;
import com.mojang.blaze3d.platform.InputConstants;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.gui.GunRefitScreen;
import com.tacz.guns.util.InputExtraCheck;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;

import org.lwjgl.glfw.GLFW;

public final class ClientKeyBindings {

    /**
     * Shared by both nested classes; UNKNOWN leaves the key unbound until the player assigns one,
     * and IN_GAME limits conflict checks to in-game mappings.
     */
    public static final KeyMapping LEGACY_REFIT_KEY = new KeyMapping(
            "key.melon_tacz_additions.legacy_refit",
            KeyConflictContext.IN_GAME,
            KeyModifier.NONE,
            InputConstants.UNKNOWN,
            "key.category.tacz"
    );

    private ClientKeyBindings() {
    }

    @EventBusSubscriber(modid = MelonTaczAdditionsMod.MODID, bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {

        @SubscribeEvent
        public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
            event.register(LEGACY_REFIT_KEY);
        }

    }

    @EventBusSubscriber(modid = MelonTaczAdditionsMod.MODID, bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
    public static final class InputHandler {

        @SubscribeEvent
        public static void onKeyInput(InputEvent.Key event) {
            // Only the initial press counts, so holding the key does not reopen the screen on each
            // repeat or release.
            if (event.getAction() != GLFW.GLFW_PRESS) {
                return;
            }
            if (!LEGACY_REFIT_KEY.matches(event.getKey(), event.getScanCode())) {
                return;
            }
            LocalPlayer player = Minecraft.getInstance().player;
            // The player is null before a world is joined.
            if (player == null || player.isSpectator() || !InputExtraCheck.isInGame()) {
                return;
            }
            // An open screen, including the refit screen itself, is never replaced.
            if (!IGun.mainHandHoldGun(player) || Minecraft.getInstance().screen != null) {
                return;
            }
            IGun iGun = IGun.getIGunOrNull(player.getMainHandItem());
            // A gun with its attachments locked cannot be refitted.
            if (iGun != null && iGun.hasAttachmentLock(player.getMainHandItem())) {
                return;
            }
            Minecraft.getInstance().setScreen(new GunRefitScreen());
        }

    }

}

package com.lorvidor.tacz.client;

import com.lorvidor.tacz.MelonTaczAdditionsMod;
import com.mojang.blaze3d.platform.InputConstants;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.gui.GunRefitScreen;
import com.tacz.guns.util.InputExtraCheck;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/**
 * A second key that opens TACZ's own GunRefitScreen, needed because RefitKeyRedirectMixin makes
 * TACZ's refit key open the preview screen instead.
 */
public final class ClientKeyBindings {

    /**
     * Grouped under TACZ's key category in the controls menu. IN_GAME limits conflicts to gameplay
     * bindings.
     */
    public static final KeyMapping LEGACY_REFIT_KEY = new KeyMapping(
            "key.melon_tacz_additions.legacy_refit",
            KeyConflictContext.IN_GAME,
            KeyModifier.NONE,
            InputConstants.f_84822_,
            "key.category.tacz"
    );

    private ClientKeyBindings() {
    }

    @Mod.EventBusSubscriber(modid = MelonTaczAdditionsMod.MODID, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {

        @SubscribeEvent
        public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
            // Key mappings must be registered on the MOD bus event, or the binding never appears
            // in the controls menu.
            event.register(LEGACY_REFIT_KEY);
        }

    }

    @Mod.EventBusSubscriber(modid = MelonTaczAdditionsMod.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class InputHandler {

        @SubscribeEvent
        public static void onKeyInput(InputEvent.Key event) {
            // Reacts only to the initial press; repeats and releases are ignored.
            if (event.getAction() != GLFW.GLFW_PRESS) {
                return;
            }
            if (!LEGACY_REFIT_KEY.m_90832_(event.getKey(), event.getScanCode())) {
                return;
            }
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            // Same gating as RefitKeyRedirectMixin, except this key never closes an open refit
            // screen.
            if (player == null || player.m_5833_() || !InputExtraCheck.isInGame()) {
                return;
            }
            // Only with a gun in hand and no other screen open.
            if (!IGun.mainHandHoldGun(player) || Minecraft.m_91087_().f_91080_ != null) {
                return;
            }
            IGun iGun = IGun.getIGunOrNull(player.m_21205_());
            // A gun with an attachment lock cannot be refitted, so no screen opens.
            if (iGun != null && iGun.hasAttachmentLock(player.m_21205_())) {
                return;
            }
            Minecraft.m_91087_().m_91152_(new GunRefitScreen());
        }

    }

}

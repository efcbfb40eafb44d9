/*
 * Takes over the refit key's press handler at its start. For a matching key press, the original
 * handler never runs. Instead, a GunRefitPreviewScreen opens when the player holds a gun without
 * an attachment lock and no screen is showing; outside the in-game state, any open GunRefitScreen
 * is closed.
 */
package com.lorvidor.tacz.mixin;

import com.lorvidor.tacz.client.refit.GunRefitPreviewScreen;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.gui.GunRefitScreen;
import com.tacz.guns.client.input.RefitKey;
import com.tacz.guns.util.InputExtraCheck;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.client.event.InputEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RefitKey.class, remap = false)
public class RefitKeyRedirectMixin {

    @Inject(method = "onRefitPress", at = @At("HEAD"), cancellable = true, remap = false)
    private static void melon_tacz$openOurScreenInstead(InputEvent.Key event, CallbackInfo ci) {
        // 只处理按键按下事件
        if (event.getAction() != 1) {
            return;
        }
        // For other keys the method returns without cancelling, so the original handler still
        // runs.
        if (!RefitKey.REFIT_KEY.m_90832_(event.getKey(), event.getScanCode())) {
            return;
        }

        // Cancelling comes before the player checks, so the original handler stays skipped even
        // when nothing below acts.
        ci.cancel(); // 阻止原方法执行

        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || player.m_5833_()) {
            return;
        }

        if (!InputExtraCheck.isInGame()) {
            // 关闭已打开的改装屏幕
            if (Minecraft.m_91087_().f_91080_ instanceof GunRefitScreen refitScreen) {
                refitScreen.m_7379_(); // 调用 onClose()
            }
            return;
        }
        
        // Requiring no open screen stops a repeated press from stacking a new preview over an
        // existing one.
        if (IGun.mainHandHoldGun(player) && Minecraft.m_91087_().f_91080_ == null) {
            IGun iGun = IGun.getIGunOrNull(player.m_21205_());
            if (iGun != null && iGun.hasAttachmentLock(player.m_21205_())) {
                return; // 枪械被锁定，不允许预览
            }

            Minecraft.m_91087_().m_91152_(new GunRefitPreviewScreen());
        }
    }
}

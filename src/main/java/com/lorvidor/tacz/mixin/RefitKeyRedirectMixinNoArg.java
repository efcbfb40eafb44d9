package com.lorvidor.tacz.mixin;

import com.lorvidor.tacz.client.refit.GunRefitPreviewScreen;
import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.input.RefitKey;
import com.tacz.guns.util.InputExtraCheck;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces TACZ's {@code RefitKey.onRefitPress} handler: the original never runs, and our
 * preview screen opens instead when the player is in game, not spectating, and holds a gun
 * that is not charging and has no attachment lock.
 */
@Mixin(value = RefitKey.class, remap = false)
public class RefitKeyRedirectMixinNoArg {

    @Inject(method = "onRefitPress", at = @At("HEAD"), cancellable = true, remap = false)
    private static void melon_tacz$openOurScreenInstead(CallbackInfo ci) {
        // Always cancel so TACZ's handler does not run.
        ci.cancel();

        // Only when in game, not spectating and holding a gun
        if (!InputExtraCheck.isInGame()) return;
        // Null when no world is loaded.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || player.isSpectator() || !IGun.mainHandHoldGun(player)) return;
        // Not while a shot is charging.
        IClientPlayerGunOperator operator = IClientPlayerGunOperator.fromLocalPlayer(player);
        // A charging shot blocks the screen.
        if (operator.isCharging()) return;
        // Nothing on a gun with an attachment lock.
        ItemStack stack = player.getMainHandItem();
        // Checked for null separately from mainHandHoldGun.
        IGun iGun = IGun.getIGunOrNull(stack);
        if (iGun != null && iGun.hasAttachmentLock(stack)) return;
        // Reached only after every check above has passed.
        Minecraft.getInstance().setScreen(new GunRefitPreviewScreen());
    }
}

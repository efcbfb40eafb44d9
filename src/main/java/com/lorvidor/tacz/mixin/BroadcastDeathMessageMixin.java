package com.lorvidor.tacz.mixin;

import com.lorvidor.tacz.SilencedDeathText;
import com.lorvidor.tacz.SilencedKillTracker;

import net.minecraft.network.chat.Component;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While a silenced kill is pending, replaces a system broadcast with its rewritten form
 * from {@link SilencedDeathText}.
 */
@Mixin(PlayerList.class)
public class BroadcastDeathMessageMixin {

    @Inject(method = "broadcastSystemMessage(Lnet/minecraft/network/chat/Component;Z)V", at = @At("HEAD"), cancellable = true)
    private void melon_tacz$rewriteSilencedKillBroadcast(Component component, boolean overlay, CallbackInfo ci) {
        // With no pending silenced kill, every system message passes through unchanged.
        if (!SilencedKillTracker.isPending()) {
            return;
        }
        // The re-broadcast below goes through this injector again while the kill is still pending.
        Component rewritten = SilencedDeathText.rewrite(component);
        if (rewritten == null) {
            // A null from rewrite means the message is left for the original broadcast.
            return; // not a recognised death message — broadcast as-is
        }
        // Cancel the original then broadcast the rewrite.
        ci.cancel();
        ((PlayerList) (Object) this).broadcastSystemMessage(rewritten, overlay);
    }
}

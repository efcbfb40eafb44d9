package com.lorvidor.tacz.mixin;

import com.lorvidor.tacz.SilencedDeathText;
import com.lorvidor.tacz.SilencedKillTracker;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Mirrors {@link BroadcastDeathMessageMixin} for the local player's death screen. Redirects the
 * {@code message()} call inside {@code ClientPacketListener.handlePlayerCombatKill} so that whenever
 * a silenced kill is pending, the death-screen text is the rewritten message.
 */
@Mixin(ClientPacketListener.class)
public class DeathScreenMessageMixin {

    /**
     * A redirect replaces the call, so the handler must still read packet.message() itself.
     */
    @Redirect(
            method = "handlePlayerCombatKill(Lnet/minecraft/network/protocol/game/ClientboundPlayerCombatKillPacket;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/network/protocol/game/ClientboundPlayerCombatKillPacket;message()Lnet/minecraft/network/chat/Component;")
    )
    private Component melon_tacz$maybeRewriteDeathScreenMessage(ClientboundPlayerCombatKillPacket packet) {
        // Read first, so every path can fall back to the packet's own text.
        Component message = packet.message();
        if (!SilencedKillTracker.isPending()) {
            return message;
        }
        Component rewritten = SilencedDeathText.rewrite(message);
        // A null from rewrite means the message was not recognised, so the original is shown.
        return rewritten != null ? rewritten : message;
    }
}

package com.lorvidor.tacz.network;

import com.lorvidor.tacz.SilencedKillTracker;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S2C: a silenced kill was just detected on the server. Marks {@link SilencedKillTracker}
 * pending on the receiving client, so the death screen shows the rewritten message.
 */
public record ClientMessageSilencedKillNotice() implements CustomPacketPayload {
    public static final Type<ClientMessageSilencedKillNotice> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("melon_tacz_additions", "silenced_kill_notice"));

    /**
     * Carries no fields: the notice itself is the message.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientMessageSilencedKillNotice> STREAM_CODEC =
            StreamCodec.of((buf, m) -> {}, buf -> new ClientMessageSilencedKillNotice());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ClientMessageSilencedKillNotice message, IPayloadContext context) {
        // Queued onto the client thread, before the death packet that follows is handled.
        context.enqueueWork(SilencedKillTracker::markPending);
    }
}

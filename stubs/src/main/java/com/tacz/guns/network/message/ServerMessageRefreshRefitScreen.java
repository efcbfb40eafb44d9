// Stand-in for TACZ's ServerMessageRefreshRefitScreen: the server tells a client that its gun's attachments
// changed; an open refit screen refreshes.
package com.tacz.guns.network.message;

import com.tacz.guns.client.gui.GunRefitScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ServerMessageRefreshRefitScreen() implements CustomPacketPayload {
    public static final Type<ServerMessageRefreshRefitScreen> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tacz", "refresh_refit_screen"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerMessageRefreshRefitScreen> STREAM_CODEC =
            StreamCodec.unit(new ServerMessageRefreshRefitScreen());

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(ServerMessageRefreshRefitScreen message, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (Minecraft.getInstance().screen instanceof GunRefitScreen screen) screen.refresh();
        });
    }
}

// Stand-in for NeoForge's PacketDistributor. The local client's sends reach the server as its player's twin;
// server sends reach each player's client (the local one as the LocalPlayer).
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ServerPlayer sender = Minecraft.getInstance().player.serverTwin();
        // Here the handler runs at once inside this call, where NeoForge writes the packet to the
        // connection and the receiving side handles it later.
        NetworkRegistry.deliver(payload, true, sender, "from " + sender.getName().getString());
        for (CustomPacketPayload p : payloads) NetworkRegistry.deliver(p, true, sender, "from " + sender.getName().getString());
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Minecraft minecraft = Minecraft.getInstance();
        Player receiver = minecraft.player != null && minecraft.player.serverTwin() == player ? minecraft.player : player;
        NetworkRegistry.deliver(payload, false, receiver, "to " + player.getName().getString());
        for (CustomPacketPayload p : payloads) NetworkRegistry.deliver(p, false, receiver, "to " + player.getName().getString());
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayers()) {
            sendToPlayer(player, payload, payloads);
        }
    }
}

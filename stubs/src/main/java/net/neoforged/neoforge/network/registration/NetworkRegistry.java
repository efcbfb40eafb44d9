// Stand-in for NeoForge's NetworkRegistry: the registered payloads, and delivery within the stand-in game's
// single JVM. Each payload is encoded with its STREAM_CODEC, decoded again, and the copy goes to the handler.
package net.neoforged.neoforge.network.registration;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import java.util.LinkedHashMap;
import java.util.Map;

public final class NetworkRegistry {
    private NetworkRegistry() {}

    public record Registration(StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, IPayloadHandler<?> handler,
                               boolean toServer, String version) {}

    public static final Map<ResourceLocation, Registration> PAYLOADS = new LinkedHashMap<>();

    static void register(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
                         IPayloadHandler<?> handler, boolean toServer, String version) {
        if (PAYLOADS.putIfAbsent(type.id(), new Registration(codec, handler, toServer, version)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " registered twice");
        }
    }

    /** Sends the payload to one receiving side; receiver is the player the receiving side's context names. */
    @SuppressWarnings("unchecked")
    public static void deliver(CustomPacketPayload payload, boolean toServer, Player receiver, String route) {
        ResourceLocation id = payload.type().id();
        Registration registration = PAYLOADS.get(id);
        if (registration == null || registration.toServer() != toServer) {
            throw new IllegalStateException("No " + (toServer ? "client-to-server" : "server-to-client") + " payload " + id);
        }
        // The buffer is built over an empty registry access, while a real connection's buffer
        // carries the game's registries.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(RegistryAccess.EMPTY);
        ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) registration.codec()).encode(buf, payload);
        int bytes = buf.readableBytes();
        CustomPacketPayload copy = ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) registration.codec()).decode(buf);
        System.out.println("[net] " + (toServer ? "C2S " : "S2C ") + id + " (" + bytes + " bytes) " + route + ": " + copy);
        // This context only names the receiver; NeoForge's IPayloadContext also gives the
        // connection, flow and protocol.
        IPayloadContext context = () -> receiver;
        ((IPayloadHandler<CustomPacketPayload>) registration.handler()).handle(copy, context);
    }
}

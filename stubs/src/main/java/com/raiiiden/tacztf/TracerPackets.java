// Stand-in for the tracer mod's TracerPackets: the client asks the server to load a tracer into the gun in the main
// hand, or to unload it.
package com.raiiiden.tacztf;

import com.tacz.guns.api.item.IGun;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class TracerPackets {
    private TracerPackets() {}

    /** Load the tracer in inventory slot {@code slot}, or unload (slot -1). */
    public record Load(int slot) implements CustomPacketPayload {
        static final Type<Load> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(TaczTF.MODID, "load_tracer"));
        static final StreamCodec<RegistryFriendlyByteBuf, Load> STREAM_CODEC =
                StreamCodec.of((buf, m) -> buf.writeInt(m.slot), buf -> new Load(buf.readInt()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static void sendInstall(int slot) {
        PacketDistributor.sendToServer(new Load(slot));
    }

    public static void sendUnload() {
        PacketDistributor.sendToServer(new Load(-1));
    }

    static void register(PayloadRegistrar registrar) {
        registrar.playToServer(Load.TYPE, Load.STREAM_CODEC, TracerPackets::handle);
    }

    /** Takes one tracer from the slot, stores its colour on the held gun and gives back the one loaded before. */
    private static void handle(Load message, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            Inventory inventory = player.getInventory();
            ItemStack gun = player.getMainHandItem();
            TracerColor old = TracerSlot.get(gun);
            if (IGun.getIGunOrNull(gun) == null || (old != null && inventory.getFreeSlot() < 0)) return;
            TracerColor color = null;
            if (message.slot >= 0) {
                if (!(inventory.getItem(message.slot).getItem() instanceof TracerItem item)) return;
                color = item.color();
                inventory.removeItem(message.slot, 1);
            } else if (old == null) {
                return;
            }
            TracerSlot.set(gun, color);
            if (old != null) inventory.add(TaczTF.tracerStack(old));
        });
    }
}

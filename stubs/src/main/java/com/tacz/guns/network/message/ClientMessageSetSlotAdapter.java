// Stand-in for TACZ's ClientMessageSetSlotAdapter: chooses (or clears, with null) the adapter of a slot of the gun
// in an inventory slot; refused while the mounted attachment would not fit the new choice.
package com.tacz.guns.network.message;

import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.util.SlotAdapterHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ClientMessageSetSlotAdapter(int gunSlotIndex, AttachmentType attachmentType, ResourceLocation adapter)
        implements CustomPacketPayload {
    public static final Type<ClientMessageSetSlotAdapter> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tacz", "set_slot_adapter"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientMessageSetSlotAdapter> STREAM_CODEC = StreamCodec.of(
            (buf, m) -> {
                buf.writeInt(m.gunSlotIndex).writeEnum(m.attachmentType).writeBoolean(m.adapter != null);
                if (m.adapter != null) buf.writeResourceLocation(m.adapter);
            },
            buf -> new ClientMessageSetSlotAdapter(buf.readInt(), buf.readEnum(AttachmentType.class),
                    buf.readBoolean() ? buf.readResourceLocation() : null));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(ClientMessageSetSlotAdapter message, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            ItemStack gun = player.getInventory().getItem(message.gunSlotIndex);
            IGun iGun = IGun.getIGunOrNull(gun);
            if (iGun == null || iGun.hasAttachmentLock(gun)) return;
            if (message.adapter != null && SlotAdapterHelper.getAvailableSlotAdapters(gun, message.attachmentType).stream()
                    .noneMatch(e -> e.getKey().equals(message.adapter))) return;
            ResourceLocation mounted = iGun.getAttachmentId(gun, message.attachmentType);
            if (mounted != null && !SlotAdapterHelper.allows(gun, message.adapter, mounted)) return;
            SlotAdapterHelper.setSlotAdapter(gun, message.attachmentType, message.adapter);
            PacketDistributor.sendToPlayer(player, new ServerMessageRefreshRefitScreen());
        });
    }
}

// Stand-in for TACZ's ClientMessageUnloadAttachment: takes the attachment of one slot off the gun in an inventory
// slot and puts it into the inventory.
package com.tacz.guns.network.message;

import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.resource.modifier.AttachmentPropertyManager;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ClientMessageUnloadAttachment(int gunSlotIndex, AttachmentType attachmentType) implements CustomPacketPayload {
    public static final Type<ClientMessageUnloadAttachment> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tacz", "unload_attachment"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientMessageUnloadAttachment> STREAM_CODEC = StreamCodec.of(
            (buf, m) -> buf.writeInt(m.gunSlotIndex).writeEnum(m.attachmentType),
            buf -> new ClientMessageUnloadAttachment(buf.readInt(), buf.readEnum(AttachmentType.class)));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(ClientMessageUnloadAttachment message, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            ItemStack gun = player.getInventory().getItem(message.gunSlotIndex);
            IGun iGun = IGun.getIGunOrNull(gun);
            if (iGun == null || iGun.hasAttachmentLock(gun)) return;
            var registries = player.level().registryAccess();
            ItemStack old = iGun.getAttachment(registries, gun, message.attachmentType);
            if (old.isEmpty() || !player.getInventory().add(old)) return;
            iGun.unloadAttachment(registries, gun, message.attachmentType);
            AttachmentPropertyManager.postChangeEvent(player, gun);
            PacketDistributor.sendToPlayer(player, new ServerMessageRefreshRefitScreen());
        });
    }
}

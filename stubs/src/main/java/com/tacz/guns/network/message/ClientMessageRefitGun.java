// Stand-in for TACZ's ClientMessageRefitGun: mounts the attachment from an inventory slot on the gun in another
// slot; the attachment it replaces goes back into the inventory.
package com.tacz.guns.network.message;

import com.tacz.guns.api.item.IAttachment;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.resource.modifier.AttachmentPropertyManager;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ClientMessageRefitGun(int attachmentSlotIndex, int gunSlotIndex, AttachmentType attachmentType)
        implements CustomPacketPayload {
    public static final Type<ClientMessageRefitGun> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tacz", "refit_gun"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientMessageRefitGun> STREAM_CODEC = StreamCodec.of(
            (buf, m) -> buf.writeInt(m.attachmentSlotIndex).writeInt(m.gunSlotIndex).writeEnum(m.attachmentType),
            buf -> new ClientMessageRefitGun(buf.readInt(), buf.readInt(), buf.readEnum(AttachmentType.class)));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(ClientMessageRefitGun message, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            Inventory inventory = player.getInventory();
            ItemStack gun = inventory.getItem(message.gunSlotIndex);
            ItemStack attachment = inventory.getItem(message.attachmentSlotIndex);
            IGun iGun = IGun.getIGunOrNull(gun);
            IAttachment iAttachment = IAttachment.getIAttachmentOrNull(attachment);
            if (iGun == null || iAttachment == null || iGun.hasAttachmentLock(gun)
                    || iAttachment.getType(attachment) != message.attachmentType || !iGun.allowAttachment(gun, attachment)) return;
            var registries = player.level().registryAccess();
            ItemStack old = iGun.getAttachment(registries, gun, message.attachmentType);
            // The old attachment needs a free slot unless it takes the emptied one.
            if (!old.isEmpty() && attachment.getCount() > 1 && inventory.getFreeSlot() < 0) return;
            iGun.installAttachment(registries, gun, attachment);
            attachment.shrink(1);
            if (attachment.isEmpty()) inventory.setItem(message.attachmentSlotIndex, old);
            else if (!old.isEmpty()) inventory.add(old);
            AttachmentPropertyManager.postChangeEvent(player, gun);
            PacketDistributor.sendToPlayer(player, new ServerMessageRefreshRefitScreen());
        });
    }
}

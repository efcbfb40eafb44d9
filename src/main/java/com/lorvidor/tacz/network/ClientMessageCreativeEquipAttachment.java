/*
 * Carries a creative-mode request from client to server to put one attachment on a gun in the
 * player's inventory. The codec writes slot index, attachment type and attachment id in that order
 * and reads them back in the same order. handle then runs the work on the server thread, rechecks
 * the player and the gun, builds an attachment item from the id, and installs it only if the gun
 * accepts it, then posts the change event and pushes the inventory back to the client.
 */
package com.lorvidor.tacz.network;

import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.builder.AttachmentItemBuilder;
import com.tacz.guns.resource.modifier.AttachmentPropertyManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S: installs the attachment whose item id is {@link #attachmentId} onto the
 * gun at {@link #gunSlotIndex}. Server-side we re-validate everything
 * (creative + gun + attachment lock + allowed attachment) before mutating.
 */
public record ClientMessageCreativeEquipAttachment(int gunSlotIndex, AttachmentType attachmentType,
                                                   ResourceLocation attachmentId) implements CustomPacketPayload {
    /**
     * Both sides must register this same namespace and path so the payload can be matched to its
     * codec and handler.
     */
    public static final Type<ClientMessageCreativeEquipAttachment> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("melon_tacz_additions", "creative_equip"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientMessageCreativeEquipAttachment> STREAM_CODEC =
            StreamCodec.of(
                    (buf, m) -> {
                        // The writer's field order must mirror the reader below, or the fields
                        // would be misread from the buffer.
                        buf.writeInt(m.gunSlotIndex);
                        // writeEnum sends the constant's ordinal, so client and server need the
                        // same AttachmentType constant order.
                        buf.writeEnum(m.attachmentType);
                        buf.writeResourceLocation(m.attachmentId);
                    },
                    buf -> new ClientMessageCreativeEquipAttachment(buf.readInt(), buf.readEnum(AttachmentType.class),
                            buf.readResourceLocation())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ClientMessageCreativeEquipAttachment message, IPayloadContext context) {
        // Deferring to the main thread keeps the inventory change off the network thread.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // instabuild is the creative-mode ability flag, so non-creative senders are ignored.
            if (!player.getAbilities().instabuild) return;
            ItemStack gunItem = player.getInventory().getItem(message.gunSlotIndex);
            IGun iGun = IGun.getIGunOrNull(gunItem);
            if (iGun == null || iGun.hasAttachmentLock(gunItem)) return;
            // The attachment is built from the id alone as a fresh stack, so the player does not
            // need to own it and nothing is taken from their inventory.
            ItemStack attachmentItem = AttachmentItemBuilder.create().setId(message.attachmentId).build();
            if (!iGun.allowAttachment(gunItem, attachmentItem)) return;
            // gunItem is the live stack in the slot, so the install changes it in place and
            // nothing has to be written back.
            iGun.installAttachment(player.level().registryAccess(), gunItem, attachmentItem);
            AttachmentPropertyManager.postChangeEvent(player, gunItem);
            // Push the server-side changes to the gun back to the client.
            player.inventoryMenu.broadcastChanges();
        });
    }
}

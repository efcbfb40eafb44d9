/*
 * Carries a creative-mode request from client to server to take off whatever attachment of one
 * type sits on a gun in the player's inventory. Only the slot index and the type cross the wire.
 * On the server the handler checks for a creative player and an unlocked gun before unloading,
 * then posts the change event and resyncs the inventory.
 */
package com.lorvidor.tacz.network;

import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.resource.modifier.AttachmentPropertyManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S: detach whichever attachment of {@link #attachmentType} is currently
 * mounted on the gun at {@link #gunSlotIndex}. Only for creative players and
 * guns without an attachment lock.
 */
public record ClientMessageCreativeUnequipAttachment(int gunSlotIndex, AttachmentType attachmentType)
        implements CustomPacketPayload {
    public static final Type<ClientMessageCreativeUnequipAttachment> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("melon_tacz_additions", "creative_unequip"));

    /**
     * Two fields, int then enum ordinal, read back in the same order they are written.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientMessageCreativeUnequipAttachment> STREAM_CODEC =
            StreamCodec.of(
                    (buf, m) -> {
                        buf.writeInt(m.gunSlotIndex);
                        buf.writeEnum(m.attachmentType);
                    },
                    buf -> new ClientMessageCreativeUnequipAttachment(buf.readInt(),
                            buf.readEnum(AttachmentType.class))
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ClientMessageCreativeUnequipAttachment message, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Anything other than a server player is skipped.
            if (!(context.player() instanceof ServerPlayer player)) return;
            // Stops unless the player is in creative mode.
            if (!player.getAbilities().instabuild) return;
            ItemStack gunItem = player.getInventory().getItem(message.gunSlotIndex);
            IGun iGun = IGun.getIGunOrNull(gunItem);
            // A slot that holds no gun, or a gun with an attachment lock, ends the request without
            // changes.
            if (iGun == null || iGun.hasAttachmentLock(gunItem)) return;
            // Removal is by type, so no attachment id is needed.
            iGun.unloadAttachment(player.level().registryAccess(), gunItem, message.attachmentType);
            // The event is posted after the unload so it sees the updated gun.
            AttachmentPropertyManager.postChangeEvent(player, gunItem);
            // Sends the changed gun stack back to the client.
            player.inventoryMenu.broadcastChanges();
        });
    }
}

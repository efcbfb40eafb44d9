// Stand-in for TACZ's ClientMessageLaserColor: carries the colour of the laser on the client's gun and stores it on
// the laser of the server's gun in the same slot. Of the gun stack only the gun id and its laser travel.
package com.tacz.guns.network.message;

import com.tacz.guns.api.item.IAttachment;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.builder.AttachmentItemBuilder;
import com.tacz.guns.standin.TaczStandIn;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ClientMessageLaserColor(ItemStack gunItem, int gunSlotIndex) implements CustomPacketPayload {
    public static final Type<ClientMessageLaserColor> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tacz", "laser_color"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientMessageLaserColor> STREAM_CODEC =
            StreamCodec.of(ClientMessageLaserColor::encode, ClientMessageLaserColor::decode);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    private static void encode(RegistryFriendlyByteBuf buf, ClientMessageLaserColor message) {
        IGun iGun = IGun.getIGunOrNull(message.gunItem);
        ItemStack laser = iGun.getAttachment(buf.registryAccess(), message.gunItem, AttachmentType.LASER);
        buf.writeResourceLocation(iGun.getGunId(message.gunItem)).writeInt(message.gunSlotIndex).writeBoolean(!laser.isEmpty());
        if (!laser.isEmpty()) {
            IAttachment iAttachment = IAttachment.getIAttachmentOrNull(laser);
            buf.writeResourceLocation(iAttachment.getAttachmentId(laser)).writeInt(iAttachment.getLaserColor(laser));
        }
    }

    private static ClientMessageLaserColor decode(RegistryFriendlyByteBuf buf) {
        ItemStack gun = TaczStandIn.createStack(buf.readResourceLocation());
        int gunSlotIndex = buf.readInt();
        if (buf.readBoolean()) {
            ItemStack laser = AttachmentItemBuilder.create().setId(buf.readResourceLocation()).build();
            IAttachment.getIAttachmentOrNull(laser).setLaserColor(laser, buf.readInt());
            IGun.getIGunOrNull(gun).installAttachment(buf.registryAccess(), gun, laser);
        }
        return new ClientMessageLaserColor(gun, gunSlotIndex);
    }

    public static void handle(ClientMessageLaserColor message, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            ItemStack gun = player.getInventory().getItem(message.gunSlotIndex);
            IGun iGun = IGun.getIGunOrNull(gun);
            IGun sent = IGun.getIGunOrNull(message.gunItem);
            if (iGun == null || !iGun.getGunId(gun).equals(sent.getGunId(message.gunItem))) return;
            var registries = player.level().registryAccess();
            ItemStack laser = iGun.getAttachment(registries, gun, AttachmentType.LASER);
            ItemStack sentLaser = sent.getAttachment(registries, message.gunItem, AttachmentType.LASER);
            if (laser.isEmpty() || sentLaser.isEmpty()) return;
            IAttachment iAttachment = IAttachment.getIAttachmentOrNull(laser);
            iAttachment.setLaserColor(laser, IAttachment.getIAttachmentOrNull(sentLaser).getLaserColor(sentLaser));
            iGun.installAttachment(registries, gun, laser);
        });
    }
}

// Stand-in for TACZ's attachment item: one item for every attachment; the stack's data names which one.
package com.tacz.guns.item;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAttachment;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.client.resource.index.ClientAttachmentIndex;
import com.tacz.guns.client.resource.pojo.display.LaserConfig;
import com.tacz.guns.resource.index.CommonAttachmentIndex;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class AttachmentItem extends Item implements IAttachment {
    public static final String ATTACHMENT_ID_TAG = "AttachmentId";
    public static final String LASER_COLOR_TAG = "LaserColor";

    public AttachmentItem() {
        // The id comes from a plain map on this stub's stack, and Item here takes a fixed id; in
        // Minecraft, Item's constructor takes Item.Properties instead.
        super(ResourceLocation.fromNamespaceAndPath("tacz", "attachment"));
    }

    @Override public ResourceLocation getAttachmentId(ItemStack attachment) {
        return (ResourceLocation) attachment.data().get(ATTACHMENT_ID_TAG);
    }

    @Override public AttachmentType getType(ItemStack attachment) {
        return TimelessAPI.getCommonAttachmentIndex(getAttachmentId(attachment)).map(CommonAttachmentIndex::getType).orElse(AttachmentType.NONE);
    }

    /** The colour set on the stack, else the laser's default. */
    @Override public int getLaserColor(ItemStack attachment) {
        Object color = attachment.data().get(LASER_COLOR_TAG);
        return color instanceof Integer rgb ? rgb : TimelessAPI.getClientAttachmentIndex(getAttachmentId(attachment))
                .map(ClientAttachmentIndex::getLaserConfig).map(LaserConfig::defaultColor).orElse(0xFF0000);
    }

    @Override public void setLaserColor(ItemStack attachment, int rgb) {
        attachment.data().put(LASER_COLOR_TAG, rgb & 0xFFFFFF);
    }

    @Override public Component getName(ItemStack stack) {
        return TimelessAPI.getClientAttachmentIndex(getAttachmentId(stack))
                .map(index -> (Component) Component.translatable(index.getName())).orElseGet(() -> super.getName(stack));
    }
}

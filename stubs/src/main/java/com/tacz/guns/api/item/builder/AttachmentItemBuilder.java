// Stand-in for TACZ's AttachmentItemBuilder: builds a stack of the attachment with the given id.
package com.tacz.guns.api.item.builder;

import com.tacz.guns.item.AttachmentItem;
import com.tacz.guns.standin.TaczStandIn;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class AttachmentItemBuilder {
    private ResourceLocation id;

    private AttachmentItemBuilder() {}

    public static AttachmentItemBuilder create() {
        return new AttachmentItemBuilder();
    }

    public AttachmentItemBuilder setId(ResourceLocation id) {
        this.id = id;
        return this;
    }

    public ItemStack build() {
        ItemStack stack = new ItemStack(TaczStandIn.ATTACHMENT_ITEM, 1);
        stack.data().put(AttachmentItem.ATTACHMENT_ID_TAG, id);
        return stack;
    }
}

// Stand-in for TACZ's CommonSlotAdapterIndex: a slot adapter; a slot fitted with it takes what it allows.
package com.tacz.guns.resource.index;

import com.tacz.guns.resource.pojo.SlotAdapterIndexPOJO;
import net.minecraft.resources.ResourceLocation;

public class CommonSlotAdapterIndex {
    private final SlotAdapterIndexPOJO pojo;

    public CommonSlotAdapterIndex(SlotAdapterIndexPOJO pojo) {
        this.pojo = pojo;
    }

    public SlotAdapterIndexPOJO getPojo() { return pojo; }

    public boolean allowsAttachment(ResourceLocation attachmentId) {
        return CommonGunIndex.allows(pojo.getAllow(), attachmentId);
    }
}

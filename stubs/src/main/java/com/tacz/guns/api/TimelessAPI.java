// Stand-in for TACZ's TimelessAPI: look-ups of the loaded guns, attachments and gun displays.
package com.tacz.guns.api;

import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.resource.GunDisplayInstance;
import com.tacz.guns.client.resource.index.ClientAttachmentIndex;
import com.tacz.guns.resource.index.CommonAttachmentIndex;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.standin.TaczStandIn;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class TimelessAPI {
    private TimelessAPI() {}

    public static Optional<CommonGunIndex> getCommonGunIndex(ResourceLocation gunId) {
        return Optional.ofNullable(TaczStandIn.GUNS.get(gunId));
    }

    public static Optional<CommonAttachmentIndex> getCommonAttachmentIndex(ResourceLocation attachmentId) {
        return Optional.ofNullable(TaczStandIn.ATTACHMENTS.get(attachmentId));
    }

    public static Optional<ClientAttachmentIndex> getClientAttachmentIndex(ResourceLocation attachmentId) {
        return Optional.ofNullable(TaczStandIn.CLIENT_ATTACHMENTS.get(attachmentId));
    }

    public static Set<Map.Entry<ResourceLocation, ClientAttachmentIndex>> getAllClientAttachmentIndex() {
        return TaczStandIn.CLIENT_ATTACHMENTS.entrySet();
    }

    /** The display of the stack's gun; empty for a gun without a model. */
    public static Optional<GunDisplayInstance> getGunDisplay(ItemStack gunItem) {
        IGun iGun = IGun.getIGunOrNull(gunItem);
        return iGun == null ? Optional.empty() : Optional.ofNullable(TaczStandIn.GUN_DISPLAYS.get(iGun.getGunId(gunItem)));
    }
}

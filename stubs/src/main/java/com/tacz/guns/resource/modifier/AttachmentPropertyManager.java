// Stand-in for TACZ's AttachmentPropertyManager: the known modifiers, and the attachment change event that
// recomputes a gun's properties (the stand-in prints them).
package com.tacz.guns.resource.modifier;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.modifier.IAttachmentModifier;
import com.tacz.guns.resource.modifier.custom.NumericModifier;
import com.tacz.guns.resource.modifier.custom.SilenceModifier;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AttachmentPropertyManager {
    private static final Map<String, IAttachmentModifier<?, ?>> MODIFIERS = new LinkedHashMap<>();

    static {
        register(new NumericModifier("ads", "gui.tacz.gun_refit.property_diagrams.ads", GunData::getAdsTime, 0.5, "s", false));
        register(new NumericModifier("recoil", "gui.tacz.gun_refit.property_diagrams.recoil", GunData::getRecoil, 3.0, "", false));
        register(new NumericModifier("inaccuracy", "gui.tacz.gun_refit.property_diagrams.inaccuracy", GunData::getInaccuracy, 5.0, "", false));
        register(new SilenceModifier());
    }

    private AttachmentPropertyManager() {}

    private static void register(IAttachmentModifier<?, ?> modifier) {
        MODIFIERS.put(modifier.getId(), modifier);
    }

    public static Map<String, IAttachmentModifier<?, ?>> getModifiers() { return MODIFIERS; }

    /** The attachments on the entity's gun changed: recomputes the gun's properties. */
    public static void postChangeEvent(LivingEntity entity, ItemStack gunItem) {
        IGun iGun = IGun.getIGunOrNull(gunItem);
        if (iGun == null) return;
        TimelessAPI.getCommonGunIndex(iGun.getGunId(gunItem)).ifPresent(index -> {
            AttachmentCacheProperty cache = new AttachmentCacheProperty();
            cache.eval(gunItem, index.getGunData());
            // The computed properties are only printed and then dropped; no event is posted and
            // nothing keeps them.
            System.out.println("[tacz] attachment change event for " + entity.getName().getString() + "'s "
                    + iGun.getGunId(gunItem) + ": " + cache);
        });
    }
}

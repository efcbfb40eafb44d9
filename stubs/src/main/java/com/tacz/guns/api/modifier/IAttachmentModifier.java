// Stand-in for TACZ's IAttachmentModifier: one gun property that attachments change (read from their data,
// combined over the mounted attachments, and shown as rows of the property diagrams).
package com.tacz.guns.api.modifier;

import com.google.gson.JsonElement;
import com.tacz.guns.resource.modifier.AttachmentCacheProperty;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import net.minecraft.world.item.ItemStack;

import java.util.List;

public interface IAttachmentModifier<T, V> {
    String getId();

    /** The value an attachment's data declares for this modifier. */
    JsonProperty<T> readJson(JsonElement json);

    /** The gun's property with these attachment values applied. */
    V eval(GunData gunData, List<T> values);

    List<DiagramsData> getPropertyDiagramsData(ItemStack gunItem, GunData gunData, AttachmentCacheProperty cacheProperty);

    /** One diagram row: bar lengths (0..1 of the bar), the change, its title and the value texts. */
    record DiagramsData(double defaultPercent, double modifierPercent, Number modifier, String titleKey,
                        String positivelyString, String negativeString, String defaultString, boolean positivelyBetter) {
    }
}

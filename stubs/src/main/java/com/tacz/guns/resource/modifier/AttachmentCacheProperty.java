// Stand-in for TACZ's AttachmentCacheProperty: a gun's properties (one value per modifier id) with its mounted
// and built-in attachments applied.
package com.tacz.guns.resource.modifier;

import com.tacz.guns.api.modifier.IAttachmentModifier;
import com.tacz.guns.api.modifier.JsonProperty;
import com.tacz.guns.resource.index.CommonAttachmentIndex;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import com.tacz.guns.util.AttachmentDataUtils;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AttachmentCacheProperty {
    private final Map<String, Object> cache = new LinkedHashMap<>();

    public void eval(ItemStack gunItem, GunData gunData) {
        cache.clear();
        List<CommonAttachmentIndex> attachments = AttachmentDataUtils.getAttachments(gunItem);
        for (IAttachmentModifier<?, ?> modifier : AttachmentPropertyManager.getModifiers().values()) {
            cache.put(modifier.getId(), eval(modifier, attachments, gunData));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Object eval(IAttachmentModifier<T, ?> modifier, List<CommonAttachmentIndex> attachments, GunData gunData) {
        List<T> values = new ArrayList<>();
        for (CommonAttachmentIndex attachment : attachments) {
            JsonProperty<?> property = attachment.getData().getModifier().get(modifier.getId());
            if (property != null) values.add((T) property.getValue());
        }
        return modifier.eval(gunData, values);
    }

    @SuppressWarnings("unchecked")
    public <V> V getCache(String id) {
        return (V) cache.get(id);
    }

    @Override public String toString() { return cache.toString(); }
}

// Stand-in for TACZ's SilenceModifier: an attachment declaring "silence" makes the gun quiet.
package com.tacz.guns.resource.modifier.custom;

import com.google.gson.JsonElement;
import com.tacz.guns.api.modifier.IAttachmentModifier;
import com.tacz.guns.api.modifier.JsonProperty;
import com.tacz.guns.resource.modifier.AttachmentCacheProperty;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import java.util.List;

public class SilenceModifier implements IAttachmentModifier<Boolean, Boolean> {
    public static final String ID = "silence";

    @Override public String getId() { return ID; }

    /** {"use_silence_sound": true|false}, true when left out. */
    @Override public JsonProperty<Boolean> readJson(JsonElement json) {
        JsonElement sound = json.isJsonObject() ? json.getAsJsonObject().get("use_silence_sound") : null;
        return new JsonProperty<>(sound == null || sound.getAsBoolean());
    }

    @Override public Boolean eval(GunData gunData, List<Boolean> values) {
        return gunData.isIntegralSuppressor() || values.contains(Boolean.TRUE);
    }

    @Override
    public List<DiagramsData> getPropertyDiagramsData(ItemStack gunItem, GunData gunData, AttachmentCacheProperty cacheProperty) {
        int before = gunData.isIntegralSuppressor() ? 1 : 0;
        Boolean cached = cacheProperty.getCache(ID);
        int diff = (cached != null && cached ? 1 : 0) - before;
        String yes = Component.translatable("gui.tacz.gun_refit.property_diagrams.yes").getString();
        String no = Component.translatable("gui.tacz.gun_refit.property_diagrams.no").getString();
        return List.of(new DiagramsData(before, diff, diff, "gui.tacz.gun_refit.property_diagrams.silence", yes, no,
                before == 1 ? yes : no, true));
    }
}

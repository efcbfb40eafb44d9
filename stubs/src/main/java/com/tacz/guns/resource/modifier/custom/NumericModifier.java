// Stand-in for TACZ's numeric attachment modifiers (aim time, recoil, inaccuracy): each attachment adds its value
// to the gun's base value.
package com.tacz.guns.resource.modifier.custom;

import com.google.gson.JsonElement;
import com.tacz.guns.api.modifier.IAttachmentModifier;
import com.tacz.guns.api.modifier.JsonProperty;
import com.tacz.guns.resource.modifier.AttachmentCacheProperty;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import net.minecraft.world.item.ItemStack;

import java.util.List;
import java.util.Locale;
import java.util.function.ToDoubleFunction;

public class NumericModifier implements IAttachmentModifier<Double, Double> {
    private final String id;
    private final String titleKey;
    private final ToDoubleFunction<GunData> base;
    /** The value that fills the diagram bar. */
    private final double fullBar;
    private final String unit;
    private final boolean positivelyBetter;

    public NumericModifier(String id, String titleKey, ToDoubleFunction<GunData> base, double fullBar, String unit,
                           boolean positivelyBetter) {
        this.id = id;
        this.titleKey = titleKey;
        this.base = base;
        this.fullBar = fullBar;
        this.unit = unit;
        this.positivelyBetter = positivelyBetter;
    }

    @Override public String getId() { return id; }

    @Override public JsonProperty<Double> readJson(JsonElement json) {
        return new JsonProperty<>(json.getAsDouble());
    }

    @Override public Double eval(GunData gunData, List<Double> values) {
        return base.applyAsDouble(gunData) + values.stream().mapToDouble(Double::doubleValue).sum();
    }

    @Override
    public List<DiagramsData> getPropertyDiagramsData(ItemStack gunItem, GunData gunData, AttachmentCacheProperty cacheProperty) {
        double baseValue = base.applyAsDouble(gunData);
        Double cached = cacheProperty.getCache(id);
        double value = cached != null ? cached : baseValue;
        double diff = value - baseValue;
        String changed = String.format(Locale.ROOT, "%.2f%s (%+.2f)", value, unit, diff);
        return List.of(new DiagramsData(baseValue / fullBar, diff / fullBar, diff, titleKey, changed, changed,
                String.format(Locale.ROOT, "%.2f%s", baseValue, unit), positivelyBetter));
    }
}

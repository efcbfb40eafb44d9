// Stand-in for TACZ's CommonGunIndex: a gun's data, which slots it has and what each accepts, its built-in
// attachments and the slot adapters it offers.
package com.tacz.guns.resource.index;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import net.minecraft.resources.ResourceLocation;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CommonGunIndex {
    private final String name;
    private final GunData gunData;
    private final Map<AttachmentType, List<String>> allow = new EnumMap<>(AttachmentType.class);
    private final Map<AttachmentType, ResourceLocation> builtin = new EnumMap<>(AttachmentType.class);
    private final Map<AttachmentType, List<ResourceLocation>> adapters = new EnumMap<>(AttachmentType.class);

    /**
     * From a gun of the data file: "name" (a lang key), "data" (GunData), "allow": {slot: [rules]} (see
     * {@link #allows}), "builtin": {slot: attachment id}, "adapters": {slot: [adapter ids]}.
     */
    public CommonGunIndex(JsonObject json) {
        this.name = json.get("name").getAsString();
        this.gunData = new Gson().fromJson(json.get("data"), GunData.class);
        forEachSlot(json, "allow", (type, value) -> allow.put(type, strings(value)));
        forEachSlot(json, "builtin", (type, value) -> builtin.put(type, ResourceLocation.parse(value.getAsString())));
        forEachSlot(json, "adapters", (type, value) -> adapters.put(type, strings(value).stream().map(ResourceLocation::parse).toList()));
    }

    private static void forEachSlot(JsonObject json, String key, java.util.function.BiConsumer<AttachmentType, JsonElement> action) {
        if (json.has(key)) {
            json.getAsJsonObject(key).entrySet().forEach(e -> action.accept(AttachmentType.valueOf(e.getKey().toUpperCase(Locale.ROOT)), e.getValue()));
        }
    }

    private static List<String> strings(JsonElement array) {
        List<String> out = new ArrayList<>();
        array.getAsJsonArray().forEach(e -> out.add(e.getAsString()));
        return out;
    }

    public String getName() { return name; }
    public GunData getGunData() { return gunData; }
    public boolean hasSlot(AttachmentType type) { return allow.containsKey(type); }
    public ResourceLocation getBuiltin(AttachmentType type) { return builtin.get(type); }
    public List<ResourceLocation> getAdapters(AttachmentType type) { return adapters.getOrDefault(type, List.of()); }

    /** Whether the slot takes this attachment without an adapter. */
    public boolean allowsDirect(AttachmentType type, ResourceLocation attachmentId) {
        return allows(allow.getOrDefault(type, List.of()), attachmentId);
    }

    /** Rules: "*" takes any attachment, "#tag" those with the tag, anything else is an attachment id. */
    public static boolean allows(List<String> rules, ResourceLocation attachmentId) {
        CommonAttachmentIndex index = TimelessAPI.getCommonAttachmentIndex(attachmentId).orElse(null);
        for (String rule : rules) {
            if (rule.equals("*") || rule.equals(attachmentId.toString())
                    || (rule.startsWith("#") && index != null && index.getTags().contains(rule.substring(1)))) {
                return true;
            }
        }
        return false;
    }
}

// Stand-in for TACZ's AttachmentData: what an attachment changes, one JsonProperty per modifier id, and its
// extended mag level (0 for none).
package com.tacz.guns.resource.pojo.data.attachment;

import com.google.gson.JsonObject;
import com.tacz.guns.api.modifier.IAttachmentModifier;
import com.tacz.guns.api.modifier.JsonProperty;
import com.tacz.guns.resource.modifier.AttachmentPropertyManager;

import java.util.LinkedHashMap;
import java.util.Map;

public class AttachmentData {
    private final Map<String, JsonProperty<?>> modifier = new LinkedHashMap<>();
    private final int extendedMagLevel;

    /** From an attachment of the data file: "modifiers": {modifier id: value}, "extended_mag_level": n. */
    public AttachmentData(JsonObject json) {
        if (json.has("modifiers")) {
            json.getAsJsonObject("modifiers").entrySet().forEach(e -> {
                IAttachmentModifier<?, ?> m = AttachmentPropertyManager.getModifiers().get(e.getKey());
                if (m == null) throw new IllegalArgumentException("Unknown attachment modifier " + e.getKey());
                modifier.put(e.getKey(), m.readJson(e.getValue()));
            });
        }
        this.extendedMagLevel = json.has("extended_mag_level") ? json.get("extended_mag_level").getAsInt() : 0;
    }

    public Map<String, JsonProperty<?>> getModifier() { return modifier; }
    public int getExtendedMagLevel() { return extendedMagLevel; }
}

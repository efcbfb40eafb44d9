// Stand-in for TACZ's CommonAttachmentIndex: an attachment's slot type, tags and data (both sides).
package com.tacz.guns.resource.index;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.resource.pojo.data.attachment.AttachmentData;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class CommonAttachmentIndex {
    private final AttachmentType type;
    private final Set<String> tags = new HashSet<>();
    private final AttachmentData data;

    public CommonAttachmentIndex(JsonObject json) {
        this.type = AttachmentType.valueOf(json.get("type").getAsString().toUpperCase(Locale.ROOT));
        if (json.has("tags")) json.getAsJsonArray("tags").forEach((JsonElement tag) -> tags.add(tag.getAsString()));
        this.data = new AttachmentData(json);
    }

    public AttachmentType getType() { return type; }
    public Set<String> getTags() { return tags; }
    public AttachmentData getData() { return data; }
}

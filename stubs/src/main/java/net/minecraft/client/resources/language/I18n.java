// Stand-in for Minecraft's client I18n, over the stand-in Language.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public final class I18n {
    private I18n() {}
    public static boolean exists(String key) { return Language.getInstance().has(key); }
    public static String get(String key, Object... args) {
        String format = Language.getInstance().getOrDefault(key);
        try {
            return String.format(format, args);
        } catch (java.util.IllegalFormatException e) {
            // Returns the bare format, where Minecraft's I18n prefixes it with "Format error: ".
            return format;
        }
    }
}

// Stand-in for Minecraft's Language: the en_us strings of every assets/<ns>/lang/en_us.json on the class path
// (the mod's own, and the stand-in TACZ's).
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public final class Language {
    private static Language instance;
    private final Map<String, String> strings = new HashMap<>();

    private Language() {
        // Reads only these namespaces' en_us files off the class path, where Minecraft loads the
        // chosen language from resource packs.
        for (String ns : new String[]{"minecraft", "tacz", "melon_tacz_additions"}) {
            try {
                Enumeration<URL> urls = Language.class.getClassLoader().getResources("assets/" + ns + "/lang/en_us.json");
                while (urls.hasMoreElements()) {
                    try (InputStreamReader in = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(in).getAsJsonObject().entrySet()) {
                            strings.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
            } catch (Exception e) {
                // Throws on any bad file, where Minecraft logs it and continues.
                throw new IllegalStateException("Bad lang file for " + ns, e);
            }
        }
    }

    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language();
        return instance;
    }

    public boolean has(String key) { return strings.containsKey(key); }
    public String getOrDefault(String key) { return strings.getOrDefault(key, key); }
}

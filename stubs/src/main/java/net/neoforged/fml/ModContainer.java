// Stand-in for NeoForge's ModContainer: the mod's id and the configs it registers (file name
// <modid>-<type>.toml, as NeoForge names them).
package net.neoforged.fml;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class ModContainer {
    private final String modId;
    private final Map<String, ModConfigSpec> configs = new LinkedHashMap<>();
    private final Map<String, ModConfig.Type> configTypes = new LinkedHashMap<>();

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public String getModId() { return modId; }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        String fileName = modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
        configs.put(fileName, spec);
        configTypes.put(fileName, type);
    }

    /** Config file name -> spec. */
    public Map<String, ModConfigSpec> configs() { return configs; }

    public ModConfig.Type configType(String fileName) { return configTypes.get(fileName); }
}

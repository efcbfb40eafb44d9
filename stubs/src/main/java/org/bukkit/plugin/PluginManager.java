// Stand-in for Bukkit's PluginManager: the loaded plugins by name; the stand-in game loads, enables and
// disables them.
package org.bukkit.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

public class PluginManager {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public Plugin getPlugin(String name) { return plugins.get(name); }

    public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }

    public void load(Plugin plugin) { plugins.put(plugin.getName(), plugin); }

    public void unload(String name) { plugins.remove(name); }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }
}

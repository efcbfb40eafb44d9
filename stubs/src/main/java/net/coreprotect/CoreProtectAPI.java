// Stand-in for CoreProtect's API: records each block removal (user, place, block type and data) and prints
// it; nothing is recorded while the plugin is disabled or unloaded.
package net.coreprotect;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

import java.util.ArrayList;
import java.util.List;

public class CoreProtectAPI {
    public record Entry(String user, Location location, Material type, BlockData data) {}

    public static final List<Entry> RECORDS = new ArrayList<>();
    private final CoreProtect plugin;

    CoreProtectAPI(CoreProtect plugin) {
        this.plugin = plugin;
    }

    public boolean isEnabled() {
        return plugin.isEnabled() && Bukkit.getPluginManager().getPlugin(plugin.getName()) == plugin;
    }

    public boolean logRemoval(String user, Location location, Material type, BlockData blockData) {
        if (!isEnabled()) return false;
        RECORDS.add(new Entry(user, location, type, blockData));
        System.out.println("[CoreProtect] removal by " + user + ": " + type + " [" + blockData.getAsString() + "] at " + location);
        return true;
    }
}

// Part of the stand-in game: a Bukkit plugin that the console can load, enable, disable and unload.
package standin;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class StandInPlugin implements Plugin {
    private final String name;
    private boolean enabled = true;

    protected StandInPlugin(String name) {
        this.name = name;
    }

    @Override public String getName() { return name; }
    @Override public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    /** Throws unless the named plugin is loaded and enabled: a plugin that is off answers nothing. */
    protected static void requireEnabled(String name) {
        if (!Bukkit.getPluginManager().isPluginEnabled(name)) throw new IllegalStateException(name + " is not running");
    }
}

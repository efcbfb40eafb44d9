// Stand-in for the Bukkit side of the hybrid server: its worlds are views of the server's levels, its plugin
// manager holds the plugins the stand-in game loads.
package org.bukkit;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.bukkit.plugin.PluginManager;

import java.util.ArrayList;
import java.util.List;

public final class Bukkit {
    private Bukkit() {}

    private static final PluginManager PLUGIN_MANAGER = new PluginManager();

    public static PluginManager getPluginManager() { return PLUGIN_MANAGER; }

    public static List<World> getWorlds() {
        List<World> worlds = new ArrayList<>();
        for (ServerLevel level : ServerLifecycleHooks.getCurrentServer().getAllLevels()) {
            World.Environment env = level.dimension() == Level.NETHER ? World.Environment.NETHER
                    : level.dimension() == Level.END ? World.Environment.THE_END : World.Environment.NORMAL;
            String name = env == World.Environment.NORMAL ? "world" : env == World.Environment.NETHER ? "world_nether" : "world_the_end";
            worlds.add(new World(name, env, level));
        }
        return worlds;
    }
}

// Stand-in for Bukkit's World: a name and an environment over one server level.
package org.bukkit;

import net.minecraft.world.level.Level;

public class World {
    public enum Environment { NORMAL, NETHER, THE_END }

    private final String name;
    private final Environment environment;
    private final Level level;

    public World(String name, Environment environment, Level level) {
        this.name = name;
        this.environment = environment;
        this.level = level;
    }

    public String getName() { return name; }
    public Environment getEnvironment() { return environment; }
    public Level getHandle() { return level; }
}

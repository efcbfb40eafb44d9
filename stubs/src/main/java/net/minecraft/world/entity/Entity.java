// Stand-in for Minecraft's Entity: an id, a name, a level and a position.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public abstract class Entity {
    private static int nextId = 1;
    private final int id = nextId++;
    private Level level;
    private final Component name;
    public double x, y, z;

    protected Entity(Level level, Component name) {
        this.level = level;
        this.name = name;
    }

    public int getId() { return id; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public Component getName() { return name; }
    /**
     * Returns the bare name, while Minecraft adds team formatting and a hover event.
     */
    public Component getDisplayName() { return name; }
    public boolean isSpectator() { return false; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}

// Stand-in for TACZ's ProjectileExplosion: the explosion of a gun's explosive projectile.
package com.tacz.guns.util.block;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

public class ProjectileExplosion extends Explosion {
    public ProjectileExplosion(Level level, Entity source, double x, double y, double z, float radius) {
        super(level, source, x, y, z, radius);
    }
}

// Stand-in for Minecraft's Explosion: explode() lists the non-air blocks within the radius (getToBlow);
// finalizeExplosion removes exactly the listed blocks from the level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import java.util.ArrayList;
import java.util.List;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final double x, y, z;
    private final float radius;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
    }

    public void explode() {
        int r = (int) Math.ceil(radius);
        for (BlockPos pos : level.blocks().keySet()) {
            double dx = pos.getX() + 0.5 - x, dy = pos.getY() + 0.5 - y, dz = pos.getZ() + 0.5 - z;
            if (Math.abs(dx) <= r + 1 && dx * dx + dy * dy + dz * dz <= radius * radius) toBlow.add(pos);
        }
    }

    public void finalizeExplosion(boolean spawnParticles) {
        for (BlockPos pos : toBlow) {
            level.removeBlock(pos);
        }
    }

    public List<BlockPos> getToBlow() { return toBlow; }

    /** The living entity behind the explosion: the source itself when living, else null. */
    public LivingEntity getIndirectSourceEntity() {
        return source instanceof LivingEntity living ? living : null;
    }

    public Level level() { return level; }
}

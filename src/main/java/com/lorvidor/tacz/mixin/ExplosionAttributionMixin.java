package com.lorvidor.tacz.mixin;

import com.lorvidor.tacz.CoreProtectBridge;
import com.tacz.guns.util.block.ProjectileExplosion;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * On {@link Explosion#finalizeExplosion(boolean)}, if the explosion is a
 * TACZ {@link ProjectileExplosion}, log every affected block to CoreProtect
 * under the player who caused it.
 *
 * <p>The {@link Explosion#getIndirectSourceEntity()} getter returns the explosion's
 * source {@link LivingEntity}.
 *
 * <p>Skipped silently when:
 * <ul>
 *   <li>The explosion isn't a {@link ProjectileExplosion}</li>
 *   <li>The source isn't a player</li>
 * </ul>
 */
@Mixin(Explosion.class)
public class ExplosionAttributionMixin {
    @Inject(method = "finalizeExplosion", at = @At("HEAD"))
    private void melon_tacz$logExplosionAttribution(boolean spawnParticles, CallbackInfo ci) {
        // To the compiler the mixin class isn't an Explosion. Casting through Object reaches the
        // runtime Explosion instance.
        Explosion self = (Explosion) (Object) this;
        if (!(self instanceof ProjectileExplosion)) return;
        LivingEntity sourceMob = self.getIndirectSourceEntity();
        // instanceof is false for a null source, so explosions without a source entity are skipped
        // too.
        String playerName = (sourceMob instanceof Player p)
                ? p.getName().getString()
                : null;
        if (playerName == null) return;
        // getToBlow() is the explosion's affected-block list.
        for (BlockPos pos : self.getToBlow()) {
            // The level comes from the source entity, not the explosion. There is one bridge call
            // per affected block, and each call re-checks the CoreProtect resolution.
            CoreProtectBridge.logRemoval(playerName, sourceMob.level(), pos);
        }
    }
}

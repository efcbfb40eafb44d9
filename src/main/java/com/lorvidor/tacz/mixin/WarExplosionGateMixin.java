package com.lorvidor.tacz.mixin;

import com.lorvidor.tacz.WarZoneCheck;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Explosion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Removes blocks from an explosion's affected-block list when the chunk
 * they lie in doesn't allow block damage.
 *
 * <h3>What we hook</h3>
 * Targets {@link Explosion#finalizeExplosion(boolean)} @HEAD. Removing
 * entries from the block list ({@code getToBlow()}) here prevents the
 * explosion from removing those blocks.
 *
 * <h3>Decision logic</h3>
 * Each affected block is judged by the chunk it lies in.
 * <ul>
 *   <li>Spawn territory → drop the chunk's blocks from the list.</li>
 *   <li>Wilderness → block damage allowed.</li>
 *   <li>At war with the capture window open, or being raided → block
 *       damage allowed.</li>
 *   <li>Otherwise → drop the chunk's blocks from the list.</li>
 * </ul>
 *
 * <p>If the war gate and raid system classes aren't available,
 * {@link WarZoneCheck} returns {@code false} for every check and block
 * damage is suppressed.
 */
@Mixin(Explosion.class)
public class WarExplosionGateMixin {
    @Inject(method = "finalizeExplosion", at = @At("HEAD"))
    private void melon_tacz$blockDamageOutsideWar(boolean spawnParticles, CallbackInfo ci) {
        Explosion self = (Explosion) (Object) this;
        // getToBlow() is the affected-block list. Empty list -> nothing
        // to gate.
        if (self.getToBlow().isEmpty()) return;

        // Verdicts are cached per chunk, so the reflective checks run once per chunk per explosion
        // rather than once per block.
        Map<Long, Boolean> allowedByChunk = new HashMap<>();
        // A position is dropped when its chunk's verdict is false. The entries that remain are the
        // blocks the explosion goes on to destroy.
        self.getToBlow().removeIf(pos -> {
            // The arithmetic shift floors toward negative infinity: x = 17 gives chunk 1, and x =
            // -1 gives chunk -1.
            int chunkX = pos.getX() >> 4;
            int chunkZ = pos.getZ() >> 4;
            // Masking keeps a negative chunkZ from sign-extending over chunkX. For example, chunkX
            // 2 and chunkZ -1 pack to 0x00000002FFFFFFFF.
            long key = ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
            return !allowedByChunk.computeIfAbsent(key,
                    k -> melon_tacz$allowsBlockDamage(chunkX, chunkZ));
        });
    }

    private static boolean melon_tacz$allowsBlockDamage(int chunkX, int chunkZ) {
        // Order: spawn territory always blocks, wilderness always allows,
        // anywhere else needs an open capture window during war or an
        // active raid.
        if (WarZoneCheck.isSpawnTerritory(chunkX, chunkZ)) {
            return false;
        }
        if (WarZoneCheck.isWilderness(chunkX, chunkZ)) {
            return true;
        }
        // && short-circuits, so the capture window is only queried for chunks that are at war.
        boolean battleActive = WarZoneCheck.isAtWar(chunkX, chunkZ)
                && WarZoneCheck.isCaptureWindowOpen();
        return battleActive || WarZoneCheck.isBeingRaided(chunkX, chunkZ);
    }
}

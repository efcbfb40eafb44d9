// Stand-in for NeoForge's IPayloadContext: the receiving side's player, and work queued onto its main thread
// (the stand-in game has one main thread, so queued work runs at once).
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

import java.util.concurrent.CompletableFuture;

public interface IPayloadContext {
    Player player();

    default CompletableFuture<Void> enqueueWork(Runnable task) {
        task.run();
        return CompletableFuture.completedFuture(null);
    }
}

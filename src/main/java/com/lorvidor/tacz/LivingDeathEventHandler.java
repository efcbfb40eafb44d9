package com.lorvidor.tacz;

import com.lorvidor.tacz.network.ClientMessageSilencedKillNotice;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Handles {@link LivingDeathEvent} on the logical server. For a kill made with a silenced gun, marks
 * {@link SilencedKillTracker} as "pending" so the death message for this death can have the killer's
 * name removed (see {@link com.lorvidor.tacz.mixin.BroadcastDeathMessageMixin} and
 * {@link com.lorvidor.tacz.mixin.DeathScreenMessageMixin}), then notifies every connected client.
 */
@EventBusSubscriber(modid = MelonTaczAdditionsMod.MODID, bus = EventBusSubscriber.Bus.GAME)
public class LivingDeathEventHandler {

    /**
     * Fires for every LivingEntity death, mobs included, so a silenced kill of a mob also marks
     * pending and notifies clients.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide()) {
            // do not run on the client side
            return;
        }
        if (!SilencerDetection.isSilencedGunKill(event.getSource())) {
            return;
        }
        // Marked before the death message is broadcast, so the mixins that run afterwards see the
        // pending state.
        SilencedKillTracker.markPending();
        // Sent to all connected clients, not only the victim, because the tracker's pending state
        // is global.
        PacketDistributor.sendToAllPlayers(new ClientMessageSilencedKillNotice());
    }

}

package com.lorvidor.tacz;

import com.lorvidor.tacz.network.ClientMessageSilencedKillNotice;
import com.lorvidor.tacz.network.ModNetworkHandler;

import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Handles {@link LivingDeathEvent} on the logical server. For a kill made with a silenced gun, marks
 * {@link SilencedKillTracker} as "pending" so the death message for this death can have the killer's
 * name removed (see {@link com.lorvidor.tacz.mixin.BroadcastDeathMessageMixin} and
 * {@link com.lorvidor.tacz.mixin.DeathScreenMessageMixin}), then notifies every connected client.
 */
@Mod.EventBusSubscriber(modid = MelonTaczAdditionsMod.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class LivingDeathEventHandler {

    /**
     * Fires for every LivingEntity death, mobs included, so a silenced kill of a mob also marks
     * pending and notifies clients.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) {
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
        ModNetworkHandler.CHANNEL.send(PacketDistributor.ALL.noArg(), new ClientMessageSilencedKillNotice());
    }

}

/*
 * Registers the mod's three payloads with NeoForge under one protocol version. The two creative
 * attachment messages are bound to play-to-server, with their handlers running on the server. The
 * silenced-kill notice is bound to play-to-client.
 */
package com.lorvidor.tacz.network;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * All mod payloads. Registered via the {@link RegisterPayloadHandlersEvent}.
 */
public final class ModNetworkHandler {
    /**
     * Passed to the registrar below, and both sides should share it; bump it when a payload's wire
     * format changes.
     */
    private static final String PROTOCOL_VERSION = "1";

    private ModNetworkHandler() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION);

        // Play-to-server: this handler runs on the server for packets sent by clients.
        registrar.playToServer(
                ClientMessageCreativeEquipAttachment.TYPE,
                ClientMessageCreativeEquipAttachment.STREAM_CODEC,
                ClientMessageCreativeEquipAttachment::handle
        );

        registrar.playToServer(
                ClientMessageCreativeUnequipAttachment.TYPE,
                ClientMessageCreativeUnequipAttachment.STREAM_CODEC,
                ClientMessageCreativeUnequipAttachment::handle
        );

        // Play-to-client, the one payload here sent from server to client.
        registrar.playToClient(
                ClientMessageSilencedKillNotice.TYPE,
                ClientMessageSilencedKillNotice.STREAM_CODEC,
                ClientMessageSilencedKillNotice::handle
        );
    }
}

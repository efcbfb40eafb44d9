/*
 * Wires the mod in when the loader constructs it: the silencer-detection config is tied to the
 * server config type, and payload registration waits for a mod-bus event.
 */
package com.lorvidor.tacz;

import com.lorvidor.tacz.network.ModNetworkHandler;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

/**
 * Mod entry point: registers the server config and the network payload handler.
 */
@Mod(MelonTaczAdditionsMod.MODID)
public class MelonTaczAdditionsMod
{
    /**
     * Same namespace as the silenced-kill translation key in SilencedDeathText.
     */
    public static final String MODID = "melon_tacz_additions";

    public MelonTaczAdditionsMod(IEventBus modEventBus, ModContainer container)
    {
        container.registerConfig(ModConfig.Type.SERVER, Config.SPEC);

        modEventBus.addListener(ModNetworkHandler::register);
    }
}

/*
 * Checks what starting the game registers for the mod: creative_equip and creative_unequip go to
 * the server, silenced_kill_notice does not, and the server TOML with its silencerDetection
 * section is the one config file.
 */
package com.lorvidor.tacz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void startRegistersTheServerConfigAndTheThreePayloads() throws Exception {
        World.game();
        Map<String, Boolean> ours = new TreeMap<>();
        NetworkRegistry.PAYLOADS.forEach((ResourceLocation id, NetworkRegistry.Registration r) -> {
            // Keeps only ids in the mod's namespace, mapping each path to whether its payload goes
            // to the server.
            if (id.getNamespace().equals(MelonTaczAdditionsMod.MODID)) ours.put(id.getPath(), r.toServer());
        });
        assertEquals(Map.of("creative_equip", true, "creative_unequip", true, "silenced_kill_notice", false), ours);

        Path config = World.game().runDir.resolve("serverconfig/melon_tacz_additions-server.toml");
        assertEquals(List.of(config), List.copyOf(World.game().configs.keySet()));
        String toml = Files.readString(config);
        assertTrue(toml.contains("[silencerDetection]") && toml.contains("extraSilencedGunIds"), toml);
    }
}

// Stand-in for Minecraft's ClientboundPlayerCombatKillPacket: tells the dying player's client its death message.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;

public record ClientboundPlayerCombatKillPacket(int playerId, Component message) {
}

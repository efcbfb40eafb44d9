// Stand-in for Minecraft's ClientPacketListener: the client end of one player's connection. It keeps the
// chat lines that client received and, as vanilla, shows the death screen when its own player dies.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import net.minecraft.world.entity.player.Player;

import java.util.ArrayList;
import java.util.List;

public class ClientPacketListener {
    private final Player player;
    public final List<Component> chat = new ArrayList<>();
    /** The text of the death screen this client showed last, or null. */
    public Component deathScreenMessage;

    public ClientPacketListener(Player player) {
        this.player = player;
    }

    public Player getPlayer() { return player; }

    public void handleSystemChat(Component message, boolean overlay) {
        chat.add(message);
    }

    public void handlePlayerCombatKill(ClientboundPlayerCombatKillPacket packet) {
        if (packet.playerId() != player.getId()) return;
        Component message = packet.message();
        deathScreenMessage = message;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getConnection() == this) minecraft.setScreen(new DeathScreen(message, false));
    }
}

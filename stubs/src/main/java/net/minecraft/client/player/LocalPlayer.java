// Stand-in for Minecraft's LocalPlayer: the client's view of the local player. In the stand-in's single JVM it
// shares inventory, abilities and game mode with its server twin, as the sync in single player would.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class LocalPlayer extends Player {
    private final ServerPlayer serverTwin;

    public LocalPlayer(ClientLevel level, ServerPlayer serverTwin) {
        super(level, serverTwin);
        this.serverTwin = serverTwin;
    }

    public ServerPlayer serverTwin() { return serverTwin; }

    @Override public GameType gameMode() { return serverTwin.gameMode(); }
}

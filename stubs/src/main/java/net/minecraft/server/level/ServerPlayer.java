// Stand-in for Minecraft's ServerPlayer. Its connection leads to the player's client (a ClientPacketListener);
// its death follows vanilla: the death event, the combat-kill packet to the victim, then the broadcast.
package net.minecraft.server.level;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ClientPacketListener connection;
    private GameType gameMode = GameType.SURVIVAL;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, Component.literal(name));
        this.server = server;
        this.connection = new ClientPacketListener(this);
    }

    @Override public GameType gameMode() { return gameMode; }

    public void setGameMode(GameType mode) {
        gameMode = mode;
        getAbilities().instabuild = mode == GameType.CREATIVE;
        getAbilities().mayfly = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        getAbilities().invulnerable = getAbilities().mayfly;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    public void sendSystemMessage(Component message, boolean overlay) {
        // The message goes straight to the client listener here, with no packet in between.
        connection.handleSystemChat(message, overlay);
    }

    @Override
    public boolean die(DamageSource source) {
        if (!super.die(source)) return false;
        // There is no showDeathMessages game rule or team visibility check here, while Minecraft
        // applies both before sending and broadcasting.
        Component message = source.getLocalizedDeathMessage(this);
        connection.handlePlayerCombatKill(new ClientboundPlayerCombatKillPacket(getId(), message));
        server.getPlayerList().broadcastSystemMessage(message, false);
        return true;
    }
}

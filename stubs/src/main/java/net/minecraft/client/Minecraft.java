// Stand-in for Minecraft's client (Minecraft.getInstance()): the local player and level, the open screen,
// the game folder. The stand-in game sets these up; one JVM holds this client and the server.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.server.packs.resources.ResourceManager;

import java.io.File;

public class Minecraft {
    public static final boolean ON_OSX = false;
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public File gameDirectory;
    private ClientPacketListener connection;
    /** 960x540 GUI pixels at GUI scale 2 (standin.ScreenDriver.size changes it). */
    private final Window window = new Window(1920, 1080, 2);
    public final Font font = new Font();
    private final RenderBuffers renderBuffers = new RenderBuffers();

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    public Window getWindow() { return window; }

    public RenderBuffers renderBuffers() { return renderBuffers; }

    public ResourceManager getResourceManager() { return ResourceManager.CLASS_PATH; }

    public ClientPacketListener getConnection() { return connection; }

    public void setConnection(ClientPacketListener connection) { this.connection = connection; }

    /** As vanilla: the old screen is removed, the new one is initialised at the window's GUI size. */
    public void setScreen(Screen screen) {
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        if (screen != null) screen.init(this, getWindow().getGuiScaledWidth(), getWindow().getGuiScaledHeight());
    }
}

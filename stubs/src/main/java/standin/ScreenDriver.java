// Stand-in game's screen driver: renders the open screen into an image, saves it as PNG, and feeds it mouse and keys.
package standin;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Coordinates are GUI pixels (the window is 960x540 of them by default); an image pixel is 1/scale of one
 * (scale 2 by default). Input goes to Minecraft.getInstance().screen as the game's mouse and keyboard handlers
 * send it; each input method returns a short description of what happened.
 */
public final class ScreenDriver {
    /** What lies behind the screen where the world would be. */
    private static final int WORLD = 0xFF3B4A5A;
    private static double mouseX;
    private static double mouseY;
    private static BufferedImage last;
    private static List<GuiGraphics.Drawn> lastText = List.of();

    private ScreenDriver() {}

    /** Sets the window to guiWidth x guiHeight GUI pixels, each drawn as scale x scale image pixels; the open screen is laid out again. */
    public static String size(int guiWidth, int guiHeight, int scale) {
        Minecraft mc = Minecraft.getInstance();
        mc.getWindow().setGuiScale(scale);
        mc.getWindow().setSize(guiWidth * scale, guiHeight * scale);
        if (mc.screen != null) mc.screen.init(mc, guiWidth, guiHeight);
        return "window " + guiWidth + "x" + guiHeight + " GUI px, scale " + scale;
    }

    /** Renders one frame of the open screen (or just the world colour when none is open) at the mouse position. */
    public static BufferedImage render() {
        Minecraft mc = Minecraft.getInstance();
        Window window = mc.getWindow();
        BufferedImage image = new BufferedImage(window.getWidth(), window.getHeight(), BufferedImage.TYPE_INT_RGB);
        GuiGraphics graphics = new GuiGraphics(mc, image);
        graphics.fill(0, 0, window.getGuiScaledWidth(), window.getGuiScaledHeight(), WORLD);
        if (mc.screen != null) mc.screen.render(graphics, (int) mouseX, (int) mouseY, 0.0F);
        lastText = graphics.drawn;
        return last = image;
    }

    /** The text the last frame drew inside the window, in drawing order. */
    public static List<GuiGraphics.Drawn> lastText() {
        return lastText;
    }

    /** Writes the last frame (rendering one if there is none yet) as PNG. */
    public static String screenshot(Path file) throws IOException {
        if (last == null) render();
        if (file.toAbsolutePath().getParent() != null) Files.createDirectories(file.toAbsolutePath().getParent());
        ImageIO.write(last, "png", file.toFile());
        return "saved " + last.getWidth() + "x" + last.getHeight() + " px to " + file;
    }

    public static String move(double x, double y) {
        mouseX = x;
        mouseY = y;
        Screen screen = screen();
        if (screen != null) screen.mouseMoved(x, y);
        return describe("mouse at " + fmt(x, y), null);
    }

    /** Presses and releases the button at one point. */
    public static String click(double x, double y, int button) {
        move(x, y);
        Screen screen = screen();
        if (screen == null) return describe("click " + fmt(x, y), null);
        boolean handled = screen.mouseClicked(x, y, button);
        if (screen() != null) handled |= screen().mouseReleased(x, y, button);
        return describe(buttonName(button) + " click at " + fmt(x, y), handled);
    }

    /** Presses at the start, drags in eight steps to the end, releases there. */
    public static String drag(double x1, double y1, double x2, double y2, int button) {
        move(x1, y1);
        if (screen() == null) return describe("drag", null);
        boolean handled = screen().mouseClicked(x1, y1, button);
        int steps = 8;
        for (int i = 1; i <= steps && screen() != null; i++) {
            double x = x1 + (x2 - x1) * i / steps;
            double y = y1 + (y2 - y1) * i / steps;
            double dx = x - mouseX;
            double dy = y - mouseY;
            move(x, y);
            if (screen() != null) handled |= screen().mouseDragged(x, y, button, dx, dy);
        }
        if (screen() != null) handled |= screen().mouseReleased(x2, y2, button);
        return describe(buttonName(button) + " drag " + fmt(x1, y1) + " -> " + fmt(x2, y2), handled);
    }

    /** Turns the wheel by amount notches (positive = up) at the point. */
    public static String scroll(double x, double y, double amount) {
        move(x, y);
        Screen screen = screen();
        Boolean handled = screen == null ? null : screen.mouseScrolled(x, y, 0.0, amount);
        return describe("scroll " + amount + " at " + fmt(x, y), handled);
    }

    /** Types each character of the text. */
    public static String type(String text) {
        boolean handled = false;
        for (char c : text.toCharArray()) {
            if (screen() != null) handled |= screen().charTyped(c, 0);
        }
        return describe("typed \"" + text + "\"", screen() == null ? null : handled);
    }

    /** Presses a key by its GLFW key code (256 = escape). */
    public static String key(int keyCode) {
        Screen screen = screen();
        Boolean handled = screen == null ? null : screen.keyPressed(keyCode, 0, 0);
        return describe("key " + keyCode, handled);
    }

    private static Screen screen() {
        return Minecraft.getInstance().screen;
    }

    private static String describe(String what, Boolean handled) {
        Screen screen = screen();
        return what + (handled == null ? "" : handled ? " (handled)" : " (not handled)")
                + "; screen: " + (screen == null ? "none" : screen.getClass().getSimpleName());
    }

    private static String fmt(double x, double y) {
        return Math.round(x) + "," + Math.round(y);
    }

    private static String buttonName(int button) {
        return button == 0 ? "left" : button == 1 ? "right" : button == 2 ? "middle" : "button " + button;
    }
}

// Stand-in for Minecraft's GuiGraphics: paints fills, text, textures, item boxes and immediate GUI meshes into an
// image with Java2D.
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class GuiGraphics {
    private static final java.awt.Font TEXT = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9);
    /** The colours of the '§0' to '§f' codes. */
    private static final int[] CODE_COLORS = {0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00,
            0xAAAAAA, 0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};
    private static final Map<ResourceLocation, Optional<BufferedImage>> TEXTURES = new HashMap<>();
    /** The frame being painted (the last one made), which immediate meshes draw into. */
    private static GuiGraphics current;

    private final Minecraft minecraft;
    private final Graphics2D g;
    private final AffineTransform scale;
    private final PoseStack pose = new PoseStack();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    /** Each text drawn so far whose start lies in the window and the clip, at its GUI position (read back by tests). */
    public final List<Drawn> drawn = new ArrayList<>();

    public record Drawn(String text, int x, int y) {}

    /** Draws into {@code image}, whose pixels are the window's; GUI coordinates are multiplied by the GUI scale. */
    public GuiGraphics(Minecraft minecraft, BufferedImage image) {
        this.minecraft = minecraft;
        this.g = image.createGraphics();
        double s = minecraft.getWindow().getGuiScale();
        this.scale = AffineTransform.getScaleInstance(s, s);
        g.setFont(TEXT);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        current = this;
    }

    public int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }
    public int guiHeight() { return minecraft.getWindow().getGuiScaledHeight(); }
    public PoseStack pose() { return pose; }
    public MultiBufferSource.BufferSource bufferSource() { return minecraft.renderBuffers().bufferSource(); }

    /** Everything is painted at once here, so nothing waits to be flushed. */
    public void flush() {}

    /** The Java2D graphics set to the GUI scale times the x/y part of the current pose. */
    private Graphics2D posed() {
        Matrix4f m = pose.last().pose();
        AffineTransform t = new AffineTransform(scale);
        t.concatenate(new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31()));
        g.setTransform(t);
        return g;
    }

    /** Fills the rectangle with an ARGB colour, blended by its alpha; alpha 0 draws nothing, as in vanilla. */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        if ((color >>> 24) == 0) return;
        posed().setColor(new Color(color, true));
        g.fill(new Rectangle2D.Float(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1)));
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    /** Returns the x where the text ends (one more with a shadow), as vanilla. */
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) return 0;
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        if (dropShadow) text(text, x + 1, y + 1, color, true);
        text(text, x, y, color, false);
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text.text(), x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.text(), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    /** One character per cell of {@link Font#CHAR_WIDTH}; '§' codes switch colour ('§r' back). Shadows are 1/4 as bright. */
    private void text(String text, int x, int y, int color, boolean shadow) {
        int rgb = color & 0xFFFFFF;
        float cx = x;
        posed();
        Vector3f at = pose.last().pose().transformPosition(x, y, 0, new Vector3f());
        if (!shadow && at.x >= 0 && at.y >= 0 && at.x < guiWidth() && at.y < guiHeight()
                && (scissors.isEmpty() || scissors.peek().contains(at.x, at.y))) {
            drawn.add(new Drawn(text, Math.round(at.x), Math.round(at.y)));
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '§') {
                char code = ++i < text.length() ? Character.toLowerCase(text.charAt(i)) : ' ';
                int index = "0123456789abcdef".indexOf(code);
                if (index >= 0) rgb = CODE_COLORS[index];
                else if (code == 'r') rgb = color & 0xFFFFFF;
                continue;
            }
            g.setColor(new Color((color & 0xFF000000) | (shadow ? (rgb & 0xFCFCFC) >> 2 : rgb), true));
            g.drawString(String.valueOf(c), cx + 0.5f, y + 7);
            cx += Font.CHAR_WIDTH;
        }
    }

    /**
     * Draws the texture part (u, v, uWidth, vHeight) of a texture of textureWidth x textureHeight into the rectangle,
     * tinted by the shader colour. A texture that is not found draws nothing.
     */
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
        BufferedImage image = texture(texture);
        if (image == null) return;
        float[] tint = RenderSystem.getShaderColor();
        if (tint[0] != 1 || tint[1] != 1 || tint[2] != 1 || tint[3] != 1) {
            image = new RescaleOp(tint.clone(), new float[4], null).filter(image, null);
        }
        double sx = image.getWidth() / (double) textureWidth;
        double sy = image.getHeight() / (double) textureHeight;
        posed().drawImage(image, x, y, x + width, y + height, (int) Math.round(u * sx), (int) Math.round(v * sy),
                (int) Math.round((u + uWidth) * sx), (int) Math.round((v + vHeight) * sy), null);
    }

    private BufferedImage texture(ResourceLocation id) {
        return TEXTURES.computeIfAbsent(id, key -> minecraft.getResourceManager().getResource(key).map(resource -> {
            try (InputStream in = resource.open()) {
                BufferedImage read = ImageIO.read(in);
                BufferedImage argb = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_ARGB);
                argb.createGraphics().drawImage(read, 0, 0, null);
                return argb;
            } catch (Exception e) {
                return null;
            }
        })).orElse(null);
    }

    /**
     * Paints a mesh of quads whose positions are GUI coordinates (already posed) into the current frame, within the
     * scissor. Each quad is filled flat: the shader texture's texel at the quad's mean texture coordinates (black
     * when the texture is missing) times the first vertex's colour.
     */
    public static void drawMesh(MeshData mesh) {
        if (current == null) return;
        ResourceLocation id = RenderSystem.getShaderTexture(0);
        BufferedImage texture = id == null ? null : current.texture(id);
        current.g.setTransform(current.scale);
        List<float[]> v = mesh.vertices();
        for (int q = 0; q + 3 < v.size(); q += 4) {
            Path2D.Float quad = new Path2D.Float();
            float u = 0, w = 0;
            for (int i = 0; i < 4; i++) {
                float[] p = v.get(q + i);
                if (i == 0) quad.moveTo(p[0], p[1]);
                else quad.lineTo(p[0], p[1]);
                u += p[3] / 4;
                w += p[4] / 4;
            }
            int texel = texture == null ? 0xFF000000 : texture.getRGB(
                    Math.floorMod((int) (u * texture.getWidth()), texture.getWidth()),
                    Math.floorMod((int) (w * texture.getHeight()), texture.getHeight()));
            float[] c = v.get(q);
            current.g.setColor(new Color((int) (((texel >> 16) & 0xFF) * c[5] / 255), (int) (((texel >> 8) & 0xFF) * c[6] / 255),
                    (int) ((texel & 0xFF) * c[7] / 255), (int) ((texel >>> 24) * c[8] / 255)));
            current.g.fill(quad);
        }
    }

    /** Clips to the rectangle (GUI coordinates, not posed) within the current clip, until disableScissor. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle r = new Rectangle(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
        scissors.push(scissors.isEmpty() ? r : r.intersection(scissors.peek()));
        clip();
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
        clip();
    }

    private void clip() {
        g.setTransform(scale);
        g.setClip(scissors.peek());
    }

    /** The stand-in draws an item as a 16x16 box with the first letter of its name. */
    public void renderItem(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        fill(x, y, x + 16, y + 16, 0xFF8B8B8B);
        fill(x + 1, y + 1, x + 15, y + 15, 0xFF373737);
        String name = stack.getHoverName().getString();
        if (!name.isEmpty()) drawString(minecraft.font, name.substring(0, 1).toUpperCase(), x + 5, y + 4, 0xFFFFFFFF, false);
    }

    /** The stack size at the bottom right, unless it is 1. */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        if (stack.isEmpty() || stack.getCount() == 1) return;
        String count = String.valueOf(stack.getCount());
        drawString(font, count, x + 19 - 2 - font.width(count), y + 6 + 3, 0xFFFFFFFF, true);
    }

    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        renderTooltip(font, stack.getHoverName(), mouseX, mouseY);
    }

    /** A one-line tooltip above right of the mouse, kept inside the window. */
    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        String line = text.getString();
        int w = font.width(line);
        int x = mouseX + 12 + w + 4 > guiWidth() ? Math.max(4, mouseX - 16 - w) : mouseX + 12;
        int y = Math.max(4, Math.min(mouseY - 12, guiHeight() - 12));
        fill(x - 4, y - 4, x + w + 4, y + 12, 0xF0100010);
        fill(x - 3, y - 3, x + w + 3, y + 11, 0xFF3A1E6E);
        fill(x - 2, y - 2, x + w + 2, y + 10, 0xF0100010);
        drawString(font, line, x, y, 0xFFFFFFFF, true);
    }
}

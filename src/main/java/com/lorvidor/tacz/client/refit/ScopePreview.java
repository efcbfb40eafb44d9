package com.lorvidor.tacz.client.refit;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.client.resource.index.ClientAttachmentIndex;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;

/**
 * The picture itself: a scope view painted as a round lens with the model's
 * own reticle drawn on it (see {@link ScopeReticle}), magnification in the
 * corner, and the dots for the cycle below.
 */
final class ScopePreview {
    /**
     * One attachment's scope data, resolved once and cached.
     *
     * <p>{@code zooms} holds every available magnification step, and
     * {@link #stepCount()} says how many there are. Most scopes have exactly one;
     * those that carry a list cycle through it one at a time.</p>
     */
    static final class Info {
        final ResourceLocation id;
        final String name;
        /**
         * Not final because the compat hook may replace it. After infoFor it is never empty.
         */
        float[] zooms;
        final boolean scope;
        final boolean sight;
        /** Thermal-imaging scope. */
        boolean thermal;

        /** Night vision / infrared device. */
        boolean nightVision;

        /** Realistic Scopes Overhaul: variable magnification between these. */
        float variableMin;

        /**
         * Stays 0 unless the compat hook set a range. draw shows the range line only when this is
         * above 0.
         */
        float variableMax;

        /** Optional line shown under the lens, naming the compat source. */
        String compatTag = "";

        Info(ResourceLocation id, String name, float[] zooms, boolean scope, boolean sight) {
            this.id = id;
            this.name = name;
            this.zooms = zooms;
            this.scope = scope;
            this.sight = sight;
        }

        int stepCount() {
            return zooms.length;
        }

        /**
         * floorMod wraps any step, negative ones included. With 3 zooms, step -1 reads index 2 and
         * step 4 reads index 1.
         */
        float zoomAt(int step) {
            return zooms[Math.floorMod(step, zooms.length)];
        }

        /** The {@code Nx} figure a magnification shows as, minimum {@code 1x}. */
        static int magnification(float zoom) {
            // The 0.05 lets values just under an integer count as it, so 3.97 shows 4x. Beyond
            // that it floors, so 2.5 shows 2x. Anything below 0.95 shows 1x.
            return Math.max(1, (int) Math.floor(zoom + 0.05f));
        }

        /** Whether any of this scope's magnifications falls inside {@code [lo, hi]}. */
        boolean hasMagnificationIn(int lo, int hi) {
            for (float z : zooms) {
                int m = magnification(z);

                if (m >= lo && m <= hi) {
                    return true;
                }
            }

            return false;
        }

        /** Whether this is a thermal or night-vision optic. */
        boolean special() {
            return thermal || nightVision;
        }
    }

    /** Resolved scope data, cached until {@link #clearCaches()}. */
    private static final Map<ResourceLocation, Info> INFO_CACHE = new HashMap<>();

    /**
     * The lens corners are repainted with this colour, so it must stay the panel fill.
     */
    private static final int PANEL = 0xFF1C1C1C;

    /** Changing reloadable data invalidates the reticles read from the models. */
    static void clearCaches() {
        INFO_CACHE.clear();
        ScopeReticle.clearCaches();
    }

    /** Returns scope data for an attachment, or null for anything that is not a scope/sight. */
    static Info infoFor(ResourceLocation attachmentId) {
        if (attachmentId == null) {
            return null;
        }

        // containsKey rather than get, because null is a cached answer for non-scopes. Testing get
        // for null would rebuild those on every call.
        if (INFO_CACHE.containsKey(attachmentId)) {
            return INFO_CACHE.get(attachmentId);
        }

        Info info = null;

        // Any exception leaves info null, and that null is cached like a non-scope until
        // clearCaches.
        try {
            ClientAttachmentIndex index = TimelessAPI.getClientAttachmentIndex(attachmentId).orElse(null);

            if (index != null && (index.isScope() || index.isSight())) {
                float[] zoom = index.getZoom();

                // A missing or empty list defaults to 1x, so zooms is never empty and zoomAt
                // always has an element to wrap onto.
                if (zoom == null || zoom.length == 0) {
                    zoom = new float[]{1.0f};
                }

                // The clone keeps the index's array out of the cached info.
                info = new Info(attachmentId, index.getName(), zoom.clone(), index.isScope(), index.isSight());
                classify(info, index);
                // Runs after classify, so it can replace the zoom list but not the thermal or
                // night-vision flags.
                ScopeCompat.apply(info);
            }
        } catch (Throwable ignored) {
        }

        // non-scopes are cached as null too
        INFO_CACHE.put(attachmentId, info);
        return info;
    }

    private static boolean containsAny(String haystack, String... needles) {
        for (String n : needles) {
            if (haystack.contains(n)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tells thermal and night-vision scopes apart from ordinary ones.
     *
     * <p>Reads the id path and the display name, plus the
     * {@code getThermalImagingTooltipKey()} getter via reflection where it
     * exists.</p>
     */
    private static void classify(Info info, ClientAttachmentIndex index) {
        String readable = info.name == null ? "" : info.name;

        try {
            // The name may be a translation key. It is translated when the key exists so the
            // keyword match sees words rather than the key.
            if (!readable.isEmpty() && I18n.exists(readable)) {
                readable = I18n.get(readable);
            }
        } catch (Throwable ignored) {
        }

        // Locale.ROOT keeps the lowercasing independent of the user's locale.
        String key = (info.id.getPath() + " " + readable).toLowerCase(Locale.ROOT);
        boolean thermal = containsAny(key, "thermal", "reap_ir", "reap-ir");

        try {
            // The getter is looked up reflectively and may not exist. A non-empty tooltip key
            // marks the scope thermal whatever its name says.
            Object tip = index.getClass().getMethod("getThermalImagingTooltipKey").invoke(index);

            if (tip instanceof String s && !s.isEmpty()) {
                thermal = true;
            }
        } catch (Throwable ignored) {
        }

        info.thermal = thermal;
        // Thermal wins, so a scope is never flagged as both. The bare "night" matches any id or
        // name containing it.
        info.nightVision = !thermal && containsAny(key, "night vision", "night_vision", "nightvision", "nvg", "night");
    }

    /**
     * Draws one lens. {@code box} is square in pixels; {@code hint} is
     * rendered on its own line below the lens when present.
     */
    static void draw(GuiGraphics g, Font font, int x, int y, int box, Info info,
                     int step, String hint) {
        float zoom = info.zoomAt(step);

        g.fill(x - 2, y - 2, x + box + 2, y + box + 2, 0xFF000000);
        g.fill(x - 1, y - 1, x + box + 1, y + box + 1, 0xFF555555);
        g.fill(x, y, x + box, y + box, PANEL);

        int cx = x + box / 2;
        int cy = y + box / 2;
        // Leaves a margin of box/16, at least 3 px. A box of 64 gives radius 28, and a box of 32
        // gives 13.
        int radius = box / 2 - Math.max(3, box / 16);
        int edge;
        int centre;

        // Tint the lens by kind so the special optics stand apart
        if (info.thermal) {
            edge = 0xFF0E2A14;
            centre = 0xFF22502C;
        } else if (info.nightVision) {
            edge = 0xFF123016;
            centre = 0xFF2C6034;
        } else {
            edge = 0xFF454545;
            centre = 0xFF707070;
        }

        int rings = 8;

        for (int i = 0; i < rings; i++) {
            float t = i / (float) (rings - 1);
            // Eight discs shrink from the full radius to 1/8 of it, largest first, so the colour
            // steps from edge to centre. With radius 28 the sizes run 28, 25, 21 and on down to 4.
            fillCircle(g, cx, cy, Math.max(1, Math.round(radius * (1.0f - i / (float) rings))), lerpColor(edge, centre, t));
        }

        // The model's own reticle, when one can be built
        ScopeReticle.draw(g, info.id, step, cx, cy, radius);
        // Paint the corners outside the circle back to the panel colour, since the reticle is only clipped to a square
        for (int dy = -radius; dy <= radius; dy++) {
            // half is the circle's half-width on row dy. The strips between half and radius lie
            // inside the scissor square but outside the lens.
            int half = (int) Math.round(Math.sqrt((double) radius * radius - (double) dy * dy));

            if (half < radius) {
                g.fill(cx - radius, cy + dy, cx - half, cy + dy + 1, PANEL);
                g.fill(cx + half, cy + dy, cx + radius, cy + dy + 1, PANEL);
            }
        }

        drawCircleOutline(g, cx, cy, radius, 0xFF8A8A8A);
        drawCircleOutline(g, cx, cy, radius + 1, 0xFF000000);

        String zoomText = formatZoom(zoom);
        int tw = font.width(zoomText);
        // The badge background is the text width plus 2 px padding on each side.
        g.fill(x + 3, y + 3, x + 7 + tw, y + 14, 0xB0000000);
        g.drawString(font, zoomText, x + 5, y + 5, 0xFFFFFFFF, false);

        if (info.stepCount() > 1) {
            int dots = info.stepCount();
            // Dots are 6 px wide on a 10 px pitch, centred. Three steps in a 64 px box start at x
            // + 17.
            int dx = x + box / 2 - dots * 5;

            for (int i = 0; i < dots; i++) {
                // floorMod matches zoomAt, so the lit dot is the step actually shown.
                int color = i == Math.floorMod(step, dots) ? 0xFFFFFFFF : 0xFF777777;
                g.fill(dx + i * 10, y + box - 8, dx + i * 10 + 6, y + box - 5, color);
            }
        }

        String kind = info.thermal ? "Thermal" : (info.nightVision ? "Night vision" : null);
        String range = info.variableMax > 0.0f ? formatZoom(info.variableMin) + " - " + formatZoom(info.variableMax) : null;
        // This must count the same conditions as the blocks below, or the backing panel height
        // will not match the drawn lines. Each line is 9 px.
        int lines = (kind != null ? 1 : 0) + (range != null ? 1 : 0)
                + (info.compatTag.isEmpty() ? 0 : 1) + (hint != null && !hint.isEmpty() ? 1 : 0);

        if (lines > 0) {
            g.fill(x - 2, y + box + 2, x + box + 2, y + box + 5 + lines * 9, 0xB0000000);
        }

        int ty = y + box + 4;

        if (kind != null) {
            drawFit(g, font, kind, x, ty, box, info.thermal ? 0xFFFFAA55 : 0xFF9BFF8A);
            ty += 9;
        }

        if (range != null) {
            drawFit(g, font, range, x, ty, box, 0xFFDDDDDD);
            ty += 9;
        }

        if (!info.compatTag.isEmpty()) {
            drawFit(g, font, info.compatTag, x, ty, box, 0xFF88AACC);
            ty += 9;
        }

        if (hint != null && !hint.isEmpty()) {
            drawFit(g, font, hint, x, ty, box, 0xFF888888);
        }
    }

    private static void fillCircle(GuiGraphics g, int cx, int cy, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            int half = (int) Math.round(Math.sqrt((double) r * r - (double) dy * dy));
            g.fill(cx - half, cy + dy, cx + half, cy + dy + 1, color);
        }
    }

    private static int lerpColor(int a, int b, float t) {
        int red = Math.round((((a >> 16) & 0xFF) * (1 - t)) + (((b >> 16) & 0xFF) * t));
        int green = Math.round((((a >> 8) & 0xFF) * (1 - t)) + (((b >> 8) & 0xFF) * t));
        int blue = Math.round(((a & 0xFF) * (1 - t)) + ((b & 0xFF) * t));
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    private static void drawCircleOutline(GuiGraphics g, int cx, int cy, int r, int color) {
        // Trace the rim row by row - one short span on each side per row
        for (int dy = -r; dy <= r; dy++) {
            int half = (int) Math.round(Math.sqrt((double) r * r - (double) dy * dy));
            int next = Math.abs(dy) + 1;
            int prev = (int) Math.round(Math.sqrt(Math.max(0, (double) r * r - (double) next * next)));
            int span = Math.max(1, half - prev);

            g.fill(cx - half, cy + dy, cx - half + span, cy + dy + 1, color);
            g.fill(cx + half - span, cy + dy, cx + half, cy + dy + 1, color);
        }
    }

    static String formatZoom(float zoom) {
        // A value within 0.01 of an integer prints as that integer, e.g. 4.004 gives "4x". Other
        // values get two decimals with trailing zeros stripped, so 1.50 gives "1.5x".
        if (Math.abs(zoom - Math.round(zoom)) < 0.01f) {
            return Math.round(zoom) + "x";
        }

        return String.format(Locale.ROOT, "%.2fx", zoom).replaceAll("0+x$", "x").replace(".x", "x");
    }

    /** Long text must never run outside the frame, so scale it down to fit. */
    private static void drawFit(GuiGraphics g, Font font, String text, int x, int y, int maxWidth, int color) {
        int w = font.width(text);

        if (w <= maxWidth) {
            g.drawString(font, text, x, y, color, false);
            return;
        }

        // The text shrinks to maxWidth, and the y shift keeps it centred on the roughly 8 px line.
        // Width 128 into 64 gives scale 0.5 and shifts it 2 px down.
        float scale = maxWidth / (float) w;
        g.pose().pushPose();
        g.pose().translate(x, y + (1.0f - scale) * 4, 0.0D);
        g.pose().scale(scale, scale, 1.0f);
        g.drawString(font, text, 0, 0, color, false);
        g.pose().popPose();
    }
}

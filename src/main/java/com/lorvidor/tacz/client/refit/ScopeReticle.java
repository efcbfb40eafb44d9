/*
 * Builds a scope's reticle as flat, textured 2D quads from the attachment's bedrock model and
 * paints them into a preview circle. get serves cached Data per attachment id and cycle step and
 * calls build on a miss. build resolves the node paths for the view that the step selects, then
 * gathers front-facing quads through collectPath, collect and addCube. It places an eye point,
 * measures the lens, projects the quads and orders them by depth. The static TRACE and culled
 * counters are reset at the start of each build, so builds must not run concurrently, and
 * clearCaches must follow any model reload.
 */
package com.lorvidor.tacz.client.refit;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.client.model.BedrockAttachmentModel;
import com.tacz.guns.client.model.bedrock.BedrockCube;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.client.model.bedrock.BedrockPolygon;
import com.tacz.guns.client.model.bedrock.BedrockVertex;
import com.tacz.guns.client.resource.index.ClientAttachmentIndex;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Draws a scope's reticle from the attachment's own model.
 *
 * <p>The quads under the division node path are projected from the eye point
 * given by the scope view path (or, failing that, a point behind the ocular
 * quads) and scaled so the ocular lens fills the preview circle. The geometry
 * is extracted once per (attachment, cycle step) and cached.</p>
 */
final class ScopeReticle {
    /** Extra magnification applied to the projected reticle in the preview. */
    private static final float VIEW_ZOOM = 1.4f;

    /**
     * World-space corners of one model face, after the part's pose has been applied, with the
     * texture coordinates of each corner; build keeps these until projection.
     */
    private static final class Quad {
        final float[] wx = new float[4];
        final float[] wy = new float[4];
        final float[] wz = new float[4];
        final float[] u = new float[4];
        final float[] v = new float[4];
    }
    private ScopeReticle() {
    }

    /** Reticle geometry for one attachment and cycle step. */
    static final class Data {
        ResourceLocation texture;

        /** Projected quads, {@code [sx,sy]*4 + [u,v]*4}, sorted far to near. */
        final List<float[]> quads = new ArrayList<>();

        /** Largest projected extent of the ocular quads, i.e. the lens rim in projected units. */
        float lens = 0.0F;

        /** Debug summary of the build. */
        String stats = "";

        /**
         * draw divides by lens to get its scale, so a zero lens must be rejected here along with a
         * missing texture or an empty quad list.
         */
        boolean ok() {
            return texture != null && !quads.isEmpty() && lens > 0.0F;
        }
    }

    /**
     * Keyed by "id#step". Failed or empty builds are cached too, so a broken scope is not rebuilt
     * on every frame until clearCaches runs.
     */
    private static final Map<String, Data> CACHE = new HashMap<>();

    /** Geometry depends on the reloadable model data. */
    static void clearCaches() {
        CACHE.clear();
    }

    static Data get(ResourceLocation id, int step) {
        // The step is used raw, so steps 0 and 2 of a two-view scope are separate entries holding
        // the same geometry.
        String key = id + "#" + step;
        Data cached = CACHE.get(key);

        if (cached != null) {
            return cached;
        }

        Data data;

        try {
            data = build(id, step);
        } catch (Throwable t) {
            // Any failure in build becomes an empty Data, whose ok() is false, so draw quietly
            // paints nothing.
            data = new Data();
        }

        CACHE.put(key, data);
        return data;
    }

    /**
     * Reads a node-path field, plural name first. A list of paths yields one
     * entry per view (null where unusable); a single path yields one entry.
     */
    @SuppressWarnings("unchecked")
    private static List<List<BedrockPart>> paths(Object model, String plural, String singular) {
        List<List<BedrockPart>> result = new ArrayList<>();

        // The plural field wins whenever it yields at least one entry; otherwise the singular
        // field is tried.
        for (String name : new String[]{plural, singular}) {
            try {
                Field field = BedrockAttachmentModel.class.getDeclaredField(name);
                field.setAccessible(true);
                Object value = field.get(model);

                if (!(value instanceof List<?> list) || list.isEmpty()) {
                    continue;
                }

                // A list whose first element is a part is one path, so it yields exactly one
                // entry.
                if (list.get(0) instanceof BedrockPart) {
                    result.add((List<BedrockPart>) list);
                } else {
                    for (Object inner : list) {
                        if (inner instanceof List<?> l && !l.isEmpty() && l.get(0) instanceof BedrockPart) {
                            result.add((List<BedrockPart>) l);
                        } else {
                            // A null placeholder keeps later entries at their view position, and
                            // pick then falls back to the first entry for that view.
                            result.add(null);
                        }
                    }
                }

                if (!result.isEmpty()) {
                    return result;
                }
            } catch (Throwable ignored) {
            }
        }

        return result;
    }

    /**
     * Out-of-range indices and null slots fall back to the first element. Example: for [A, null],
     * index 1 and index 5 both return A. The result can still be null when the first element is
     * null.
     */
    private static <T> T pick(List<T> list, int index) {
        if (list.isEmpty()) {
            return null;
        }

        T value = index >= 0 && index < list.size() ? list.get(index) : null;
        return value != null ? value : list.get(0);
    }

    private static int viewIndex(ClientAttachmentIndex index, int step) {
        try {
            int[] views = (int[]) index.getClass().getMethod("getViews").invoke(index);

            if (views == null || views.length <= 0) {
                return 0;
            }

            // View numbers are 1-based and wrap with the step. Example: views {1, 3} and step 3
            // give floorMod 1, then view 3, then index 2. Zero or negative entries clamp to index
            // 0.
            return Math.max(0, views[Math.floorMod(step, views.length)] - 1);
        } catch (Throwable ignored) {
            return 0;
        }
    }


    /** Collects a part's front-facing quads and those of its visible children; {@code force} collects the part even when hidden. */
    private static void collect(PoseStack stack, BedrockPart part, boolean force, List<Quad> out) {
        // force only lets the path's final node through while hidden; its children are still
        // filtered by their own visibility.
        if (!force && !part.visible) {
            TRACE.append(' ').append(part.name).append(":hidden");
            return;
        }

        int before = out.size();
        // The push and pop around the part keep its transform from leaking into its siblings.
        stack.pushPose();
        part.translateAndRotateAndScale(stack);

        Matrix4f pose = stack.last().pose();
        Matrix3f normal = stack.last().normal();

        for (BedrockCube cube : part.cubes) {
            addCube(pose, normal, cube, out);
        }

        // The count is taken before recursing, so it covers only this part's own cubes.
        TRACE.append(' ').append(part.name).append(':').append(out.size() - before).append('q');

        for (BedrockPart child : part.children) {
            collect(stack, child, false, out);
        }

        stack.popPose();
    }

    private static float[] transform(Matrix4f m, float x, float y, float z) {
        // w is 1 and the matrices here are affine, so x, y and z are read without a perspective
        // divide.
        Vector4f v = new Vector4f(x, y, z, 1.0f);
        m.transform(v);
        return new float[]{v.x(), v.y(), v.z()};
    }

    /** Z of the polygon's transformed normal: > 0 means the face turns toward the eye. */
    private static float normalZ(Matrix3f normal, BedrockPolygon polygon) {
        // The normal is copied before being multiplied, so the model's own normal vector stays
        // unchanged.
        Vector3f n = new Vector3f(polygon.normal);
        n.mul(normal);
        return n.z();
    }

    /**
     * Caches one reflected field per cube class, so the lookup happens once per class instead of
     * once per cube.
     */
    private static final Map<Class<?>, Field> POLYGON_FIELDS = new HashMap<>();

    private static BedrockPolygon[] polygonsOf(BedrockCube cube) {
        try {
            Field field = POLYGON_FIELDS.get(cube.getClass());

            if (field == null) {
                field = cube.getClass().getDeclaredField("polygons");
                field.setAccessible(true);
                POLYGON_FIELDS.put(cube.getClass(), field);
            }

            return (BedrockPolygon[]) field.get(cube);
        } catch (Throwable t) {
            // An unreadable cube yields no polygons, so it simply contributes no quads.
            return new BedrockPolygon[0];
        }
    }

    /** Back faces skipped during the current build, for the stats line. */
    private static int culled = 0;

    private static void addCube(Matrix4f pose, Matrix3f n, BedrockCube cube, List<Quad> out) {
        BedrockPolygon[] polygons = polygonsOf(cube);

        for (BedrockPolygon polygon : polygons) {
            // Only four-vertex faces fit Quad; any other polygon is skipped.
            if (polygon.vertices.length != 4) {
                continue;
            }

            Quad quad = new Quad();

            for (int i = 0; i < 4; i++) {
                BedrockVertex vertex = polygon.vertices[i];
                // Model coordinates are divided by 16 before the pose, matching the per-block
                // scale of the part transforms.
                float[] p = transform(pose, vertex.pos.x() / 16.0f, vertex.pos.y() / 16.0f, vertex.pos.z() / 16.0f);
                quad.wx[i] = p[0];
                quad.wy[i] = p[1];
                quad.wz[i] = p[2];
                quad.u[i] = vertex.u;
                quad.v[i] = vertex.v;
            }

            // Edge-on faces (normal z of 0) are culled together with back faces.
            if (normalZ(n, polygon) <= 0.0F) {
                culled++;
                continue;
            }

            out.add(quad);
        }
    }

    private static Data build(ResourceLocation id, int step) {
        Data data = new Data();
        ClientAttachmentIndex index = TimelessAPI.getClientAttachmentIndex(id).orElse(null);

        if (index == null) {
            return data;
        }

        BedrockAttachmentModel model = index.getAttachmentModel();

        if (model == null) {
            return data;
        }

        // The texture is set before the path checks, so an early return still leaves ok() false
        // because quads stay empty.
        data.texture = index.getModelTexture();
        // Resets the shared counters so the stats line describes only this build.
        TRACE.setLength(0);
        culled = 0;
        int view = viewIndex(index, step);
        List<BedrockPart> division = pick(paths(model, "divisionNodePaths", "divisionNodePath"), view);
        List<BedrockPart> scopeView = pick(paths(model, "scopeViewPaths", "scopeViewPath"), view);
        List<BedrockPart> ocular = pick(paths(model, "ocularNodePaths", "ocularNodePath"), view);

        if (division == null) {
            return data;
        }

        List<Quad> reticle = new ArrayList<>();
        collectPath(division, reticle);

        // The ocular quads give the lens size; without a scope view path the eye
        // sits half a unit behind their centre.
        List<Quad> lensQuads = new ArrayList<>();

        if (ocular != null) {
            collectPath(ocular, lensQuads);
        }

        float[] eye = null;

        if (scopeView != null) {
            PoseStack stack = new PoseStack();

            for (BedrockPart p : scopeView) {
                // Every node, including the last, is applied, so the origin of the final node
                // becomes the eye position.
                p.translateAndRotateAndScale(stack);
            }

            eye = transform(stack.last().pose(), 0, 0, 0);
        }

        if (eye == null) {
            if (lensQuads.isEmpty()) {
                return data;
            }

            float ex = 0;
            float ey = 0;
            float ez = 0;
            int n = 0;

            for (Quad q : lensQuads) {
                for (int i = 0; i < 4; i++) {
                    ex += q.wx[i];
                    ey += q.wy[i];
                    ez += q.wz[i];
                    n++;
                }
            }

            // Example: ocular corners averaging (0, 0.1, 0.3) put the eye at (0, 0.1, 0.8).
            eye = new float[]{ex / n, ey / n, ez / n + 0.5f};
        }

        float lens = 0;

        for (Quad q : lensQuads) {
            for (int i = 0; i < 4; i++) {
                float d = eye[2] - q.wz[i];

                // Points closer than 0.02 along z, or behind the eye, are ignored so the ratios
                // cannot blow up.
                if (d > 0.02f) {
                    // Example: with an eye at x 0, a corner at x 0.1 and a depth of 0.5 gives 0.2;
                    // the largest such ratio over x and y becomes the lens radius.
                    lens = Math.max(lens, Math.max(Math.abs((q.wx[i] - eye[0]) / d), Math.abs((q.wy[i] - eye[1]) / d)));
                }
            }
        }

        data.lens = lens;
        data.stats = "view=" + view + " lens=" + lens + " eye=" + Arrays.toString(eye) + " lensQuads=" + lensQuads.size() + " reticleQuads=" + reticle.size() + " culledBack=" + culled + " nodes:" + TRACE;
        List<float[]> projected = new ArrayList<>();
        List<Float> depths = new ArrayList<>();

        for (Quad q : reticle) {
            float[] out = new float[16];
            boolean visible = true;
            float depth = 0;

            for (int i = 0; i < 4; i++) {
                float d = eye[2] - q.wz[i];

                // A single corner that is too close or behind the eye drops the whole quad,
                // because a partial projection would distort it.
                if (d <= 0.02f) {
                    visible = false;
                    break;
                }

                // Both axes are negated after the perspective divide, and draw later flips y again
                // for screen space.
                out[i * 2] = -(q.wx[i] - eye[0]) / d;
                out[i * 2 + 1] = -(q.wy[i] - eye[1]) / d;
                out[8 + i * 2] = q.u[i];
                out[8 + i * 2 + 1] = q.v[i];
                // The depth is the mean of the four corner distances and is used only for sorting.
                depth += d / 4.0f;
            }

            if (visible) {
                projected.add(out);
                depths.add(depth);
            }
        }

        // Far quads first so near ones paint on top
        List<Integer> order = new ArrayList<>();

        for (int i = 0; i < projected.size(); i++) {
            order.add(i);
        }

        // Sorting indices by descending depth puts far quads first, so closer geometry paints over
        // them.
        order.sort(Comparator.<Integer, Float>comparing(depths::get).reversed());

        for (int i : order) {
            data.quads.add(projected.get(i));
        }

        return data;
    }

    /** Applies the transforms of every node before the last, then collects the last. */
    private static void collectPath(List<BedrockPart> path, List<Quad> out) {
        // Expects a non-empty path; the parents only contribute their transforms, and the last
        // node supplies the geometry.
        PoseStack stack = new PoseStack();

        for (int i = 0; i < path.size() - 1; i++) {
            path.get(i).translateAndRotateAndScale(stack);
        }

        collect(stack, path.get(path.size() - 1), true, out);
    }

    private static final StringBuilder TRACE = new StringBuilder();

    /**
     * Paints the reticle into the lens circle and returns whether it drew.
     *
     * <p>The textured quads go straight through {@code RenderSystem}, clipped
     * to the lens square.</p>
     */
    static boolean draw(GuiGraphics g, ResourceLocation id, int step, int cx, int cy, int radius) {
        Data data = get(id, step);

        if (!data.ok()) {
            return false;
        }

        // Example: a radius of 40 and a lens of 0.2 give 40 / 0.2 × 1.4 = 280 pixels per unit, so
        // the rim lands at 56 pixels and the scissor trims the overflow.
        float scale = (radius / data.lens) * VIEW_ZOOM;

        // Flushes pending GUI batches so the panel and rings drawn earlier are on screen before
        // the direct RenderSystem draw.
        g.flush();
        g.enableScissor(cx - radius, cy - radius, cx + radius, cy + radius);

        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, data.texture);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is off so every projected quad shows, whatever its winding ends up being on
        // screen.
        RenderSystem.disableCull();

        Matrix4f matrix = g.pose().last().pose();
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);

        for (float[] q : data.quads) {
            for (int i = 0; i < 4; i++) {
                float sx = cx + q[i * 2] * scale;
                // Screen y grows downward, so the projected y is subtracted from the centre.
                float sy = cy - q[i * 2 + 1] * scale;
                buffer.addVertex(matrix, sx, sy, 0).setUv(q[8 + i * 2], q[8 + i * 2 + 1]).setColor(255, 255, 255, 255);
            }
        }

        BufferUploader.drawWithShader(buffer.buildOrThrow());

        // Restores the cull state that the rest of the GUI expects.
        RenderSystem.enableCull();

        g.disableScissor();

        return true;
    }
}

package com.lorvidor.tacz.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.client.resource.GunDisplayInstance;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Reflective compat layer for TACZ rendering methods whose signatures differ between TACZ
 * versions. Each method is resolved once via {@link MethodHandle}s, trying both the older
 * signature and the newer one with an extra {@link MultiBufferSource} parameter; if neither is
 * found, calls become no-ops (or return a default) instead of crashing.
 *
 * Tracked: {@code com.tacz.guns.client.model.functional.AttachmentRender#renderAttachment},
 * {@code com.tacz.guns.client.model.functional.BeamRenderer#renderLaserBeam} and
 * {@code com.tacz.guns.client.resource.GunDisplayInstance#enablesTransparency}.
 */
public final class TaczCompat {
    private TaczCompat() {}

    /** Resolved once, against whichever TACZ version is actually loaded at runtime. */
    private static final MethodHandle RENDER_ATTACHMENT_OLD;
    private static final MethodHandle RENDER_ATTACHMENT_NEW;
    private static final MethodHandle RENDER_BEAM_OLD;
    private static final MethodHandle RENDER_BEAM_NEW;
    private static final MethodHandle ENABLES_TRANSPARENCY;

    static {
        // publicLookup sees only public members of public classes. Non-public overloads are
        // treated as absent.
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        // Locals are used because each static final may be assigned only once, after all attempts
        // finish.
        MethodHandle attachmentOld = null, attachmentNew = null, beamOld = null, beamNew = null, transparency = null;
        try {
            // ClassNotFoundException is a ReflectiveOperationException, so a missing class just
            // leaves both handles null.
            Class<?> attachmentRender = Class.forName("com.tacz.guns.client.model.functional.AttachmentRender");
            try {
                // This is the older signature, with no slot and no buffer parameter.
                attachmentOld = lookup.findStatic(attachmentRender, "renderAttachment", MethodType.methodType(
                        void.class, ItemStack.class, ItemStack.class, PoseStack.class, ItemDisplayContext.class, int.class, int.class));
            } catch (ReflectiveOperationException ignored) {
            }
            try {
                // The newer signature adds the AttachmentType slot and a trailing
                // MultiBufferSource.
                attachmentNew = lookup.findStatic(attachmentRender, "renderAttachment", MethodType.methodType(
                        void.class, ItemStack.class, ItemStack.class, AttachmentType.class, PoseStack.class, ItemDisplayContext.class, int.class, int.class, MultiBufferSource.class));
            } catch (ReflectiveOperationException ignored) {
            }
        } catch (ReflectiveOperationException ignored) {
        }
        try {
            Class<?> beamRenderer = Class.forName("com.tacz.guns.client.model.functional.BeamRenderer");
            try {
                beamOld = lookup.findStatic(beamRenderer, "renderLaserBeam", MethodType.methodType(
                        void.class, ItemStack.class, PoseStack.class, ItemDisplayContext.class, List.class));
            } catch (ReflectiveOperationException ignored) {
            }
            try {
                beamNew = lookup.findStatic(beamRenderer, "renderLaserBeam", MethodType.methodType(
                        void.class, ItemStack.class, PoseStack.class, ItemDisplayContext.class, List.class, MultiBufferSource.class));
            } catch (ReflectiveOperationException ignored) {
            }
        } catch (ReflectiveOperationException ignored) {
        }
        try {
            // findVirtual makes the receiver the handle's first parameter.
            transparency = lookup.findVirtual(GunDisplayInstance.class, "enablesTransparency", MethodType.methodType(boolean.class));
        } catch (ReflectiveOperationException ignored) {
        }
        RENDER_ATTACHMENT_OLD = attachmentOld;
        RENDER_ATTACHMENT_NEW = attachmentNew;
        RENDER_BEAM_OLD = beamOld;
        RENDER_BEAM_NEW = beamNew;
        ENABLES_TRANSPARENCY = transparency;
    }

    /** Dispatches {@code AttachmentRender.renderAttachment} in whichever signature is loaded. */
    public static void renderAttachment(ItemStack attachmentStack, ItemStack gunStack, AttachmentType slot,
                                         PoseStack pose, ItemDisplayContext ctx, int light, int overlay) throws Throwable {
        // If both signatures exist, the old one wins and slot is ignored. Exceptions from TACZ
        // propagate to the caller.
        if (RENDER_ATTACHMENT_OLD != null) {
            // invokeExact needs call-site types identical to the MethodType, including the void
            // return, so keep these argument types exact.
            RENDER_ATTACHMENT_OLD.invokeExact(attachmentStack, gunStack, pose, ctx, light, overlay);
        } else if (RENDER_ATTACHMENT_NEW != null) {
            MultiBufferSource.BufferSource bufferSource = Minecraft.getInstance().renderBuffers().bufferSource();
            // The cast is required because invokeExact matches the declared MultiBufferSource
            // type, not BufferSource.
            RENDER_ATTACHMENT_NEW.invokeExact(attachmentStack, gunStack, slot, pose, ctx, light, overlay, (MultiBufferSource) bufferSource);
            // Flushes the shared buffer source so the buffered vertices are drawn before
            // returning.
            bufferSource.endBatch();
        }
        // Neither method found: no-op, the attachment just doesn't render.
    }

    /** Dispatches {@code BeamRenderer.renderLaserBeam} in whichever signature is loaded. */
    public static void renderLaserBeam(ItemStack laserStack, PoseStack pose, ItemDisplayContext ctx, List<BedrockPart> path) throws Throwable {
        if (RENDER_BEAM_OLD != null) {
            RENDER_BEAM_OLD.invokeExact(laserStack, pose, ctx, path);
        } else if (RENDER_BEAM_NEW != null) {
            MultiBufferSource.BufferSource bufferSource = Minecraft.getInstance().renderBuffers().bufferSource();
            RENDER_BEAM_NEW.invokeExact(laserStack, pose, ctx, path, (MultiBufferSource) bufferSource);
            // Flushes immediately, as in renderAttachment.
            bufferSource.endBatch();
        }
    }

    /** @return whether {@code display} enables transparent rendering, or {@code false} if the
     *  method isn't available in the loaded TACZ version or the call fails. */
    public static boolean enablesTransparency(GunDisplayInstance display) {
        if (ENABLES_TRANSPARENCY == null) {
            return false;
        }
        try {
            // The primitive (boolean) cast gives invokeExact the exact return type. Casting to
            // Boolean would throw WrongMethodTypeException.
            return (boolean) ENABLES_TRANSPARENCY.invokeExact(display);
        } catch (Throwable t) {
            // Any failure of the call itself, including a type mismatch, reports no transparency.
            return false;
        }
    }
}

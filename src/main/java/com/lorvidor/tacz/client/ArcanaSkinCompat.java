package com.lorvidor.tacz.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Optional compat with Arcana's gun skins (mod id {@code taczexpands}): when that mod is
 * installed, resolves the skin texture for a gun stack so the refit preview can show it.
 *
 * <p>Arcana's skin API is internal and obfuscated, so all lookups are done reflectively and
 * defensively: if anything doesn't match, {@link #resolveSkinTexture} returns {@code null}
 * (no skin shown) instead of crashing.
 */
public final class ArcanaSkinCompat {
    private static final Logger LOGGER = LogManager.getLogger("melon_tacz");
    private static final String ARCANA_MODID = "taczexpands";

    private ArcanaSkinCompat() {}

    private static boolean initAttempted = false;
    private static boolean available = false;
    /** Arcana's skin manager singleton, resolved once and cached. */
    private static Object skinManagerInstance;
    private static Method resolveTexturePathMethod;

    /**
     * @return the currently-applied gun skin's texture for {@code gunStack}, or {@code null} if
     * Arcana isn't installed, the skin couldn't be read, the texture resource doesn't exist, or
     * Arcana's internals don't look how this compat layer expects.
     */
    public static ResourceLocation resolveSkinTexture(ItemStack gunStack) {
        // Initialization runs only once. After a failed init, every call returns null without
        // retrying.
        if (!ensureInitialized()) {
            return null;
        }
        try {
            // A result that is not a String, or is an empty string, means no skin.
            Object result = resolveTexturePathMethod.invoke(skinManagerInstance, gunStack);
            if (!(result instanceof String path) || path.isEmpty()) {
                return null;
            }
            // parse throws on a malformed id. The catch below handles it and disables the compat.
            ResourceLocation rl = ResourceLocation.parse(path);
            // A parseable ID doesn't mean the texture exists; only return it if the resource resolves.
            if (Minecraft.getInstance().getResourceManager().getResource(rl).isEmpty()) {
                return null;
            }
            return rl;
        } catch (Throwable t) {
            // Arcana's internals changed shape -- degrade instead of crash.
            LOGGER.warn("melon_tacz: Arcana skin-texture compat call failed (likely an Arcana update changed its internals)"
                    + " -- disabling for this session, falling back to no skin shown in the refit preview", t);
            // initAttempted stays true, so clearing available makes ensureInitialized return false
            // for the rest of the session.
            available = false;
            return null;
        }
    }

    private static boolean ensureInitialized() {
        // The outcome of the first call is cached, including a negative one.
        if (initAttempted) {
            return available;
        }
        initAttempted = true;
        // If the mod is absent, reflection is skipped entirely, so no warning is logged.
        if (!ModList.get().isLoaded(ARCANA_MODID)) {
            return false;
        }
        try {
            // These names must match the installed taczexpands build exactly, and
            // getField/getMethod find public members only. Any mismatch lands in the catch.
            Class<?> skinManager = Class.forName("group.taczexpands.dist.cSFSPogO");
            Field instanceField = skinManager.getField("lYcekq0C");
            // This is a static field, so the receiver is null. A null value leaves the compat
            // unavailable.
            skinManagerInstance = instanceField.get(null);
            resolveTexturePathMethod = skinManager.getMethod("a2uiraKb", ItemStack.class);
            available = skinManagerInstance != null;
        } catch (Throwable t) {
            LOGGER.warn("melon_tacz: Arcana is installed but its internal skin-texture API wasn't found where expected"
                    + " (likely a different Arcana version than this compat layer was built against) -- continuing"
                    + " without skin-preview support", t);
            available = false;
        }
        return available;
    }
}

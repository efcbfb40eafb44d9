package com.lorvidor.tacz;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.minecraft.core.BlockPos;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.plugin.Plugin;

/**
 * Records explosion block destruction in CoreProtect under the responsible
 * player.
 *
 * <p>The bridge is <b>purely reflective</b>: this class imports only JDK
 * and Bukkit types, so it compiles and loads on servers that don't run
 * CoreProtect — the reflective lookup just leaves the API unresolved there,
 * {@code logRemoval} becomes a no-op, and nothing throws.
 *
 * <p>We only log when {@code CoreProtectAPI.isEnabled()} reports the API as
 * enabled.
 */
public final class CoreProtectBridge {
    private CoreProtectBridge() {}

    private static final Logger LOGGER = Logger.getLogger("melon_tacz_additions");

    /** CoreProtectAPI instance, cached after first successful resolve. */
    private static volatile Object apiInstance;

    /** Cached {@code logRemoval(String user, Location, Material, BlockData)} method handle. */
    private static volatile Method logRemovalMethod;

    /**
     * Resolves the CoreProtect API handle (cached once successful).
     * Leaves both fields {@code null} if CoreProtect isn't loaded or the
     * API isn't enabled; the next call tries again.
     */
    private static void resolve() {
        // Both handles must be set to skip resolving. If the method lookup below fails after
        // apiInstance was stored, the next call resolves again.
        if (apiInstance != null && logRemovalMethod != null) return;
        try {
            Plugin plugin = Bukkit.getPluginManager().getPlugin("CoreProtect");
            if (plugin == null) return;
            Class<?> coreProtectClass = Class.forName("net.coreprotect.CoreProtect", true,
                    Bukkit.class.getClassLoader());
            // A plugin registered under the name "CoreProtect" that isn't this class is ignored
            // rather than cast.
            if (!coreProtectClass.isInstance(plugin)) return;
            Method getApiMethod = coreProtectClass.getMethod("getAPI");
            Object api = getApiMethod.invoke(plugin);
            if (api == null) return;
            // Refuse to log while CoreProtect reports its API as disabled.
            Class<?> apiClass = Class.forName("net.coreprotect.CoreProtectAPI", true,
                    Bukkit.class.getClassLoader());
            Method isEnabledMethod = apiClass.getMethod("isEnabled");
            // This check repeats on every call until resolving succeeds, so an API that becomes
            // enabled later is picked up then.
            boolean enabled = (Boolean) isEnabledMethod.invoke(api);
            if (!enabled) return;
            // apiInstance is stored before the method lookup. logRemoval only proceeds once both
            // fields are non-null.
            apiInstance = api;
            logRemovalMethod = apiClass.getMethod("logRemoval",
                    String.class, Location.class, Material.class, BlockData.class);
        } catch (Throwable t) {
            LOGGER.log(Level.WARNING,
                    "[CoreProtectBridge] Failed to resolve CoreProtect API reflectively "
                            + "this attempt, will retry next call", t);
        }
    }

    /**
     * Resolves the Bukkit {@link World} for a Minecraft level by dimension:
     * <ul>
     *   <li>{@link net.minecraft.world.level.Level#NETHER} → Environment.NETHER</li>
     *   <li>{@link net.minecraft.world.level.Level#END} → Environment.THE_END</li>
     *   <li>anything else → Environment.NORMAL</li>
     * </ul>
     * The first Bukkit world with a matching environment is returned, or
     * {@code null} if there is none.
     */
    private static World bukkitWorldFor(net.minecraft.world.level.Level level) {
        World.Environment env;
        if (level.dimension() == net.minecraft.world.level.Level.NETHER) {
            env = World.Environment.NETHER;
        } else if (level.dimension() == net.minecraft.world.level.Level.END) {
            env = World.Environment.THE_END;
        } else {
            env = World.Environment.NORMAL;
        }
        // Only the environment is compared, so with several worlds of one environment the first
        // listed one is always used.
        for (World w : Bukkit.getWorlds()) {
            if (w.getEnvironment() == env) return w;
        }
        return null;
    }

    /**
     * Logs a single block-destruction event to CoreProtect if the API is
     * available. Best-effort — failures are logged and never propagate to
     * the caller.
     */
    public static void logRemoval(String playerName,
                                   net.minecraft.world.level.Level level,
                                   BlockPos pos) {
        // Catching Throwable keeps a CoreProtect failure from escaping into the explosion code
        // that called this.
        try {
            resolve();
            if (apiInstance == null || logRemovalMethod == null) return;
            World world = bukkitWorldFor(level);
            if (world == null) return;
            // Block coordinates are integers. Location holds them as doubles at the block's
            // corner.
            Location loc = new Location(world, pos.getX(), pos.getY(), pos.getZ());
            // Material and BlockData are taken from the block currently at the position.
            Block block = loc.getBlock();
            // Called from finalizeExplosion at HEAD, so the block is still in place and its
            // pre-explosion type and data are what get recorded.
            logRemovalMethod.invoke(apiInstance,
                    playerName,
                    loc,
                    block.getType(),
                    block.getBlockData());
        } catch (Throwable t) {
            LOGGER.log(Level.WARNING, "[CoreProtectBridge] logRemoval failed", t);
        }
    }
}

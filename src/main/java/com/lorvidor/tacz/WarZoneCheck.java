package com.lorvidor.tacz;

import java.lang.reflect.Method;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

/**
 * Reflective bridge to the static chunk checks of
 * {@code com.hom_wargate.HomWarGate} ({@code isAtWar}, {@code isWilderness},
 * {@code isSpawnTerritory}, {@code isCaptureWindowOpen}) and
 * {@code com.hom_raidsystem.HomRaidSystem.isChunkBeingRaided}.
 *
 * <h3>Why reflective</h3>
 * This class compiles against JDK + Bukkit only and resolves the target
 * classes at runtime, so it works whether or not those plugins are loaded.
 *
 * <h3>Fail-safe policy</h3>
 * If a target class or method is missing or the call throws, the check
 * returns {@code false}.
 */
public final class WarZoneCheck {
    private WarZoneCheck() {}

    private static final Logger LOGGER = Logger.getLogger("melon_tacz_additions");

    /** Cached reflected method handle so we don't re-resolve per call. */
    private static volatile Method captureWindowMethod;

    /** Cached class reference. We resolve lazily on first probe. */
    private static volatile Class<?> warGateClass;

    /** Cached class reference for {@code com.hom_raidsystem.HomRaidSystem}. */
    private static volatile Class<?> raidSystemClass;

    /**
     * Returns the result of {@code HomWarGate.isAtWar(cx, cz)}. Returns
     * {@code false} if the war gate is missing, the method isn't found, or
     * the call throws — fail-safe.
     */
    public static boolean isAtWar(int chunkX, int chunkZ) {
        return invokeWarGateCheck("isAtWar", chunkX, chunkZ);
    }

    /**
     * Returns the result of {@code HomWarGate.isSpawnTerritory(cx, cz)}.
     * Fail-safe: missing class / missing method / thrown exception returns
     * {@code false}.
     */
    public static boolean isSpawnTerritory(int chunkX, int chunkZ) {
        return invokeWarGateCheck("isSpawnTerritory", chunkX, chunkZ);
    }

    /**
     * Returns the result of {@code HomWarGate.isWilderness(cx, cz)}.
     * Always {@code false} on a server without the war gate class.
     */
    public static boolean isWilderness(int chunkX, int chunkZ) {
        return invokeWarGateCheck("isWilderness", chunkX, chunkZ);
    }

    /**
     * Returns HomWarGate.isCaptureWindowOpen(), or false when the class or method is missing or
     * the call throws. Unlike the chunk checks, a found method is cached here.
     */
    public static boolean isCaptureWindowOpen() {
        Method method = resolveNoArgMethod();
        if (method == null) return false;
        try {
            // A null receiver means the target method must be static.
            return (Boolean) method.invoke(null);
        } catch (ReflectiveOperationException e) {
            LOGGER.log(Level.WARNING,
                    "[WarZoneCheck] HomWarGate.isCaptureWindowOpen invocation failed", e);
            return false;
        }
    }

    /**
     * Shares warGateClass with the chunk checks, so whichever resolves first fills the slot for
     * both. A missing class or method is looked up again on the next call, since only successful
     * results are cached.
     */
    private static Method resolveNoArgMethod() {
        Class<?> clazz = warGateClass;
        if (clazz == null) {
            try {
                clazz = Class.forName("com.hom_wargate.HomWarGate", true,
                        Bukkit.class.getClassLoader());
                warGateClass = clazz;
            } catch (ClassNotFoundException e) {
                LOGGER.warning("[WarZoneCheck] com.hom_wargate.HomWarGate not available "
                        + "yet -- capture-window check skipped for this explosion, "
                        + "will retry next time (" + e + ")");
                return null;
            }
        }
        if (captureWindowMethod != null) return captureWindowMethod;
        try {
            Method m = clazz.getMethod("isCaptureWindowOpen");
            captureWindowMethod = m;
            return m;
        } catch (NoSuchMethodException e) {
            LOGGER.log(Level.WARNING,
                    "[WarZoneCheck] HomWarGate.isCaptureWindowOpen method not found", e);
            return null;
        }
    }

    private static boolean invokeWarGateCheck(String methodName, int chunkX, int chunkZ) {
        // The lambdas read and write the volatile field directly, which lets one resolver serve
        // separate cache slots.
        Method method = resolveMethod(() -> warGateClass, c -> warGateClass = c,
                "com.hom_wargate.HomWarGate", methodName, "war-zone check");
        if (method == null) return false;
        try {
            // The int arguments are boxed for invoke and unboxed again to match the (int, int)
            // parameters.
            return (Boolean) method.invoke(null, chunkX, chunkZ);
        } catch (ReflectiveOperationException e) {
            LOGGER.log(Level.WARNING,
                    "[WarZoneCheck] HomWarGate." + methodName + " invocation failed", e);
            return false;
        }
    }

    /**
     * Same reflective pattern as {@link #isAtWar}/{@link #isWilderness} but
     * targets {@code com.hom_raidsystem.HomRaidSystem#isChunkBeingRaided}.
     * The raid system class has its own cache slot, separate from the war
     * gate's.
     */
    public static boolean isBeingRaided(int chunkX, int chunkZ) {
        Method method = resolveMethod(() -> raidSystemClass, c -> raidSystemClass = c,
                "com.hom_raidsystem.HomRaidSystem", "isChunkBeingRaided", "raid check");
        if (method == null) return false;
        try {
            return (Boolean) method.invoke(null, chunkX, chunkZ);
        } catch (ReflectiveOperationException e) {
            LOGGER.log(Level.WARNING,
                    "[WarZoneCheck] HomRaidSystem.isChunkBeingRaided invocation failed", e);
            return false;
        }
    }

    /**
     * Shared reflective resolver — caches the resolved class in the supplied
     * slot via {@code setCached.accept}. Returns {@code null} when the class
     * isn't present or the {@code (int, int)} method doesn't exist; callers
     * treat that as {@code false} (fail-safe).
     */
    private static Method resolveMethod(Supplier<Class<?>> getCached,
                                         Consumer<Class<?>> setCached,
                                         String className,
                                         String methodName,
                                         String description) {
        // Two threads racing here may both load the class. Each stores the same Class object, so
        // the slot stays consistent.
        Class<?> clazz = getCached.get();
        if (clazz == null) {
            try {
                // With initialize set to true, the target's static initializer runs on this lookup
                // if it hasn't run yet.
                clazz = Class.forName(className, true, Bukkit.class.getClassLoader());
                setCached.accept(clazz);
            } catch (ClassNotFoundException e) {
                // Retry on the next call rather than permanently disabling
                // the check, so a late-loading plugin can still engage.
                LOGGER.warning("[WarZoneCheck] " + className + " not available yet -- "
                        + description + " skipped for this explosion, will retry "
                        + "next time (" + e + ")");
                return null;
            }
        }
        try {
            // Only the class is cached, so the method is looked up again on every call. The
            // signature must be exactly (int, int). Any other parameter types aren't found and the
            // check reads false.
            return clazz.getMethod(methodName, int.class, int.class);
        } catch (NoSuchMethodException e) {
            LOGGER.log(Level.WARNING, "[WarZoneCheck] " + className + "."
                    + methodName + " method not found", e);
            return null;
        }
    }

}

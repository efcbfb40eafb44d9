package com.lorvidor.tacz.client.refit;

import net.minecraft.resources.ResourceLocation;

/**
 * Best-effort hook for runtime-configurable magnification (Realistic Scopes
 * Overhaul). We only read its config; every reference is soft so a missing mod
 * costs nothing.
 */
final class ScopeCompat {
    private ScopeCompat() {
    }

    /**
     * Any Throwable is swallowed, including a linkage error from a changed method signature, so
     * the info keeps the zooms read from the index.
     */
    static void apply(ScopePreview.Info info) {
        try {
            realisticScopesOverhaul(info);
        } catch (Throwable ignored) {
            // missing or incompatible mod: leave the info untouched
        }
    }

    private static void realisticScopesOverhaul(ScopePreview.Info info)
            throws Exception {
        Class<?> config;

        try {
            // A missing config class is the ordinary absent case and returns before the tag is
            // set.
            config = Class.forName("com.battleverse.taczpip.config.LpvoConfig",
                    true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            return;
        }

        Object has = config.getMethod("hasSetting", ResourceLocation.class)
                .invoke(null, info.id);

        // A null or non-Boolean result counts as no setting.
        if (!Boolean.TRUE.equals(has)) {
            return;
        }

        Object setting = config.getMethod("getSetting", ResourceLocation.class)
                .invoke(null, info.id);

        if (setting == null) {
            return;
        }

        float min = setting.getClass().getField("min").getFloat(setting);
        float max = setting.getClass().getField("max").getFloat(setting);
        boolean lpvo = setting.getClass().getField("lpvo").getBoolean(setting);

        info.compatTag = "Realistic Scopes Overhaul";

        // The zoom list is replaced only when the range is enabled and max exceeds min. Otherwise
        // only the tag is set.
        if (lpvo && max > min) {
            info.variableMin = min;
            info.variableMax = max;
            // cycle the configurable range: top magnification first, then the lowest
            info.zooms = new float[]{max, min};
        }
    }
}

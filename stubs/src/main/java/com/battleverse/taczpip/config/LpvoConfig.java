// Stand-in for the scopes-overhaul mod's LpvoConfig: a scope's magnification range, from the "lpvo" entry
// ({"min", "max", "lpvo"}) of the scope in the stand-in TACZ data file.
package com.battleverse.taczpip.config;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tacz.guns.standin.TaczStandIn;
import net.minecraft.resources.ResourceLocation;

public final class LpvoConfig {
    private LpvoConfig() {}

    /** A scope's range: min to max magnification, variable when lpvo is set. */
    public static final class Setting {
        public float min;
        public float max;
        public boolean lpvo;
    }

    public static boolean hasSetting(ResourceLocation scope) {
        return getSetting(scope) != null;
    }

    public static Setting getSetting(ResourceLocation scope) {
        JsonObject entry = TaczStandIn.data.getAsJsonObject("attachments").getAsJsonObject(scope.toString());
        return entry == null || !entry.has("lpvo") ? null : new Gson().fromJson(entry.get("lpvo"), Setting.class);
    }
}

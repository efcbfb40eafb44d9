// Stand-in for the tracer mod's TracerColor: the colours tracer rounds come in.
package com.raiiiden.tacztf;

import net.minecraft.network.chat.Component;

import java.util.Locale;

public enum TracerColor {
    RED, GREEN, BLUE, YELLOW;

    /** The colour's name, e.g. "Red". */
    public Component displayName() {
        String name = name().toLowerCase(Locale.ROOT);
        return Component.literal(Character.toUpperCase(name.charAt(0)) + name.substring(1));
    }
}

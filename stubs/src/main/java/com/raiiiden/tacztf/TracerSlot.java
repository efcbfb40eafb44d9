// Stand-in for the tracer mod's TracerSlot: the tracer colour loaded in a gun, kept in the gun stack's data.
package com.raiiiden.tacztf;

import net.minecraft.world.item.ItemStack;

public final class TracerSlot {
    private static final String TAG = "TracerColor";

    private TracerSlot() {}

    /** The loaded colour, or null. */
    public static TracerColor get(ItemStack gun) {
        return gun.data().get(TAG) instanceof TracerColor color ? color : null;
    }

    static void set(ItemStack gun, TracerColor color) {
        if (color == null) gun.data().remove(TAG);
        else gun.data().put(TAG, color);
    }
}

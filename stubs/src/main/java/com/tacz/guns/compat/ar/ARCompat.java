// Stand-in for TACZ's ARCompat (render acceleration compat): the stand-in has no render acceleration to switch.
package com.tacz.guns.compat.ar;

public final class ARCompat {
    private ARCompat() {}

    public static void disableAcceleration() {}

    public static void resetAcceleration() {}
}

package com.lorvidor.tacz;

/**
 * Short-lived flag set when a silenced kill is detected; it stays valid for
 * {@link #WINDOW_MILLIS} after being set.
 */
public final class SilencedKillTracker {
    private SilencedKillTracker() {}

    /**
     * isPending stays true for 750 ms. Marked at 10000 ms, it is pending through 10749 ms.
     */
    private static final long WINDOW_MILLIS = 750L;

    private static volatile boolean pending = false;
    /**
     * This is only read once pending is true, so the initial Long.MIN_VALUE never enters the
     * subtraction.
     */
    private static volatile long pendingAtMillis = Long.MIN_VALUE;

    /** Mark that a silenced kill just happened. */
    public static void markPending() {
        pending = true;
        pendingAtMillis = System.currentTimeMillis();
    }

    /**
     * True if {@link #markPending} was called within the last {@link #WINDOW_MILLIS}.
     * Non-consuming; the flag expires on its own.
     */
    public static boolean isPending() {
        // pending is never reset. Expiry is purely time-based, and each markPending restarts the
        // window.
        if (!pending) {
            return false;
        }
        if (System.currentTimeMillis() - pendingAtMillis >= WINDOW_MILLIS) {
            return false;
        }
        return true;
    }
}

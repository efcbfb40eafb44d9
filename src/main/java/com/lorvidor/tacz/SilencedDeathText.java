package com.lorvidor.tacz;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Rewrites a TACZ bullet-kill death message to the silenced-kill message, keeping only the
 * victim's name.
 */
public final class SilencedDeathText {

    private SilencedDeathText() {}

    private static final String REPLACEMENT_KEY = "message.melon_tacz_additions.silenced_kill";

    /**
     * Rewrite a TACZ bullet-kill message to the localized silenced-kill replacement, or
     * {@code null} if the component isn't recognised as a TACZ bullet death.
     */
    public static Component rewrite(Component message) {
        // Structured path: translatable TACZ bullet death messages can be rewritten directly.
        if (message.getContents() instanceof TranslatableContents tc) {
            String key = tc.getKey();
            // Both the plain and the ".item" variants carry the victim as argument 0. The killer
            // and weapon arguments are dropped.
            if ((key.equals("death.attack.tacz.bullet") || key.equals("death.attack.tacz.bullet.item"))
                    && tc.getArgs().length >= 1) {
                // Argument 0 is passed through unchanged, so a styled victim name keeps its
                // styling.
                return Component.translatable(REPLACEMENT_KEY, tc.getArgs()[0]);
            }
        }

        // String path: matches the "X was shot by Y" wording and keeps everything before it.
        String string = message.getString();
        // Fallback for flattened text. It only matches this literal English wording. Example:
        // "Steve was shot by Alex" gives idx 6 and victim "Steve".
        int idx = string.indexOf("was shot by");
        // null means the message was not recognised.
        if (idx < 0) return null;
        return Component.translatable(REPLACEMENT_KEY, string.substring(0, idx).trim());
    }
}

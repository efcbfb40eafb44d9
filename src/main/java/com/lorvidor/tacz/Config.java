package com.lorvidor.tacz;

import java.util.Collections;
import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Config options for silencer detection (see {@link SilencerDetection}). The built-in
 * muzzle-attachment check can't see guns with integral suppressors that have no removable
 * muzzle slot at all.
 */
public final class Config {
    /**
     * Built once in the static block below and registered as a SERVER config by
     * MelonTaczAdditionsMod.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Item IDs (e.g. {@code "othermod:suppressorX"}) to always treat as silencers, in addition to
     * the built-in muzzle-attachment check ({@link SilencerDetection#isSilencedGunKill}).
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> EXTRA_SILENCER_IDS;

    /**
     * Gun item IDs (e.g. {@code "tacz:asval"}) to always treat as silenced regardless of
     * attachments -- for guns with an integral/built-in suppressor that can't be detected any
     * other way (no muzzle attachment slot to check via {@link SilencerDetection}'s main detection
     * path). Defaults to the AS VAL and VSS.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> EXTRA_SILENCED_GUN_IDS;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        // Both lists sit under the "silencerDetection" section. This push must be matched by the
        // pop before build().
        builder.push("silencerDetection");
        // Entries are compared as exact strings against ResourceLocation.toString(), so an entry
        // without a namespace never matches. The validator only checks that each element is a
        // String.
        EXTRA_SILENCER_IDS = builder
                .comment(
                        "Extra muzzle attachment item IDs (format \"namespace:path\") to treat as silencers,",
                        "on top of the built-in check (any tacz:* muzzle attachment whose path contains",
                        "\"silencer\"). Use this for silencers added by other mods/attachment packs whose ID",
                        "doesn't match that pattern.",
                        "Example: \"othermod:custom_suppressor\""
                )
                .defineList("extraSilencerAttachmentIds", Collections.emptyList(), o -> o instanceof String);
        // The default applies until the config file overrides it. An empty list turns off gun-ID
        // silencing entirely.
        EXTRA_SILENCED_GUN_IDS = builder
                .comment(
                        "Gun item IDs (format \"namespace:path\") to always treat as silenced, regardless of",
                        "attachments. Needed for guns with an integral/built-in suppressor that TACZ Expanded",
                        "Arsenal models with no removable muzzle slot at all (e.g. the AS VAL and VSS), which",
                        "the muzzle-attachment check above can never detect since there's no attachment to",
                        "check. Defaults to that pack's AS VAL and VSS.",
                        "Example: \"tacz:asval\""
                )
                .defineList("extraSilencedGunIds", List.of("tacz:asval", "tacz:vss"), o -> o instanceof String);
        builder.pop();
        SPEC = builder.build();
    }

    /**
     * Static holder only; never instantiated.
     */
    private Config() {}
}

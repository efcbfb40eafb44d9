package com.lorvidor.tacz;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.modifier.JsonProperty;
import com.tacz.guns.resource.index.CommonAttachmentIndex;
import com.tacz.guns.resource.modifier.custom.SilenceModifier;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Determines whether a gun kill ({@link DamageSource}) came from a silenced gun.
 * TACZ's muzzle slot accepts both flash hiders and silencers, so an attachment-id string check
 * alone can't tell them apart -- the primary signal is the attachment's own data declaring
 * {@code tacz:silence} (a {@code SilenceModifier}), regardless of the item's registry id.
 */
public final class SilencerDetection {
    private SilencerDetection() {}

    /**
     * True if the killer's main-hand gun is configured as silenced, or its muzzle attachment is
     * configured as or detected to be a silencer.
     */
    public static boolean isSilencedGunKill(DamageSource source) {
        // getEntity is the responsible entity (the shooter), not the projectile, so the shooter's
        // held gun is inspected.
        Entity shooter = source.getEntity();
        if (shooter instanceof LivingEntity living) {
            // Only the main hand is checked. A gun held in the off hand never counts as silenced.
            ItemStack held = living.getMainHandItem();
            IGun iGun = IGun.getIGunOrNull(held);
            if (iGun == null) {
                return false;
            }
            ResourceLocation gunId = iGun.getGunId(held);
            // The gun list is checked before the muzzle, so integral-suppressor guns count even
            // with no muzzle attachment.
            if (gunId != null && Config.EXTRA_SILENCED_GUN_IDS.get().contains(gunId.toString())) {
                return true;
            }
            ResourceLocation muzzleId = iGun.getAttachmentId(held, AttachmentType.MUZZLE);
            if (muzzleId == null) {
                return false;
            }
            // The config lists are read on every call, so edits apply at once. Only the
            // data-derived result is cached.
            if (Config.EXTRA_SILENCER_IDS.get().contains(muzzleId.toString())) {
                return true;
            }
            // The cached value per attachment id is never invalidated. Attachment data changed
            // after the first lookup is not seen.
            return SILENCE_CACHE.computeIfAbsent(muzzleId, SilencerDetection::declaresSilence);
        }
        return false;
    }

    /** ID-keyed cache so attachment data isn't re-resolved per kill. */
    private static final Map<ResourceLocation, Boolean> SILENCE_CACHE = new ConcurrentHashMap<>();

    /**
     * True if the attachment with this id declares a {@link SilenceModifier}. Otherwise, or if
     * the data lookup throws, falls back to a path-substring match.
     */
    private static boolean declaresSilence(ResourceLocation id) {
        // Any failure here, including TACZ data API changes, falls through to the name match
        // instead of propagating.
        try {
            Optional<CommonAttachmentIndex> index = TimelessAPI.getCommonAttachmentIndex(id);
            if (index != null && index.isPresent()) {
                JsonProperty<?> silence = index.get().getData().getModifier().get(SilenceModifier.ID);
                if (silence != null) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
            // fall through to fallback
        }
        // Example: a path of "my_suppressor" matches, while "flash_hider" does not.
        String path = id.getPath();
        return path.contains("silencer") || path.contains("suppressor");
    }
}

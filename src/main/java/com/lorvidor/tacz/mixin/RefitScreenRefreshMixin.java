package com.lorvidor.tacz.mixin;

import com.lorvidor.tacz.client.refit.GunRefitPreviewScreen;
import com.tacz.guns.network.message.ServerMessageRefreshRefitScreen;
import com.tacz.guns.resource.modifier.AttachmentPropertyManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After TACZ handles a refit-screen refresh, posts the attachment change event for the
 * main-hand item while our preview screen is open.
 */
@Mixin(value = ServerMessageRefreshRefitScreen.class, remap = false)
public class RefitScreenRefreshMixin {

    /**
     * TAIL runs after TACZ has finished its own handling of the refresh.
     */
    @Inject(method = "handle", at = @At("TAIL"), remap = false)
    private static void melon_tacz$refreshOurScreenToo(ServerMessageRefreshRefitScreen message,
                                                       IPayloadContext context, CallbackInfo ci) {
        // Runs on the main thread and reads the screen when the work executes.
        context.enqueueWork(() -> {
            // Read inside the queued work, so it reflects the state when the work runs, not when
            // the packet arrived.
            LocalPlayer player = Minecraft.getInstance().player;
            if (player == null) {
                return;
            }
            // Only our preview screen gets the event here. Any other open screen is left alone.
            if (Minecraft.getInstance().screen instanceof GunRefitPreviewScreen) {
                // Posts for whatever is in the main hand at the time the work runs.
                AttachmentPropertyManager.postChangeEvent(player, player.getMainHandItem());
            }
        });
    }
}

/*
 * Turns mouse-wheel scrolling into camcorder zoom while the local player has the viewfinder active
 * and no screen is open. It cancels the scroll so the game does not also handle it, for example by
 * switching the hotbar slot.
 */
package com.cysatia.client.mixin;

import com.cysatia.client.CamcorderClientHelper;
import com.cysatia.client.CamcorderViewState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public class MouseHandlerMixin {
    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void cysaTia$zoomCamcorder(long windowPointer, double horizontalOffset, double verticalOffset, CallbackInfo ci) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.screen != null || !CamcorderClientHelper.isViewfinderActive(client.player)) {
            return;
        }

        // A horizontal-only scroll passes through untouched, because only a nonzero vertical
        // offset zooms and is consumed.
        if (verticalOffset != 0.0D) {
            CamcorderViewState.scrollZoom(verticalOffset);
            ci.cancel();
        }
    }
}

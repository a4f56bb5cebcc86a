/*
 * Intercepts the start of Player.isScoping on the client; returning without setting a value lets
 * the vanilla check run as usual.
 */
package com.cysatia.client.mixin;

import com.cysatia.client.CamcorderClientHelper;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public class LivingEntityScopingMixin {
    // The local player is never reported as scoping while the camcorder viewfinder is active.
    @Inject(method = "isScoping", at = @At("HEAD"), cancellable = true)
    private void cysaTia$suppressScoping(CallbackInfoReturnable<Boolean> cir) {
        // Casting through Object lets the instanceof compile; only the client's own LocalPlayer is
        // checked, so every other Player falls through to the vanilla result.
        if ((Object) this instanceof LocalPlayer player && CamcorderClientHelper.isViewfinderActive(player)) {
            cir.setReturnValue(false);
        }
    }
}

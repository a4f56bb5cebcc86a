/*
 * Forces the spyglass arm pose on the off hand of any player whose camcorder viewfinder is active.
 * The off-hand arm is then drawn raised, as when the player looks through a spyglass.
 */
package com.cysatia.client.mixin;

import com.cysatia.client.CamcorderClientHelper;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.InteractionHand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerRenderer.class)
public class PlayerRendererArmPoseMixin {
    @Inject(method = "getArmPose", at = @At("HEAD"), cancellable = true)
    private static void cysaTia$forceOffhandSpyglassPose(AbstractClientPlayer player, InteractionHand hand, CallbackInfoReturnable<HumanoidModel.ArmPose> cir) {
        // The main hand keeps whatever pose the original getArmPose computes, since the callback
        // returns early only for OFF_HAND.
        if (hand == InteractionHand.OFF_HAND && CamcorderClientHelper.isViewfinderActive(player)) {
            cir.setReturnValue(HumanoidModel.ArmPose.SPYGLASS);
        }
    }
}

// Stand-in for Minecraft 1.21.1 net.minecraft.client.renderer.entity.player.PlayerRenderer: a player's arm pose for
// the item in a hand.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;

public class PlayerRenderer {
    public static HumanoidModel.ArmPose getArmPose(AbstractClientPlayer player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (stack.isEmpty()) {
            return HumanoidModel.ArmPose.EMPTY;
        }
        // Only the spyglass use pose is told apart; Minecraft also returns bow, crossbow and other
        // use poses.
        if (player.isUsingItem() && player.getUsedItemHand() == hand && stack.getItem().getUseAnimation(stack) == UseAnim.SPYGLASS) {
            return HumanoidModel.ArmPose.SPYGLASS;
        }
        return HumanoidModel.ArmPose.ITEM;
    }
}

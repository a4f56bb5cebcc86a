// Stand-in for Minecraft 1.21.1 net.minecraft.client.model.HumanoidModel: arm poses.
package net.minecraft.client.model;

public class HumanoidModel {
    public enum ArmPose {
        EMPTY,
        ITEM,
        SPYGLASS
    }
}

// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.LivingEntity: hands and the item in use.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import java.util.UUID;

public abstract class LivingEntity extends Entity {
    private InteractionHand usedItemHand;

    protected LivingEntity(Level level, UUID uuid) {
        super(level, uuid);
    }

    public abstract ItemStack getItemInHand(InteractionHand hand);

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    /**
     * Unlike Minecraft, only the hand is stored. Use never runs out or stops, and isUsingItem
     * follows whatever that hand holds now.
     */
    public void startUsingItem(InteractionHand hand) {
        usedItemHand = hand;
    }

    public boolean isUsingItem() {
        return usedItemHand != null && !getItemInHand(usedItemHand).isEmpty();
    }

    public InteractionHand getUsedItemHand() {
        return usedItemHand == null ? InteractionHand.MAIN_HAND : usedItemHand;
    }

    public ItemStack getUseItem() {
        return isUsingItem() ? getItemInHand(usedItemHand) : ItemStack.EMPTY;
    }
}

// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.player.Player: inventory, open menu, messages and scoping.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

import java.util.UUID;

public abstract class Player extends LivingEntity {
    public final AbstractContainerMenu containerMenu = new AbstractContainerMenu();
    private final Inventory inventory = new Inventory(this);
    private final String name;

    protected Player(Level level, UUID uuid, String name) {
        super(level, uuid);
        this.name = name;
    }

    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.getItem(Inventory.SLOT_OFFHAND);
    }

    public String getScoreboardName() {
        return name;
    }

    public boolean isScoping() {
        // Any item whose use animation is SPYGLASS counts here; Minecraft checks for the spyglass
        // item itself.
        return isUsingItem() && getUseItem().getItem().getUseAnimation(getUseItem()) == UseAnim.SPYGLASS;
    }

    public abstract void displayClientMessage(Component message, boolean actionBar);
}

// Stand-in for Minecraft 1.21.1 net.minecraft.world.item.component.BundleContents: the stacks a bundle shows.
package net.minecraft.world.item.component;

import net.minecraft.world.item.ItemStack;

import java.util.List;

public record BundleContents(List<ItemStack> items) {
}

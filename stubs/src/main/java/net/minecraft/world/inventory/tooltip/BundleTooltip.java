// Stand-in for Minecraft 1.21.1 net.minecraft.world.inventory.tooltip.BundleTooltip: the bundle-like tooltip image.
package net.minecraft.world.inventory.tooltip;

import net.minecraft.world.item.component.BundleContents;

public record BundleTooltip(BundleContents contents) implements TooltipComponent {
}

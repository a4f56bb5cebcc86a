// Stand-in for Minecraft 1.21.1 net.minecraft.world.inventory.tooltip.TooltipComponent: an image in a tooltip.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}

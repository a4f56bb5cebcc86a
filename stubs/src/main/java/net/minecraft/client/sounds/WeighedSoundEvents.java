// Stand-in for Minecraft 1.21.1 net.minecraft.client.sounds.WeighedSoundEvents: the sounds of one sound event.
package net.minecraft.client.sounds;

import net.minecraft.resources.ResourceLocation;

public record WeighedSoundEvents(ResourceLocation location) {
}

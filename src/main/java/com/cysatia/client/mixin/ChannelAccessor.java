/*
 * Mixin accessor that reads the integer held in a sound Channel's source field.
 */
package com.cysatia.client.mixin;

import com.mojang.blaze3d.audio.Channel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Channel.class)
public interface ChannelAccessor {
    @Accessor("source")
    int cysaTia$getSource();
}

/*
 * Gives outside code the SoundEngine's buffer library and channel access, plus the engine's own
 * volume and pitch calculations for a given SoundInstance. Values computed through these invokers
 * therefore match the ones the engine itself would use.
 */
package com.cysatia.client.mixin;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(SoundEngine.class)
public interface SoundEngineAccessor {
    @Accessor("soundBuffers")
    SoundBufferLibrary cysaTia$getSoundBuffers();

    @Accessor("channelAccess")
    ChannelAccess cysaTia$getChannelAccess();

    @Invoker("calculateVolume")
    float cysaTia$calculateVolume(SoundInstance sound);

    @Invoker("calculatePitch")
    float cysaTia$calculatePitch(SoundInstance sound);
}

/*
 * Hooks the end of each TVBlockEntity onTick call and passes the TV to
 * CamcorderAudioBridge.onTvServerTick, but only when the world's field_9236 flag is false. The
 * static injector receives the world, position, state and block entity that onTick was given.
 */
package com.cysatia.mixin;

import com.cysatia.CamcorderAudioBridge;

import net.mehvahdjukaar.vista.common.tv.TVBlockEntity;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TVBlockEntity.class)
public abstract class TVBlockEntityAudioMixin {
    @Inject(method = "onTick", at = @At("TAIL"))
    private static void cysaTia$tickAudio(class_1937 world, class_2338 pos, class_2680 state, TVBlockEntity tv, CallbackInfo ci) {
        if (!world.field_9236) {
            CamcorderAudioBridge.onTvServerTick(tv);
        }
    }
}

/*
 * Intercepts IVideoSource.create at its start so the mod's cassette items supply their own video
 * sources. A debug cassette gets the source held by LiveCaptureVideoSourceHolder, and a recorded
 * cassette gets a tape source built from its recording data.
 */
package com.cysatia.client.mixin;

import com.cysatia.DebugCassetteItem;
import com.cysatia.RecordedCassetteItem;
import com.cysatia.RecordingData;
import com.cysatia.CysaTia;
import com.cysatia.client.LiveCaptureVideoSourceHolder;
import com.cysatia.client.RecordedTapeVideoSource;

import net.mehvahdjukaar.vista.client.video_source.IVideoSource;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(IVideoSource.class)
public interface IVideoSourceCreateMixin {

    @Inject(method = "create", at = @At("HEAD"), cancellable = true)
    private static void cysaTia$create(ItemStack stack, CallbackInfoReturnable<IVideoSource> cir) {
        if (stack.getItem() instanceof DebugCassetteItem) {
            cir.setReturnValue(LiveCaptureVideoSourceHolder.get());
            return;
        }
        // Leaving the callback unset lets the original create run for every other item.
        if (!(stack.getItem() instanceof RecordedCassetteItem)) {
            return;
        }

        RecordingData data = stack.getOrDefault(CysaTia.RECORDING_DATA.get(), RecordingData.EMPTY);
        // A missing component falls back to RecordingData.EMPTY, so a blank tape yields
        // IVideoSource.EMPTY rather than a tape source.
        cir.setReturnValue(data.isEmpty() ? IVideoSource.EMPTY : new RecordedTapeVideoSource(data));
    }
}

/*
 * Makes the TV block entity drive client-side tape audio on each tick. It also closes
 * recorded-tape video sources when the TV's visuals update or the entity is unloaded or removed.
 * All release hooks share one helper, which closes the current source only if it is a
 * RecordedTapeVideoSource.
 */
package com.cysatia.client.mixin;

import com.cysatia.client.RecordedTapeVideoSource;
import com.cysatia.client.TapeSoundPlaybackClient;

import net.mehvahdjukaar.vista.common.tv.TVBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TVBlockEntity.class)
public abstract class TVBlockEntityClientAudioMixin {
    @Inject(method = "onTick", at = @At("TAIL"))
    private static void cysaTia$tickClientAudio(Level world, BlockPos pos, BlockState state, TVBlockEntity tv,
                                                        CallbackInfo ci) {
        // onTick also runs on the server, so audio is forwarded to TapeSoundPlaybackClient only in
        // a client-side world.
        if (world.isClientSide) {
            TapeSoundPlaybackClient.onTvClientTick(tv);
        }
    }

    /**
     * require = 0 makes this injection optional, so a missing target method does not stop the
     * mixin from applying.
     */
    @Inject(method = "clientSideUpdateWhenChanged", at = @At("HEAD"), require = 0)
    private void cysaTia$releaseReplacedVideoTexture(CallbackInfo ci) {
        cysaTia$releaseVideoTexture();
    }

    @Inject(method = "updateClientVisualsOnLoad", at = @At("HEAD"), require = 0)
    private void cysaTia$releaseLegacyReplacedVideoTexture(CallbackInfo ci) {
        cysaTia$releaseVideoTexture();
    }

    @Inject(method = {"onChunkUnloaded", "setRemoved"}, at = @At("HEAD"))
    private void cysaTia$releaseRemovedVideoTexture(CallbackInfo ci) {
        cysaTia$releaseVideoTexture();
    }

    private void cysaTia$releaseVideoTexture() {
        // The cast goes through Object because the mixin class is unrelated to TVBlockEntity at
        // compile time.
        TVBlockEntity tv = (TVBlockEntity) (Object) this;
        if (tv.getVideoSource() instanceof RecordedTapeVideoSource source) {
            source.close();
        }
    }
}

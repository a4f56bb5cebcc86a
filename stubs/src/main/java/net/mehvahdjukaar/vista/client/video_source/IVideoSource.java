// Stand-in for Vista's net.mehvahdjukaar.vista.client.video_source.IVideoSource: what a TV shows for its cassette.
package net.mehvahdjukaar.vista.client.video_source;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.mehvahdjukaar.moonlight.api.util.math.Vec2i;
import net.mehvahdjukaar.vista.common.tv.IntAnimationState;
import net.mehvahdjukaar.vista.common.tv.TVBlockEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemStack;

public interface IVideoSource {
    /** No picture: the TV shows static. */
    IVideoSource EMPTY = (partialTick, buffers, muted, screenSize, textureSize, ticks, paused, staticAnim, brightnessAnim, powered) -> null;

    static IVideoSource create(ItemStack stack) {
        return EMPTY;
    }

    default VertexConsumer getVideoFrameBuilder(TVBlockEntity tv, float partialTick, MultiBufferSource buffers, boolean muted,
            Vec2i screenSize, Vec2i textureSize, int ticks, boolean paused, IntAnimationState staticAnim,
            IntAnimationState brightnessAnim, boolean powered) {
        return getVideoFrameBuilder(partialTick, buffers, muted, screenSize, textureSize, ticks, paused, staticAnim, brightnessAnim, powered);
    }

    VertexConsumer getVideoFrameBuilder(float partialTick, MultiBufferSource buffers, boolean muted, Vec2i screenSize,
            Vec2i textureSize, int ticks, boolean paused, IntAnimationState staticAnim, IntAnimationState brightnessAnim,
            boolean powered);

    default int getVideoDuration() {
        return 0;
    }
}

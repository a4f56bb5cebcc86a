// Stand-in for Vista's net.mehvahdjukaar.vista.client.textures.TvScreenVertexConsumers: binds a texture (and an
// overlay) for a TV screen; the returned consumer tells the host's TV what to show.
package net.mehvahdjukaar.vista.client.textures;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.mehvahdjukaar.moonlight.api.util.math.Vec2i;
import net.mehvahdjukaar.vista.client.CrtOverlay;
import net.mehvahdjukaar.vista.common.tv.IntAnimationState;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

public final class TvScreenVertexConsumers {
    private TvScreenVertexConsumers() {
    }

    public static VertexConsumer getSingleTextureVC(MultiBufferSource buffers, ResourceLocation texture, CrtOverlay overlay,
            Vec2i screenSize, IntAnimationState staticAnim, IntAnimationState brightnessAnim) {
        return new ScreenQuad(texture, overlay);
    }

    public record ScreenQuad(ResourceLocation texture, CrtOverlay overlay) implements VertexConsumer {
    }
}

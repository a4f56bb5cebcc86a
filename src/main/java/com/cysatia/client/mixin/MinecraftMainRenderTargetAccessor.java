/*
 * Mixin accessor returning the Minecraft client's mainRenderTarget field, the framebuffer the game
 * normally renders into.
 */
package com.cysatia.client.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Minecraft.class)
public interface MinecraftMainRenderTargetAccessor {
    @Accessor("mainRenderTarget")
    RenderTarget cysaTia$getMainRenderTarget();
}

// Stand-in for Minecraft 1.21.1 net.minecraft.client.renderer.MultiBufferSource: where render code gets its buffers.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}

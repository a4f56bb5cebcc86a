// Stand-in for Minecraft 1.21.1 com.mojang.blaze3d.vertex.VertexConsumer: where a renderer sends its vertices.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
}

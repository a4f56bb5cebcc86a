// Stand-in for Minecraft 1.21.1 net.minecraft.network.RegistryFriendlyByteBuf: the buffer payloads and data
// components are written to (the registry access is not needed by the stand-in).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}

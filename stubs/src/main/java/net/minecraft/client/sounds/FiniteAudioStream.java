// Stand-in for Minecraft 1.21.1 net.minecraft.client.sounds.FiniteAudioStream: a stream that can be read whole.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface FiniteAudioStream extends AudioStream {
    ByteBuffer readAll() throws IOException;
}

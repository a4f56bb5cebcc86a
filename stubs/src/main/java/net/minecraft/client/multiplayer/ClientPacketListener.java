// Stand-in for Minecraft 1.21.1 net.minecraft.client.multiplayer.ClientPacketListener: the client's connection to
// the integrated server (the host carries its packets).
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}

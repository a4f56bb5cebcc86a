// Stand-in for NeoForge 21.1 net.neoforged.neoforge.network.handling.IPayloadContext: the side a payload arrived
// on, its player and that side's main thread.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.player.Player;

import java.util.concurrent.CompletableFuture;

public interface IPayloadContext {
    CompletableFuture<Void> enqueueWork(Runnable task);

    Player player();

    PacketFlow flow();
}

// Stand-in for Minecraft 1.21.1 net.minecraft.server.level.ServerPlayer: the server's player; its messages go to the
// client through the host's connection.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

import java.util.UUID;
import java.util.function.BiConsumer;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    private final BiConsumer<Component, Boolean> messageSink;

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name, BiConsumer<Component, Boolean> messageSink) {
        super(level, uuid, name);
        this.server = server;
        this.messageSink = messageSink;
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        messageSink.accept(message, actionBar);
    }
}

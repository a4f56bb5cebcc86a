// Stand-in for Minecraft 1.21.1 net.minecraft.client.player.LocalPlayer: the client's own player.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

import java.util.UUID;
import java.util.function.Consumer;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level, UUID uuid, String name, Consumer<Component> chat) {
        super(level, uuid, name, chat);
    }
}

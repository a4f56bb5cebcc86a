// Stand-in for Minecraft 1.21.1 net.minecraft.client.player.AbstractClientPlayer: a player on the client.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import java.util.UUID;
import java.util.function.Consumer;

public abstract class AbstractClientPlayer extends Player {
    private final Consumer<Component> chat;

    protected AbstractClientPlayer(ClientLevel level, UUID uuid, String name, Consumer<Component> chat) {
        super(level, uuid, name);
        this.chat = chat;
    }

    /**
     * actionBar is ignored; Minecraft shows those messages above the hotbar, not in chat.
     */
    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        chat.accept(message);
    }
}

// Stand-in for NeoForge 21.1 net.neoforged.neoforge.network.PacketDistributor: sends payloads over the host's
// connection between the integrated server and the client.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    private static Connection connection;

    private PacketDistributor() {
    }

    /**
     * NeoForge has no connect method; this stub sends every payload through this one static
     * Connection rather than over the game's network.
     */
    public static void connect(Connection newConnection) {
        connection = newConnection;
    }

    public static void sendToServer(CustomPacketPayload payload) {
        if (connection == null) {
            throw new IllegalStateException("Not connected to a server");
        }
        connection.toServer(payload);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        if (connection == null) {
            throw new IllegalStateException("No client connected");
        }
        connection.toPlayer(player, payload);
    }

    public interface Connection {
        void toServer(CustomPacketPayload payload);

        void toPlayer(ServerPlayer player, CustomPacketPayload payload);
    }
}

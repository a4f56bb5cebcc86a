// Stand-in for Minecraft 1.21.1 net.minecraft.server.MinecraftServer: the integrated server's players, overworld
// and world folder.
package net.minecraft.server;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import java.nio.file.Path;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();
    /**
     * This single overworld exists from construction and is the only level the stub server holds.
     * Minecraft's server creates its levels when the world loads.
     */
    private final ServerLevel overworld = new ServerLevel(Level.OVERWORLD);
    private final Path worldDirectory;

    public MinecraftServer(Path worldDirectory) {
        this.worldDirectory = worldDirectory;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDirectory.resolve(resource.id()).normalize();
    }
}

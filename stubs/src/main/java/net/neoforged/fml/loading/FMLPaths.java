// Stand-in for FML (NeoForge 21.1) net.neoforged.fml.loading.FMLPaths: the game and config directories.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;
    private Path absolute;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public static void loadAbsolutePaths(Path gameDirectory) {
        for (FMLPaths path : values()) {
            path.absolute = gameDirectory.resolve(path.relative).toAbsolutePath().normalize();
        }
    }

    public Path get() {
        if (absolute == null) {
            throw new IllegalStateException("Game directory not set");
        }
        return absolute;
    }
}

/*
 * Wraps one Game in a fresh temporary game directory, with a Console that runs typed actions, and
 * gathers everything the game prints in an in-memory buffer. start writes the requested config
 * entries before the Game is built, so they are read at startup. run clears the buffer, runs its
 * actions in order and returns only what that call printed. writeScene makes the 854x480 PNG
 * scenes that the tests load with "scene".
 */
package com.cysatia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.Console;
import standin.Game;

/** The stand-in host started as start.sh starts it, in a fresh game directory, driven by typed actions. */
final class HostSession {
    final Path gameDirectory;
    final Game game;
    private final Console console;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    private HostSession(Path gameDirectory) throws Exception {
        this.gameDirectory = gameDirectory;
        this.game = new Game(gameDirectory, new PrintStream(output, true, StandardCharsets.UTF_8));
        this.console = new Console(game);
        game.advance(1);
    }

    /** Starts the host; each config line "file:section.key=value" is written first, as a person edits config/. */
    static HostSession start(String... config) throws Exception {
        Path directory = Files.createTempDirectory("vista-camcorders-run");
        for (String line : config) {
            String file = line.substring(0, line.indexOf(':'));
            // Splitting with a limit of 3 keeps any later dot or equals sign inside the value. For
            // example, "common:recording.sp_fps=24" writes "sp_fps = 24" under [recording] in
            // vista_camcorders-common.toml.
            String[] entry = line.substring(line.indexOf(':') + 1).split("[.=]", 3);
            Path path = directory.resolve("config").resolve("vista_camcorders-" + file + ".toml");
            Files.createDirectories(path.getParent());
            // Entries for the same file are added after whatever earlier entries wrote, and each
            // one gets its own section header line.
            String previous = Files.exists(path) ? Files.readString(path) : "";
            Files.writeString(path, previous + "[" + entry[0] + "]\n" + entry[1] + " = " + entry[2] + "\n");
        }
        return new HostSession(directory);
    }

    /** Runs typed actions and returns what the host printed meanwhile. */
    String run(String... actions) {
        // Resetting first means the returned text holds only the output of these actions.
        output.reset();
        for (String action : actions) {
            console.run(action);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    Path file(String relative) {
        return gameDirectory.resolve(relative);
    }

    static void writeScene(Path file, boolean noisy, int seed) throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(854, 480, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.util.Random random = new java.util.Random(seed);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // Noisy scenes take a random 24-bit colour for each pixel from the seeded Random,
                // so the same seed always gives the same image. Flat scenes are 0xD03020 where x <
                // 427 and 0x2040E0 on the right half.
                image.setRGB(x, y, noisy ? random.nextInt(0x1000000) : (x < 427 ? 0xD03020 : 0x2040E0));
            }
        }
        Files.createDirectories(file.getParent());
        javax.imageio.ImageIO.write(image, "png", file.toFile());
    }
}

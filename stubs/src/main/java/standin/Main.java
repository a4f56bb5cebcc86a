// Stand-in for the game launcher: starts the host with the game directory (default run/) and reads typed actions
// from a file named on the command line, or from standard input.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Path gameDirectory = Path.of(System.getProperty("standin.gameDir", "run"));
        Game game = new Game(gameDirectory, System.out);
        Console console = new Console(game);
        game.advance(1);
        try (BufferedReader in = args.length > 0 ? Files.newBufferedReader(Path.of(args[0]))
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null && !game.stopped(); line = in.readLine()) {
                console.run(line);
            }
        }
        game.stop();
        System.exit(0);
    }
}

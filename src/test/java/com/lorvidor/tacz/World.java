package com.lorvidor.tacz;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import standin.Console;
import standin.Game;

/**
 * One stand-in game for all tests (NeoForge starts the mod once a JVM), in a copy of the sample run folder.
 */
public final class World {
    private static Game game;
    private static Console console;

    private World() {}

    public static synchronized Game game() {
        if (game == null) {
            try {
                Path sample = Path.of(System.getProperty("standin.sample", "stubs/run"));
                Path run = Files.createTempDirectory("melon-run");
                try (Stream<Path> files = Files.walk(sample)) {
                    for (Path f : (Iterable<Path>) files::iterator) {
                        Path to = run.resolve(sample.relativize(f).toString());
                        if (Files.isDirectory(f)) Files.createDirectories(to);
                        else Files.copy(f, to);
                    }
                }
                game = new Game(run);
                console = new Console(game);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return game;
    }

    /** Runs console commands in order and returns the output of the last one. */
    public static String run(String... commands) {
        game();
        String out = null;
        try {
            for (String command : commands) out = console.command(command);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }
}

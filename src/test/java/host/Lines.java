package host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/** Test helper: runs launcher lines on this JVM's one game, as the launcher would, and returns what they printed. */
public final class Lines {
    private Lines() {
    }

    public static Game game() {
        return Game.start(System.out);
    }

    public static String run(String... lines) {
        Game game = game();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Auto-flush and UTF-8 on both ends, so the bytes decoded below are everything the lines
        // printed.
        game.out = new PrintStream(printed, true, StandardCharsets.UTF_8);
        try {
            for (String line : lines) {
                game.run(line);
            }
        } finally {
            // Restored even when a line throws, so later output does not land in this buffer.
            game.out = System.out;
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** Runs the lines after making the player a logged-in operator with a fresh human race, test mode off and the given EP. */
    public static String asHuman(long ep, String... lines) {
        // The setup runs separately, so its output is left out of what is returned.
        run("login", "op on", "race tensura:human", "/crossevo test off", "/crossevo ep set " + ep);
        return run(lines);
    }

    /** Runs the body with a rule file written in the config's rules folder, then deletes it and re-reads the config. */
    public static void withRule(String file, String text, Runnable body) {
        Path rule = FMLPaths.CONFIGDIR.get().resolve("cross_evolution/rules/" + file);
        try {
            Files.createDirectories(rule.getParent());
            Files.writeString(rule, text);
            try {
                body.run();
            } finally {
                // Deleted and reloaded even when the body fails, so the rule does not leak into
                // later tests.
                Files.deleteIfExists(rule);
                run("op on", "/crossevo reload");
            }
        } catch (IOException e) {
            // Runnable cannot throw checked exceptions, so only the file writes and deletes end up
            // here.
            throw new UncheckedIOException(e);
        }
    }

    /** Asserts that the printed text holds every part. */
    public static void has(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), () -> "missing '" + part + "' in:\n" + out);
        }
    }

    /** The player's race instance as the server holds it. */
    public static ManasRaceInstance race() {
        // Throws when the player has no race.
        return RaceAPI.getRaceFrom(game().player).getRace().orElseThrow();
    }
}

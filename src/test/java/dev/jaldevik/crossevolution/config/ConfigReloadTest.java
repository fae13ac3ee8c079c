/*
 * Checks that edits to the config file and to rule files take effect through /crossevo reload, and
 * that every edit is undone afterwards. withConfig keeps the raw bytes of
 * cross_evolution.properties, rewrites the file with the changed keys through Properties, and runs
 * the body. In a finally block it writes the bytes back and reloads, so later tests see the first
 * config even when the body fails. Each body here runs /crossevo reload itself so that the running
 * game picks up the edited file.
 */
package dev.jaldevik.crossevolution.config;

import static host.Lines.asHuman;
import static host.Lines.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Lines;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

/** Job 2: the config file and the rule files, re-read by /crossevo reload. */
public class ConfigReloadTest {
    static Path mainFile() {
        return FMLPaths.CONFIGDIR.get().resolve("cross_evolution.properties");
    }

    /**
     * Properties.load(InputStream) reads the file as ISO-8859-1; try-with-resources closes the
     * stream before the properties are returned.
     */
    static Properties read(Path file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    /** Sets the keys in the config file, runs the body, then restores the file and reloads (the player's reload also rescans). */
    public static void withConfig(Map<String, String> changes, Runnable body) {
        try {
            // Reloading first makes the running config match the file before its bytes are kept as
            // the state to restore.
            Lines.run("login", "op on", "/crossevo reload");
            // The raw bytes are kept instead of the parsed Properties because store() drops the
            // file's comments and reorders keys; writing the bytes back restores the file exactly.
            byte[] original = Files.readAllBytes(mainFile());
            try {
                Properties properties = read(mainFile());
                changes.forEach(properties::setProperty);
                try (OutputStream out = Files.newOutputStream(mainFile())) {
                    properties.store(out, null);
                }
                body.run();
            } finally {
                // Runs even when the body throws or an assertion fails. op on is set again before
                // the reload, which is an operator command.
                Files.write(mainFile(), original);
                Lines.run("op on", "/crossevo reload");
            }
        } catch (IOException e) {
            // Rethrown unchecked because the Runnable-based callers cannot declare IOException.
            throw new UncheckedIOException(e);
        }
    }

    @Test
    void ruleFileChangesStatusAndCostAfterReload() {
        // The rule gives metal_slime a 12345 EP cost and two items: two magic ore and one diamond,
        // with the diamond marked !keep.
        Lines.withRule("t1_metal_slime.properties", "target=tensura:metal_slime\nep=12345\nitems=tensura:magic_ore*2, minecraft:diamond!keep\n", () -> {
            // Written but not yet re-read: the tier cost still applies.
            has(asHuman(5000, "/crossevo choose tensura:metal_slime"), "[ ] EP: 5000/25000");
            String out = Lines.run("/crossevo reload", "/crossevo status", "/crossevo cost tensura:metal_slime");
            // 12345 is shown as 12.3K. The rule's cost takes the place of the 25K tier cost even
            // though it is lower, and stays above the 10K native requirement. Only the magic ore
            // line ends in '(consumed)'.
            has(out, "reloaded.", "[chat] [ ] EP: 5000/12345", "[chat] [ ] Item minecraft:diamond: 0/1\n",
                    "Tier cost: 12.3K | native requirement: 10K", "Final requirement: 12.3K");
            // Other tests may leave magic ore in the shared player's inventory.
            assertTrue(out.matches("(?s).*\\[chat] \\[(OK| )] Item tensura:magic_ore: \\d+/2 \\(consumed\\)\n.*"), out);
        });
        // No reload is run here, yet 25000 is back, so leaving withRule has already restored the
        // earlier rules.
        has(Lines.run("/crossevo status"), "[ ] EP: 5000/25000");
    }

    @Test
    void excludedRaceLeavesTheCandidatesAfterReload() throws IOException {
        String before = asHuman(5000, "/crossevo find harpy");
        has(before, "- tensura:harpy — Harpy", "- tensura:harpy_queen — Harpy Queen");
        // The existing excluded list is kept and harpy is put in front of it, so the default
        // exclusions stay in force during the body.
        String excluded = read(mainFile()).getProperty("excluded_races");
        withConfig(Map.of("excluded_races", "tensura:harpy," + excluded), () -> {
            String out = Lines.run("/crossevo reload", "/crossevo find harpy", "/crossevo list", "/crossevo choose tensura:harpy");
            // Only harpy leaves the candidates: harpy_queen still matches, and choosing harpy is
            // refused with the excluded-race reason.
            has(out, "Matches for 'harpy': 1", "- tensura:harpy_queen — Harpy Queen", "That path is locked: excluded-race");
            assertFalse(out.contains("- tensura:harpy —"), out);
        });
        has(Lines.run("/crossevo find harpy"), "- tensura:harpy — Harpy");
    }

    @Test
    void pageSizeSplitsTheListAndClampsThePage() {
        // 6 entries at 4 per page make 2 pages: page 1 holds 4 entries and page 2 holds 6 − 4 = 2.
        // Page 9 is clamped to the last page.
        withConfig(Map.of("page_size", "4"), () -> {
            String out = asHuman(5000, "/crossevo reload", "/crossevo list");
            has(out, "page 1/2 (6 total)");
            // Each entry line starts with "\n  [chat] - ", so the number of separators counts the
            // entries on the page.
            assertEquals(4, out.split("\n  \\[chat] - ", -1).length - 1, out);
            out = Lines.run("/crossevo list 9");
            has(out, "page 2/2 (6 total)");
            assertEquals(2, out.split("\n  \\[chat] - ", -1).length - 1, out);
        });
    }

    @Test
    void missingConfigFileIsWrittenWithDefaultsOnReload() throws IOException {
        // Makes sure the game has started before the config path is resolved and its bytes are
        // read.
        Lines.game();
        byte[] original = Files.readAllBytes(mainFile());
        try {
            Files.delete(mainFile());
            // The reload runs from the console, which needs no player; with the file gone, the
            // reload writes a fresh one with default values.
            Lines.run("console /crossevo reload");
            Properties written = read(mainFile());
            assertEquals("10", written.getProperty("config_version"));
            assertEquals("100000", written.getProperty("stage.3.ep"));
            assertEquals("true", written.getProperty("cost.respect_native_ep"));
            assertTrue(written.getProperty("excluded_races").contains("trnightmare:soul_weapon"));
        } finally {
            Files.write(mainFile(), original);
            Lines.run("op on", "/crossevo reload");
        }
    }
}

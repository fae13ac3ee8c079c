package dev.jaldevik.crossevolution.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Lines;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 18: the optional mods count as loaded only when the system property host.mods names them. */
class OptionalModsTest {
    private static final String PAYLOAD = "[packet to client] EvolutionPayload[oldRaceId=tensura:harpy";

    /** Harpy crosses into Lesser Demon (an evolution that is not Harpy's own next race), then Lesser Demon evolves natively. */
    private static String evolutions() {
        return Lines.run("login", "op on", "respawn", "race tensura:harpy", "/crossevo ep set 5000000", "map evolve tensura:lesser_demon",
                "evolve tensura:greater_demon", "show");
    }

    @Test
    void greatSageGetsItsAnimationForANonOrdinaryEvolutionOnly() {
        // Without host.mods the greatsage payload is never sent, so this first run shows the
        // animation depends on the property.
        assertFalse(evolutions().contains(PAYLOAD));
        System.setProperty("host.mods", "greatsage");
        String out;
        try {
            out = evolutions();
        } finally {
            System.clearProperty("host.mods");
        }
        assertTrue(out.contains(PAYLOAD + ", oldRaceName=Harpy, newRaceId=tensura:lesser_demon"), out);
        assertTrue(out.contains("race: tensura:greater_demon"), out);
        // The native step from Lesser Demon to Greater Demon that follows sends no payload.
        assertFalse(out.contains("EvolutionPayload[oldRaceId=tensura:lesser_demon"), out);
    }

    /**
     * trnightmare acts in the mod's constructor, which runs once per game; constructing the mod again here would add its perk,
     * kill and sync listeners to the shared game a second time, so the launcher starts its own game with the mod present.
     */
    @Test
    void trNightmareGetsItsRaceConfigRegistered(@TempDir Path dir) throws Exception {
        // The shared game was started without trnightmare, so it holds no config yet.
        assertTrue(Lines.game().container.getConfigs().isEmpty(), "no config without trnightmare");
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dhost.mods=trnightmare",
                "-Dhost.configdir=" + dir, "-cp", System.getProperty("java.class.path"), "host.Launcher")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // The child's standard input is closed at once, so it gets an empty input.
        game.getOutputStream().close();
        // All output is read before waitFor, so the child cannot block on a full pipe.
        String out = new String(game.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The child's output is the failure message for every assertion here.
        assertEquals(0, game.waitFor(), out);
        assertTrue(out.contains("[host] cross_evolution registered a SERVER config: nightmare/mechanic/nightmare_races.toml"), out);
    }
}

/*
 * Exercises CrossEvolutionEngine both directly and through the evolve and map commands, on the
 * shared player, who logs in again as an operator and respawns before each test. The direct calls
 * take race() and this player, so every check reads the player's current race data. State a test
 * switches on, such as test mode or a race scan, is switched off in a finally block so it cannot
 * leak into other tests.
 */
package dev.jaldevik.crossevolution.engine;

import static host.Lines.has;
import static host.Lines.race;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.jaldevik.crossevolution.engine.CrossEvolutionEngine.RoutePlan;

import host.Lines;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The engine's rules under the jobs: locks, sealed paths, test mode, the scan guard and route planning. */
class CrossEvolutionEngineTest {
    /**
     * The shared game's player, read once per test instance and passed to each engine call below.
     */
    private final ServerPlayer player = Lines.game().player;

    @BeforeEach
    void player() {
        Lines.run("login", "op on", "respawn");
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("tensura", path);
    }

    @Test
    void aLockedTierJumpIsRefused() {
        // With 90M EP the cost is no barrier, so the refusal comes only from Saint being four
        // tiers above Human (delta +4).
        has(Lines.run("race tensura:human", "/crossevo ep set 90000000", "evolve tensura:saint", "show"),
                "[chat] Evolution blocked: target skips stages (delta +4).", "race: tensura:human");
    }

    @Test
    void theNativeBranchAbandonedByACrossIsSealed() {
        // Harpy's own next race is Harpy Queen; once Harpy has crossed into Lesser Demon it stays closed.
        Lines.run("race tensura:harpy", "/crossevo ep set 5000000", "map evolve tensura:lesser_demon");
        // The evolve is refused, and the show output proves the race stayed Lesser Demon.
        has(Lines.run("evolve tensura:harpy_queen", "show"), "[chat] Evolution blocked: this path was sealed by an abandoned evolution.",
                "race: tensura:lesser_demon");
    }

    @Test
    void testModeUnlocksPathsAndProgress() {
        ManasRace saint = RaceAPI.getRaceRegistry().get(id("saint"));
        Lines.run("race tensura:human", "/crossevo ep set 0");
        // With 0 EP and test mode off, Saint is not a legal candidate and its progress is 0%.
        assertFalse(CrossEvolutionEngine.isLegalCandidate(race(), player, id("saint")));
        assertEquals(0f, CrossEvolutionEngine.evolutionProgress(race(), player, saint));
        Lines.run("/crossevo test on");
        // The finally block turns test mode off even when an assertion fails, because the flag
        // stays on the shared player.
        try {
            assertTrue(CrossEvolutionEngine.isLegalCandidate(race(), player, id("saint")));
            assertEquals(100f, CrossEvolutionEngine.evolutionProgress(race(), player, saint));
        } finally {
            Lines.run("/crossevo test off");
        }
    }

    @Test
    void nextEvolutionsStayNativeWhileAScanRuns() {
        Lines.run("race tensura:human");
        assertTrue(race().getNextEvolutions(player).size() > 1, "the cross targets, from a scanned catalog");
        // While a scan runs, getNextEvolutions returns only Human's native enlightened_human.
        // endRaceScan in the finally block brings the cross targets back for later tests.
        CrossEvolutionEngine.beginRaceScan();
        try {
            assertEquals(List.of(RaceAPI.getRaceRegistry().get(id("enlightened_human"))), race().getNextEvolutions(player));
        } finally {
            CrossEvolutionEngine.endRaceScan();
        }
    }

    @Test
    void routePlanningGivesADirectRouteOrAMultiStepPreview() {
        Lines.run("race tensura:human");
        // A RoutePlan holds the first step, whether the route is direct, and the full path.
        // metal_slime is one step away, so the plan is direct with the path human → metal_slime.
        assertEquals(new RoutePlan(id("metal_slime"), true, List.of(id("human"), id("metal_slime"))),
                CrossEvolutionEngine.planRoute(race(), player, id("metal_slime")));
        // Saint is four stages up: the route starts with Human's own next race.
        assertEquals(new RoutePlan(id("enlightened_human"), false, List.of(id("human"), id("enlightened_human"), id("sage"), id("saint"))),
                CrossEvolutionEngine.planRoute(race(), player, id("saint")));
    }
}

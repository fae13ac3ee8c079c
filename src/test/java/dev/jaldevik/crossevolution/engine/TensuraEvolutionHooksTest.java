/*
 * Checks Tensura's own evolution as the mod's mixins change it: the next and previous evolution
 * lists, progress, refusals, the rule items taken, the mutation record, flight and glide, the race
 * ability and the EP snapshot. Each test drives the one shared game through text lines via
 * Lines.run. It then either checks the printed text with has or reads the race instance through
 * ManasCore's RaceAPI and CrossEvolutionData. EP, test mode and the awakening flags stay in that
 * game from test to test, so a test that turns test mode on turns it off again in its own lines.
 */
package dev.jaldevik.crossevolution.engine;

import static host.Lines.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.jaldevik.crossevolution.data.CrossEvolutionData;
import dev.jaldevik.crossevolution.family.RaceFamily;

import host.Lines;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;

import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 10 to 13 and 17: Tensura's own evolution with the mod's mixins (a test class cannot live in the mixin package), flight, glide and the R ability kept, the EP snapshot. */
class TensuraEvolutionHooksTest {
    /**
     * Taken once, when the test instance is built; the tests later pass it to API calls after
     * respawn, logout and login lines, so they rely on those lines keeping the same player object.
     */
    private final ServerPlayer player = Lines.game().player;

    @BeforeEach
    void player() {
        // Runs before each test, so every test starts from a login, operator status and a respawn
        // rather than from where the last test stopped.
        Lines.run("login", "op on", "respawn");
    }

    private static ResourceLocation id(String path) {
        // Every race these tests name is in the tensura namespace, so id("sage") gives
        // tensura:sage.
        return ResourceLocation.fromNamespaceAndPath("tensura", path);
    }

    private static ManasRace race(String path) {
        return RaceAPI.getRaceRegistry().get(id(path));
    }

    /** Lesser Demon crosses into Sage (100K EP, 4 magic ore) through Tensura's own request. */
    private static String crossIntoSage() {
        // 5,000,000 EP is well above Sage's 100K gate and the 4 ore are what Sage asks for, so the
        // cross passes; the trailing "show" puts the resulting race in the returned text.
        return Lines.run("race tensura:lesser_demon", "/crossevo ep set 5000000", "give tensura:magic_ore 4", "evolve tensura:sage", "show");
    }

    @Test
    void nextEvolutionsCarryTheCrossTargetsAndPreviousOnesTheHistory() {
        Lines.run("race tensura:human");
        // Human's list has to hold both Tensura's own child and the mod's cross target; the next
        // line checks the same through the race's own method, given the instance.
        assertTrue(Lines.race().getNextEvolutions(player).containsAll(List.of(race("enlightened_human"), race("metal_slime"))));
        assertTrue(race("human").getNextEvolutions(Lines.race(), player).contains(race("metal_slime")));
        crossIntoSage();
        // After the cross, the history holds the natural parent and the donor race together.
        assertTrue(Lines.race().getPreviousEvolutions(player).containsAll(List.of(race("enlightened_human"), race("lesser_demon"))));
    }

    @Test
    void testModeGivesFullProgress() {
        Lines.run("race tensura:human", "/crossevo ep set 0");
        assertEquals(0f, Lines.race().getEvolutionProgress(player, race("enlightened_human")));
        Lines.run("/crossevo test on");
        // With 0 EP the progress is 0; test mode alone lifts it to the full 100.
        assertEquals(100f, Lines.race().getEvolutionProgress(player, race("enlightened_human")));
        Lines.run("/crossevo test off");
    }

    @Test
    void tensurasRequestIsRefusedByTheStrictRulesAndTheEpGate() {
        String out = Lines.run("race tensura:lesser_demon", "/crossevo ep set 0", "evolve tensura:sage", "show");
        has(out, "[chat] Cross Evolution: insufficient EP (0 / 100K). Evolution to sage cancelled.", "race: tensura:lesser_demon");
        assertFalse(out.contains("Evolution requirements not met"), out); // cancelled before Tensura's own check
        crossIntoSage();
        // Lesser Demon was a race the player already held before becoming Sage, so going back is
        // refused and the race stays Sage.
        has(Lines.run("evolve tensura:lesser_demon", "show"), "[chat] Evolution blocked: you have already evolved into this race.",
                "race: tensura:sage");
    }

    private static int count(String item) {
        // Counts every stack of the item across the whole inventory, so the before and after
        // counts compare totals.
        return Lines.game().player.getInventory().countItem(BuiltInRegistries.ITEM.get(ResourceLocation.parse(item)));
    }

    @Test
    void anEvolutionIsRecordedWithItsMutationAndPerkTheRuleItemsTakenAndTheEpRestoredLessTheCost() {
        // The rule asks 2 feathers, which are consumed, and a diamond marked !keep, which must be
        // held but is not taken.
        Lines.withRule("sage.properties", "target=tensura:sage\nitems=minecraft:feather*2, minecraft:diamond!keep\n", () -> {
            Lines.run("/crossevo reload", "give minecraft:feather 5", "give minecraft:diamond");
            int feathers = count("minecraft:feather");
            int diamonds = count("minecraft:diamond");
            String out = Lines.run("race tensura:lesser_demon", "/crossevo ep set 200000", "give tensura:magic_ore 4", "evolve tensura:sage", "show");
            ManasRaceInstance sage = Lines.race();
            assertEquals(id("sage"), sage.getRaceId());
            assertEquals(List.of(id("lesser_demon")), CrossEvolutionData.history(sage));
            assertEquals(Map.of(id("human"), 1), CrossEvolutionData.affinities(sage));
            assertEquals(Map.of(RaceFamily.HUMANOID, 1), CrossEvolutionData.familyAffinities(sage));
            assertEquals(id("lesser_demon"), CrossEvolutionData.mutationOrigin(sage));
            assertNotEquals(0, CrossEvolutionData.mutationColor(sage));
            assertEquals("dark_affinity", CrossEvolutionData.mutationPerk(sage));
            // The snapshot taken before the evolution (200K) comes back less the cross's 100K, after Sage's own pools are set.
            has(out, "[chat] Mutation perk gained: Dark Affinity", "EP 100000.0");
            assertEquals(feathers - 2, count("minecraft:feather"));
            assertEquals(diamonds, count("minecraft:diamond"), "a !keep item stays");
            // Test mode lifts the requirements, so it takes nothing.
            Lines.run("race tensura:lesser_demon", "/crossevo test on", "evolve tensura:sage", "/crossevo test off");
            assertEquals(id("sage"), Lines.race().getRaceId());
            assertEquals(feathers - 2, count("minecraft:feather"));
        });
    }

    @Test
    void tensurasProgressUsesTheModsEpCost() {
        // God Slime asks 1.5M EP itself, the mod's cost for a Sacred race is 2.5M: 2M gives 80%, not 100%.
        Lines.run("race tensura:demon_slime", "/crossevo ep set 2000000");
        // The delta of 0.01 lets float rounding of 2,000,000 / 2,500,000 = 0.8 still match 80.
        assertEquals(80f, Lines.race().getEvolutionProgress(player, race("god_slime")), 0.01f);
    }

    @Test
    void flightAndGlideAreKeptAfterEvolvingAway() {
        // The baseline: a plain Vampire can do neither, so the later true, true can only come from
        // the Harpy and Arch Demon it passed through.
        has(Lines.run("race tensura:vampire", "fly"), "can still fly: false, can glide: false");
        // Harpy glides, Arch Demon flies, Vampire does neither.
        has(Lines.run("race tensura:harpy", "/crossevo ep set 5000000", "map evolve tensura:arch_demon", "map evolve tensura:vampire", "show",
                "fly"), "race: tensura:vampire", "can still fly: true, can glide: true");
    }

    @Test
    void theRAbilityOfAFormerRaceIsKept() {
        // Sage set directly has no race ability of its own to fire; only after crossing from
        // Lesser Demon does the ability work.
        has(Lines.run("race tensura:sage", "ability"), "The race ability cannot be activated");
        crossIntoSage();
        has(Lines.run("ability"), "Race ability used");
    }

    @Test
    void logoutDropsTheEpSnapshot() {
        // Tensura refuses Saint without an awakening (50%) after the mod's gates passed and took the snapshot.
        String[] refused = {"race tensura:sage", "/crossevo ep set 90000000", "/crossevo awaken demon false", "/crossevo awaken hero false",
            "evolve tensura:saint"};
        has(Lines.run(refused), "[chat] Evolution requirements not met (50%).");
        // The refused request still left a snapshot, since the mod's gates had passed before
        // Tensura refused.
        assertNotNull(EpSnapshot.consume(player));
        // Repeated so a fresh snapshot is taken before the logout.
        Lines.run(refused);
        Lines.run("logout", "login");
        // Null after logout and login shows the logout dropped it.
        assertNull(EpSnapshot.consume(player));
    }
}

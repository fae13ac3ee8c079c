/*
 * Runs the mod's server-side commands the way a player types them, through the launcher's shared
 * game, then checks the chat output and the state left in player storage and the mod's data. Each
 * test starts with asHuman, which gives a Human with the given base max EP; Lines.run then feeds
 * more lines and returns the captured output, which has and lacks search for fragments. The player
 * and game are shared by every test, so a test that switches on test mode, an awakening or a
 * target switches it back off before it ends.
 */
package dev.jaldevik.crossevolution.command;

import static host.Lines.asHuman;
import static host.Lines.has;
import static host.Lines.race;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.architectury.networking.NetworkManager;
import dev.jaldevik.crossevolution.CrossEvolution;
import dev.jaldevik.crossevolution.config.CrossEvolutionConfig;
import dev.jaldevik.crossevolution.data.CrossEvolutionData;
import dev.jaldevik.crossevolution.network.CloseEvolutionScreenPacket;
import dev.jaldevik.crossevolution.network.RequestMapEvolutionPacket;
import dev.jaldevik.crossevolution.network.SyncMutationPacket;

import host.Game;
import host.Lines;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.nio.file.Files;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

/** Jobs 1 and 3 to 8 of the server side, each from the command line the player types (the launcher's lines). */
class CrossEvolutionCommandsTest {
    /**
     * The counterpart of has: it fails on the first listed fragment that appears in the output.
     * The supplier builds the message, with the whole output in it, only when the assertion fails.
     */
    static void lacks(String out, String... parts) {
        for (String part : parts) {
            assertFalse(out.contains(part), () -> "unexpected '" + part + "' in:\n" + out);
        }
    }

    @Test
    void startLoadsTheConfigRegistersPacketsAndCommands() {
        Game game = Lines.game();
        // The mod's version constant must equal the version the game's mod container reports, so
        // the two cannot drift apart.
        assertEquals(game.container.getModInfo().version(), CrossEvolution.VERSION);
        // After start-up the config file exists on disk, and its excluded list already holds
        // trnightmare:soul_weapon.
        assertTrue(Files.isRegularFile(FMLPaths.CONFIGDIR.get().resolve("cross_evolution.properties")));
        assertTrue(CrossEvolutionConfig.excludedRaces().contains(ResourceLocation.parse("trnightmare:soul_weapon")));
        // Reads NetworkManager's receiver table for each side: one packet type from client to
        // server and two from server to client must have a handler.
        assertTrue(NetworkManager.hasReceiver(NetworkManager.Side.C2S, RequestMapEvolutionPacket.TYPE));
        assertTrue(NetworkManager.hasReceiver(NetworkManager.Side.S2C, SyncMutationPacket.TYPE));
        assertTrue(NetworkManager.hasReceiver(NetworkManager.Side.S2C, CloseEvolutionScreenPacket.TYPE));
        // Both the root command and its alias reach the same handlers.
        String out = asHuman(2000, "/crossevo costs", "/cross_evolution status");
        has(out, "[chat] Cross Evolution EP requirements (config v10):", "[chat] Current race: tensura:human");
    }

    @Test
    void scanCountsEveryRegisteredRaceByStageAndFamily() {
        // The expected count comes from the race registry itself, so the test follows however many
        // races the loaded mods add.
        int races = RaceAPI.getRaceRegistry().getIds().size();
        String out = asHuman(2000, "/crossevo scan");
        has(out, "[chat] Stage Resolver 2.0: " + races + " races", "Family Resolver: " + races + " classified | UNKNOWN=0");
        // Cuts the output from the stage summary onward; indexOf('\n') below then ends it at that
        // line, so '=' pairs on later lines are not added in.
        String stages = out.substring(out.indexOf("Stage Resolver 2.0"));
        int counted = 0;
        // Each ' | '-separated part of the form NAME=count adds its count, and parts without '='
        // are skipped. For example, 'X: 70 races | DORMANT=40 | AWAKENED=30' sums to 70. The sum
        // must equal the registry size, so every race has exactly one stage.
        for (String part : stages.substring(0, stages.indexOf('\n')).split(" \\| ")) {
            if (part.contains("=")) counted += Integer.parseInt(part.substring(part.indexOf('=') + 1).strip());
        }
        assertEquals(races, counted, out);
    }

    @Test
    void raceFactsFollowTheStandInLineages() {
        // One batch of lookups (stage, family, two traces and the lineage) produces a single
        // output, and has checks fragments from all of them.
        String out = asHuman(2000, "/crossevo stage", "/crossevo stage tensura:sage", "/crossevo family tensura:slime",
                "/crossevo trace tensura:sage", "/crossevo lineage", "/crossevo trace tensura:vampire");
        has(out, "[chat] tensura:human -> DORMANT (tier 1,",
                "[chat] tensura:sage -> ASCENDED (tier 3,", "lineage=tensura:human, branch=tensura:human, family=HUMANOID)",
                "[chat] tensura:slime -> family=SLIME | all=SLIME",
                "Edge roles: tensura:enlightened_human -> tensura:sage = LINEAGE | tensura:sage -> tensura:saint = LINEAGE",
                "Successors: tensura:saint", "finalTier=3",
                // The native root gets the +2 display bonus on top of an empty history.
                "[chat] Native lineage: tensura:human", "[chat] - tensura:human = 2", "[chat] - HUMANOID = 2",
                "Total evolutions performed: 0", "Cost escalation tax: x1.00",
                // Vampire is raised by the monotonic floor; the trace ends at the tier it is stored with.
                "monotonicityAdj=1 structuralClampAdj=0 finalTier=3");
    }

    @Test
    void costsListTheTiersAndCostTakesTheLargerOfTierAndNative() {
        // cost accepts a display name with a space in it as well as an id. Both answers show the
        // base is the larger of the tier cost and the race's own requirement.
        String out = asHuman(2000, "/crossevo costs", "/crossevo cost Metal Slime", "/crossevo cost tensura:demon_lord");
        has(out, "- Tier 1: 5K", "- Tier 3: 100K", "- Tier 6: 2.5M", "- Tier 7: 5M", "Native EP floor: ON",
                "Escalation: +1.00% per evolution, cap x1.50",
                // metal_slime: tier 2 costs 25K, its own requirement is 10K EP; found by display name.
                "[chat] Metal Slime (tensura:metal_slime)", "Tier cost: 25K | native requirement: 10K",
                "Effective base: 25K | escalation: x1.00",
                // demon_lord (tier 5, 1M) asks 1M EP of its own.
                "[chat] Demon Lord (tensura:demon_lord)", "Tier cost: 1M | native requirement: 1M");
        // No evolutions have been performed, so escalation is x1.00 and each final requirement
        // equals its effective base: 25K and 1M.
        has(out, "Final requirement: 25K | deducted: YES", "Final requirement: 1M | deducted: YES");
    }

    @Test
    void pathsListAndFindOfferReachableCrossTargetsOnly() {
        // path gives the relation and its evidence. enlightened_human is Human's native next race,
        // while god_slime sits five tiers up and is locked.
        String out = asHuman(2000, "/crossevo path tensura:enlightened_human", "/crossevo path tensura:god_slime");
        has(out, "tensura:human -> tensura:enlightened_human | relation=NATIVE | allowed=true", "Evidence: native-route",
                "tensura:human -> tensura:god_slime | relation=LOCKED | allowed=false", "Evidence: tier-jump;tier-delta=+5");
        // A tier-1 race has 6 recommendation slots (recommendations.stage.1); the native next race is not a cross target.
        out = Lines.run("/crossevo list", "/crossevo list 5");
        // There are 6 entries on one page, yet asking for page 5 still answers page 1/1, so an
        // out-of-range page is clamped.
        has(out, "recommendations — page 1/1 (6 total)", "- tensura:metal_slime — Metal Slime — AWAKENED [");
        // The trailing space in '- tensura:human ' stops this from matching the longer ids that
        // begin with tensura:human.
        lacks(out, "- tensura:enlightened_human", "- tensura:god_slime", "- tensura:human ", "page 5");
        // Found by display name only ("metal s" is in "Metal Slime", not in the id); a locked god_slime is never offered, nor
        // the current race or its native next race.
        out = Lines.run("/crossevo find metal s", "/crossevo find slime", "/crossevo find human");
        // 'slime' yields 2 matches; the lacks check below proves that god_slime and demon_slime
        // are among the slime races left out. 'human' yields 0, because both Human and its native
        // next race are excluded.
        has(out, "Matches for 'metal s': 1", "- tensura:metal_slime — Metal Slime", "Matches for 'slime': 2", "- tensura:slime — Slime",
                "Matches for 'human': 0");
        lacks(out, "- tensura:god_slime", "- tensura:demon_slime");
    }

    @Test
    void chooseRefusesNativeAndLockedTargetsAndStatusShowsTheChosenOne() {
        // Three choices in a row: the native next race and the locked god_slime are refused with
        // their reasons, and only metal_slime becomes the tracked target.
        String out = asHuman(5000, "/crossevo choose tensura:enlightened_human", "/crossevo choose tensura:god_slime",
                "/crossevo choose tensura:metal_slime");
        has(out, "That is already a natural evolution; no Cross target is needed.", "That path is locked: tier-jump;tier-delta=+5",
                "Selected Cross Evolution target: tensura:metal_slime.");
        out = Lines.run("/crossevo status");
        // 5000 of the 25000 EP needed is 20%, and both the overall and the server gate progress
        // report that figure.
        has(out, "[chat] Current race: tensura:human — DORMANT", "[chat] Target: tensura:metal_slime — AWAKENED",
                "[chat] [ ] EP: 5000/25000", "Overall progress: 20%", "Server gate progress: 20%");
        // String.valueOf turns a null selection into "null", so a failure still prints what was
        // stored.
        assertEquals("tensura:metal_slime", String.valueOf(CrossEvolutionData.selected(race())));
        out = Lines.run("/crossevo clear", "/crossevo status");
        has(out, "Cross Evolution target cleared.", "No Cross target is currently tracked in the evolution screen.");
        // clear removes the stored target itself, so the data lookup returns null, not just a
        // different chat reply.
        assertNull(CrossEvolutionData.selected(race()));
    }

    @Test
    void adminCommandsSetEpAwakeningAndTestMode() {
        // 50000 + 1234 gives 51234. Adding -100000 would go below zero, so the base stops at 0.
        String out = asHuman(50000, "/crossevo ep", "/crossevo ep add 1234", "/crossevo ep add -100000",
                "/crossevo awaken demon", "/crossevo awaken hero false", "/crossevo test on", "/crossevo test");
        has(out, "Base max EP: 50000", "Base max EP +1234 -> 51234.", "Base max EP -100000 -> 0.", "True Demon Lord = ON",
                "True Hero = OFF", "Evolution test mode ON", "[chat] Evolution test mode: ON");
        Game game = Lines.game();
        // 0.0 in storage confirms the clamp held in the game state as well as in the chat message.
        assertEquals(0.0, EnergyHelper.getBaseMaxEP(game.player));
        assertTrue(TensuraStorages.getExistenceFrom(game.player).isTrueDemonLord());
        assertFalse(TensuraStorages.getExistenceFrom(game.player).isTrueHero());
        assertTrue(CrossEvolutionData.testMode(race()));
        // Switches test mode and the demon awakening back off, because the shared player would
        // carry them into later tests.
        has(Lines.run("/crossevo test off", "/crossevo awaken demon false"), "Evolution test mode OFF", "True Demon Lord = OFF");
        assertFalse(CrossEvolutionData.testMode(race()));
    }

    @Test
    void nonOperatorIsRefusedTheAdminCommandsButKeepsThePlayerOnes() {
        // Starts with the demon awakening off, so the assertFalse below proves that the refused
        // awaken command changed nothing.
        asHuman(3000, "/crossevo awaken demon false");
        // Between op off and op on, seven admin commands and the player's status command run; op
        // on at the end gives operator rights back for later tests.
        String out = Lines.run("op off", "/crossevo ep set 99", "/crossevo ep add 5", "/crossevo test on", "/crossevo awaken demon",
                "/crossevo reload", "/crossevo scan", "/crossevo dump", "/crossevo status", "op on");
        lacks(out, "Base max EP", "test mode ON", "True Demon Lord", "reloaded", "Stage Resolver", "Catalog written");
        // Exactly seven refusals, one for each admin command. Splitting with limit -1 keeps
        // trailing empty parts, so the number of parts minus one equals the number of matches.
        assertEquals(7, out.split("Incorrect argument for command", -1).length - 1, out);
        has(out, "[chat] Current race: tensura:human");
        Game game = Lines.game();
        // The base stays at the 3000 set by asHuman, so neither ep set 99 nor ep add 5 got
        // through.
        assertEquals(3000.0, EnergyHelper.getBaseMaxEP(game.player));
        assertFalse(CrossEvolutionData.testMode(race()));
        assertFalse(TensuraStorages.getExistenceFrom(game.player).isTrueDemonLord());
    }

    @Test
    void unknownRaceIsAnsweredByEveryLookup() {
        // Six lookups with bad input. Stage, family, trace and cost answer 'Unknown race: ', while
        // path and choose answer 'Unknown race id: ', which the count of four does not include.
        String out = asHuman(2000, "/crossevo stage tensura:nope", "/crossevo family tensura:nope", "/crossevo trace tensura:nope",
                "/crossevo cost nothing here", "/crossevo path tensura:nope", "/crossevo choose not an id");
        assertEquals(4, out.split("\\[chat] Unknown race: ", -1).length - 1, out);
        has(out, "Unknown race: nothing here", "Unknown race id: tensura:nope", "Unknown race id: not an id");
        // A refused choose leaves no target behind.
        assertNull(CrossEvolutionData.selected(race()));
    }
}

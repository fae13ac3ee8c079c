package dev.jaldevik.crossevolution.network;

import static host.Lines.has;
import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Lines;

import io.github.manasmods.tensura.registry.item.TensuraItems;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 9: the Evolution Map's TRACK and EVOLVE requests, sent by `map` through the packet's codec to its handler. */
class RequestMapEvolutionPacketTest {
    @BeforeEach
    void player() {
        Lines.run("login", "op on", "respawn");
    }

    @Test
    void trackSetsTheTrackedEvolutionForALegalTargetOnly() {
        // Sage is a legal target from Lesser Demon, so it becomes the tracked evolution.
        has(Lines.run("race tensura:lesser_demon", "map track tensura:sage", "show"), "tracked evolution tensura:sage");
        // Lesser Demon (Awakened) to Demon Lord (Supreme) is a locked tier jump: the tracked race stays.
        has(Lines.run("map track tensura:demon_lord", "show"), "tracked evolution tensura:sage");
    }

    @Test
    void evolveBelowFullProgressAnswersThePercentage() {
        // At 0 EP the answer is 0%, and the race does not change.
        has(Lines.run("race tensura:lesser_demon", "/crossevo ep set 0", "map evolve tensura:sage", "show"),
                "[chat] Evolution requirements not met yet (0%).", "race: tensura:lesser_demon");
    }

    @Test
    void evolveEvolvesConsumesTheItemsPlaysTheSoundAndClosesTheScreen() {
        Lines.run("race tensura:lesser_demon", "/crossevo ep set 200000", "give tensura:magic_ore 6");
        // The count is taken after the give, so earlier leftovers cancel out.
        int ore = Lines.game().player.getInventory().countItem(TensuraItems.MAGIC_ORE);
        // The EP left is 200K less the cross's 100K, after Sage's own pools are set.
        has(Lines.run("map evolve tensura:sage", "show"), "race: tensura:sage", "EP 100000.0", "[sound] minecraft:entity.experience_orb.pickup",
                "[packet to client] CloseEvolutionScreenPacket");
        // Of the 6 given, 4 are consumed.
        assertEquals(ore - 4, Lines.game().player.getInventory().countItem(TensuraItems.MAGIC_ORE), "Sage consumes 4 magic ore");
    }

    @Test
    void aCrossIntoASacredRaceWithoutItsOwnAwakeningAsksForOne() {
        // Saint and Demon Lord ask for the awakening themselves (it weighs in Tensura's progress), so the mod adds no gate to them;
        // God Slime (Sacred) does not. From Demon Lord it needs support 6: test mode gathers slime affinity 3, then is turned off.
        Lines.run("race tensura:human", "/crossevo ep set 90000000", "/crossevo awaken demon false", "/crossevo awaken hero false",
                "/crossevo test on", "map evolve tensura:slime", "map evolve tensura:metal_slime", "map evolve tensura:slime",
                "map evolve tensura:demon_lord", "/crossevo test off");
        // Without an awakening the request is refused, and the player stays Demon Lord.
        has(Lines.run("map evolve tensura:god_slime", "show"),
                "[chat] This evolution requires awakening as a True Demon Lord or True Hero.", "race: tensura:demon_lord");
        // The demon awakening is cleared again afterwards so later tests start unawakened.
        has(Lines.run("/crossevo awaken demon true", "map evolve tensura:god_slime", "show", "/crossevo awaken demon false"),
                "race: tensura:god_slime");
    }
}

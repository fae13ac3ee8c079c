package dev.jaldevik.crossevolution.requirement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.jaldevik.crossevolution.data.CrossEvolutionData;

import host.Lines;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;

import org.junit.jupiter.api.Test;

/** Job 15: the player's kills of mobs are counted on its race, a boss by its max health (the default threshold is 100). */
class KillTrackerTest {
    @Test
    void aPlayersKillIsCountedAndABossByItsMaxHealth() {
        // A zombie's normal max health is below 100, but one with 150 counts as a boss, and both
        // kills count in the total.
        Lines.run("login", "respawn", "race tensura:sage", "kill minecraft:zombie", "kill minecraft:zombie 150");
        ManasRaceInstance race = Lines.race();
        assertEquals(2, CrossEvolutionData.totalKills(race));
        assertEquals(1, CrossEvolutionData.bossKills(race));
    }
}

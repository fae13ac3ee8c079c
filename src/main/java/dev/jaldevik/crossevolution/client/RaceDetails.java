/*
 * Carries the prepared data for one race's detail view: display text lists by section, a grant
 * profile, and flags or maps naming the fields and categories that failed to load.
 */
package dev.jaldevik.crossevolution.client;

import dev.jaldevik.crossevolution.stage.RaceGrantProfile;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;

public record RaceDetails(
        Component description,
        List<Component> stats,
        List<Component> ranking,
        List<Component> racialSkills,
        List<Component> bodyModifiers,
        List<Component> elementalAffinity,
        List<Component> learnableAbilities,
        List<Component> requirements,
        boolean dataError,
        RaceGrantProfile grants,
        Set<String> fieldErrors,
        Map<String, String> categoryErrors,
        List<Component> mutationPerk) {
}

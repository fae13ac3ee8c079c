// Stand-in for Tensura's TensuraRaceTags (not on Maven Central): the race tags Tensura's checks read.
package io.github.manasmods.tensura.data;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public final class TensuraRaceTags {
    public static final TagKey<ManasRace> HAS_CREATIVE_FLIGHT = create("has_creative_flight");
    public static final TagKey<ManasRace> CAN_GLIDE = create("can_glide");
    public static final TagKey<ManasRace> SPIRITUAL = create("spiritual");

    private TensuraRaceTags() {
    }

    private static TagKey<ManasRace> create(String path) {
        return TagKey.create(RaceAPI.REGISTRY_KEY, ResourceLocation.fromNamespaceAndPath("tensura", path));
    }
}

// Stand-in for ManasCore's RaceAPI (not on Maven Central): the race registry and each entity's race storage.
package io.github.manasmods.manascore.race.api;

import dev.architectury.registry.registries.Registrar;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class RaceAPI {
    public static final ResourceKey<Registry<ManasRace>> REGISTRY_KEY = ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("manascore", "races"));
    private static final Registrar<ManasRace> REGISTRY = new Registrar<>(REGISTRY_KEY);
    // Keyed by UUID: the server and client views of one player share a storage, as a synced copy would be.
    private static final Map<UUID, Races.Data> STORAGE = new ConcurrentHashMap<>();

    private RaceAPI() {
    }

    public static Registrar<ManasRace> getRaceRegistry() {
        return REGISTRY;
    }

    public static Races getRaceFrom(LivingEntity entity) {
        return new Races(entity, STORAGE.computeIfAbsent(entity.getUUID(), id -> new Races.Data()));
    }
}

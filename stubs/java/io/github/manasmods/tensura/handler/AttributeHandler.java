// Stand-in for Tensura's AttributeHandler (not on Maven Central): hooks that work out an entity's energy caps, flight, glide and spiritual form.
package io.github.manasmods.tensura.handler;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.race.api.RaceEvents;
import io.github.manasmods.tensura.data.TensuraRaceTags;
import io.github.manasmods.tensura.race.RaceUtils;
import io.github.manasmods.tensura.race.TensuraRace;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.world.entity.LivingEntity;

public final class AttributeHandler {
    public static final List<BiConsumer<LivingEntity, Changeable<Double>>> MAX_MAGICULE = new CopyOnWriteArrayList<>();
    public static final List<BiConsumer<LivingEntity, Changeable<Double>>> MAX_AURA = new CopyOnWriteArrayList<>();
    public static final List<BiConsumer<LivingEntity, Changeable<Boolean>>> CAN_FLY = new CopyOnWriteArrayList<>();
    public static final List<BiConsumer<LivingEntity, Changeable<Boolean>>> SPIRITUAL = new CopyOnWriteArrayList<>();
    public static final List<BiConsumer<LivingEntity, Changeable<Boolean>>> CAN_GLIDE = new CopyOnWriteArrayList<>();

    private AttributeHandler() {
    }

    // Runs the hooks in order over the base value and returns what they leave.
    public static <T> T apply(List<BiConsumer<LivingEntity, Changeable<T>>> hooks, LivingEntity entity, T base) {
        Changeable<T> value = Changeable.of(base);
        for (BiConsumer<LivingEntity, Changeable<T>> hook : hooks) hook.accept(entity, value);
        return value.get();
    }

    // The lambdas are compiled in order as lambda$init$0..5; the mod's mixin names the glide check lambda$init$5.
    // Nothing here reads CAN_FLY or SPIRITUAL, but their hooks keep that numbering.
    public static void init() {
        // A new race raises the base pools to its ranges' upper bounds and refills them.
        RaceEvents.SET_RACE.register((oldInstance, entity, newInstance, fromEvolution, appliedCallback, consumeCallback) -> {
            if (newInstance != null && newInstance.getRace() instanceof TensuraRace race) {
                IExistence existence = TensuraStorages.getExistenceFrom(entity);
                existence.setBaseMagicule(Math.max(existence.getBaseMagicule(), race.getBaseMagiculeRange().getSecond()));
                existence.setBaseAura(Math.max(existence.getBaseAura(), race.getBaseAuraRange().getSecond()));
                existence.setMagicule(EnergyHelper.getMaxMagicule(entity));
                existence.setAura(EnergyHelper.getMaxAura(entity));
                existence.markDirty();
            }
            return EventResult.pass();
        });
        MAX_MAGICULE.add((entity, value) -> {
            if (TensuraStorages.getExistenceFrom(entity).isTrueDemonLord()) value.set(value.get() * 2);
        });
        MAX_AURA.add((entity, value) -> {
            if (TensuraStorages.getExistenceFrom(entity).isTrueHero()) value.set(value.get() * 2);
        });
        CAN_FLY.add((entity, value) -> {
            if (RaceUtils.canStillFly(entity)) value.set(true);
        });
        SPIRITUAL.add((entity, value) -> {
            ManasRaceInstance instance = RaceAPI.getRaceFrom(entity).getRace().orElse(null);
            if (instance != null && instance.is(TensuraRaceTags.SPIRITUAL) || TensuraStorages.getExistenceFrom(entity).isSpiritualForm()) {
                value.set(true);
            }
        });
        CAN_GLIDE.add((entity, value) -> {
            ManasRaceInstance instance = RaceAPI.getRaceFrom(entity).getRace().orElse(null);
            if (instance != null && instance.is(TensuraRaceTags.CAN_GLIDE)) value.set(true);
        });
    }
}

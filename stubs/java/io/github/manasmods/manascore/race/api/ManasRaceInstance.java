// Stand-in for ManasCore's ManasRaceInstance (not on Maven Central): an entity's held race, with its own tag and the race calls made through it.
package io.github.manasmods.manascore.race.api;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;

public class ManasRaceInstance {
    private final ManasRace race;
    private CompoundTag tag;

    public ManasRaceInstance(ManasRace race) {
        this.race = race;
    }

    public ManasRace getRace() {
        return race;
    }

    public ResourceLocation getRaceId() {
        return race.getRegistryName();
    }

    public CompoundTag getOrCreateTag() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    // One storage serves the server and the client here, so a change needs no sync.
    public void markDirty() {
    }

    // Tags are bound to the race's registry holder.
    public boolean is(TagKey<ManasRace> tagKey) {
        Holder<ManasRace> holder = RaceAPI.getRaceRegistry().getHolder(getRaceId());
        return holder != null && holder.is(tagKey);
    }

    public MutableComponent getDisplayName() {
        return race.getName();
    }

    // Progress towards the target race, in percent.
    public float getEvolutionProgress(LivingEntity entity, ManasRace target) {
        return target.getEvolutionProgress(this, entity);
    }

    public List<ManasRace> getNextEvolutions(LivingEntity entity) {
        return race.getNextEvolutions(this, entity);
    }

    public List<ManasRace> getPreviousEvolutions(LivingEntity entity) {
        return race.getPreviousEvolutions(this, entity);
    }

    // Runs on the race being left, just before the new race is set.
    public void onRaceEvolution(LivingEntity entity, ManasRaceInstance newRace) {
    }

    public boolean canActivateAbility(LivingEntity entity) {
        return race.canActivateAbility(this, entity);
    }

    public void onActivateAbility(LivingEntity entity) {
        race.onActivateAbility(this, entity);
    }

    public void onReleaseAbility(LivingEntity entity, int heldTicks) {
        race.onReleaseAbility(this, entity, heldTicks);
    }

    public boolean onHeldAbility(LivingEntity entity, int heldTicks) {
        return race.onHeldAbility(this, entity, heldTicks);
    }
}

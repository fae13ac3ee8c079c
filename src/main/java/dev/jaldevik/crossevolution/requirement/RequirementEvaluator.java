/*
 * Measures how far an entity has progressed toward a requirement profile made of an EP target and
 * item counts. evaluate reads base max EP and counts matching items in the player's inventory,
 * then reports progress as the smallest per-requirement ratio. consumeItems afterwards removes the
 * items marked for consumption. In test mode, evaluate reports every requirement as exactly met
 * without reading the entity.
 */
package dev.jaldevik.crossevolution.requirement;

import dev.jaldevik.crossevolution.config.ItemRequirement;
import dev.jaldevik.crossevolution.config.RequirementProfile;
import dev.jaldevik.crossevolution.data.CrossEvolutionData;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class RequirementEvaluator {
    private RequirementEvaluator() {
    }

    /**
     * Non-player entities hold no items, so any item requirement with a positive count keeps their
     * progress at 0. Example: 500 of 1000 EP and 3 of 4 items gives min(0.5, 0.75) = 0.5.
     */
    public static Snapshot evaluate(ManasRaceInstance instance, LivingEntity entity, RequirementProfile profile) {
        if (CrossEvolutionData.testMode(instance)) {
            List<ItemStatus> completeItems = profile.items().stream().map(requirement -> new ItemStatus(requirement, requirement.count())).toList();
            return new Snapshot(profile.ep(), completeItems, 1.0f);
        }
        double ep = RequirementEvaluator.safeEp(entity);
        ArrayList<ItemStatus> items = new ArrayList<ItemStatus>();
        profile.items().forEach(requirement -> items.add(new ItemStatus(requirement, RequirementEvaluator.countItem(entity, requirement.itemId()))));
        // Each requirement is a strict gate: progress is the lowest of the EP and item ratios.
        float progress = 1.0f;
        progress = Math.min(progress, RequirementEvaluator.ratio(ep, profile.ep()));
        for (ItemStatus item : items) {
            progress = Math.min(progress, RequirementEvaluator.ratio(item.have(), item.requirement().count()));
        }
        return new Snapshot(ep, List.copyOf(items), progress);
    }

    private static float ratio(double have, double required) {
        // A non-positive requirement counts as met. Otherwise the ratio is clamped to 0..1, so a
        // surplus on one requirement cannot offset a shortfall on another.
        return required <= 0.0 ? 1.0f : (float) Math.min(1.0, Math.max(0.0, have / required));
    }

    /**
     * Any failure while reading EP yields 0, which fails any positive EP requirement.
     */
    private static double safeEp(LivingEntity entity) {
        try {
            return EnergyHelper.getBaseMaxEP(entity);
        } catch (Throwable ignored) {
            return 0.0;
        }
    }

    /**
     * Sums stack counts over every slot the inventory container exposes; any exception makes the
     * count 0.
     */
    private static int countItem(LivingEntity entity, ResourceLocation id) {
        if (!(entity instanceof Player player)) return 0;
        try {
            Item item = BuiltInRegistries.ITEM.get(id);
            if (item == null) return 0;
            int count = 0;
            for (int slot = 0; slot < player.getInventory().getContainerSize(); ++slot) {
                ItemStack stack = player.getInventory().getItem(slot);
                if (stack == null || !stack.is(item)) continue;
                count += stack.getCount();
            }
            return count;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Does not re-check that enough items are present. It removes up to each required count in
     * slot order and leaves any shortfall unremoved. A failure on one requirement skips only that
     * requirement.
     */
    public static void consumeItems(ServerPlayer player, RequirementProfile profile) {
        for (ItemRequirement requirement : profile.items()) {
            if (!requirement.consume()) continue;
            try {
                Item item = BuiltInRegistries.ITEM.get(requirement.itemId());
                if (item == null) continue;
                int remaining = requirement.count();
                for (int slot = 0; slot < player.getInventory().getContainerSize() && remaining > 0; ++slot) {
                    ItemStack stack = player.getInventory().getItem(slot);
                    if (stack == null || !stack.is(item)) continue;
                    int removed = Math.min(remaining, stack.getCount());
                    stack.shrink(removed);
                    remaining -= removed;
                }
            } catch (Throwable ignored) {}
        }
    }

    public record ItemStatus(ItemRequirement requirement, int have) {
    }

    public record Snapshot(double ep, List<ItemStatus> items, float progress) {
    }
}

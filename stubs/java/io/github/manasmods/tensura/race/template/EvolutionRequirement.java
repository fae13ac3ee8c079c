// Stand-in for Tensura's EvolutionRequirement (not on Maven Central): one condition of an evolution, with its progress and text.
package io.github.manasmods.tensura.race.template;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface EvolutionRequirement {
    // The share of the condition met, from 0 to 1.
    float getProgress(ManasRaceInstance instance, LivingEntity entity);

    MutableComponent getRequirementComponent(ManasRaceInstance instance, LivingEntity entity);

    private static float ratio(double have, double need) {
        return need <= 0 ? 1F : (float) Math.max(0, Math.min(1, have / need));
    }

    // Reach a base max EP.
    final class EPRequirement implements EvolutionRequirement {
        private final double requirement;

        public EPRequirement(double requirement) {
            this.requirement = requirement;
        }

        public double getRequirement() {
            return requirement;
        }

        public float getProgress(ManasRaceInstance instance, LivingEntity entity) {
            return ratio(EnergyHelper.getBaseMaxEP(entity), requirement);
        }

        public MutableComponent getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) {
            return Component.translatable("tensura.evolution_menu.ep_requirement", String.format(Locale.ROOT, "%,d", (long) requirement));
        }
    }

    // Hold items, which the evolution consumes.
    final class ItemConsumeRequirement implements EvolutionRequirement {
        private final Item item;
        private final int requirement;

        public ItemConsumeRequirement(Item item, int requirement) {
            this.item = item;
            this.requirement = requirement;
        }

        public Item getRequirementItem() {
            return item;
        }

        public int getRequirement() {
            return requirement;
        }

        public float getProgress(ManasRaceInstance instance, LivingEntity entity) {
            int count = 0;
            if (entity instanceof Player player) {
                for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                    ItemStack stack = player.getInventory().getItem(slot);
                    if (stack.is(item)) count += stack.getCount();
                }
            }
            return ratio(count, requirement);
        }

        public MutableComponent getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) {
            return Component.translatable("tensura.evolution_menu.item_requirement", requirement, item.getDescription());
        }
    }

    // Awaken as a True Demon Lord or a True Hero.
    final class AwakenRequirement implements EvolutionRequirement {
        public float getProgress(ManasRaceInstance instance, LivingEntity entity) {
            IExistence existence = TensuraStorages.getExistenceFrom(entity);
            return existence.isTrueDemonLord() || existence.isTrueHero() ? 1F : 0F;
        }

        public MutableComponent getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) {
            return Component.translatable("tensura.evolution_menu.awaken_requirement");
        }
    }
}

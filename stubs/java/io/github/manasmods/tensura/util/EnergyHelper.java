// Stand-in for Tensura's EnergyHelper (not on Maven Central): reads and sets an entity's EP (magicule plus aura).
package io.github.manasmods.tensura.util;

import io.github.manasmods.tensura.handler.AttributeHandler;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.world.entity.LivingEntity;

public final class EnergyHelper {
    private EnergyHelper() {
    }

    public static double getBaseMaxEP(LivingEntity entity) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        return existence.getBaseMagicule() + existence.getBaseAura();
    }

    // The new total keeps the pools' split; empty pools are filled half and half.
    public static void setBaseMaxEP(LivingEntity entity, double ep) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        double total = existence.getBaseMagicule() + existence.getBaseAura();
        double magiculeShare = total > 0 ? existence.getBaseMagicule() / total : 0.5;
        existence.setBaseMagicule(ep * magiculeShare);
        existence.setBaseAura(ep - ep * magiculeShare);
        existence.setMagicule(Math.min(existence.getMagicule(), getMaxMagicule(entity)));
        existence.setAura(Math.min(existence.getAura(), getMaxAura(entity)));
        existence.markDirty();
    }

    public static double getMaxMagicule(LivingEntity entity) {
        return AttributeHandler.apply(AttributeHandler.MAX_MAGICULE, entity, TensuraStorages.getExistenceFrom(entity).getBaseMagicule());
    }

    public static double getMaxAura(LivingEntity entity) {
        return AttributeHandler.apply(AttributeHandler.MAX_AURA, entity, TensuraStorages.getExistenceFrom(entity).getBaseAura());
    }
}

// Stand-in for Minecraft's DamageSources (not on Maven Central): makes the damage sources of the common damage types.
package net.minecraft.world.damagesource;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class DamageSources {
    private static final TagKey<DamageType> MAGIC_DAMAGE =
            TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("c", "magic_damage"));
    private final Holder<DamageType> generic = type("generic");
    private final Holder<DamageType> playerAttack = type("player_attack");
    private final Holder<DamageType> mobAttack = type("mob_attack");
    private final Holder<DamageType> arrow = type("arrow");
    private final Holder<DamageType> drown = type("drown", DamageTypeTags.IS_DROWNING);
    private final Holder<DamageType> magic = type("magic", MAGIC_DAMAGE);
    private final Holder<DamageType> outOfWorld = type("out_of_world", DamageTypeTags.BYPASSES_INVULNERABILITY);

    @SafeVarargs
    private static Holder<DamageType> type(String name, TagKey<DamageType>... tags) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        // Each type gets only the tags passed here. Minecraft's data tags these types further; for
        // example, drown and out_of_world also bypass armour.
        return new Holder.Reference<>(ResourceKey.create(Registries.DAMAGE_TYPE, id), new DamageType())
                .bindTags(List.of(tags));
    }

    public DamageSource generic() {
        return new DamageSource(generic);
    }

    public DamageSource playerAttack(Player attacker) {
        return new DamageSource(playerAttack, attacker);
    }

    public DamageSource mobAttack(LivingEntity attacker) {
        return new DamageSource(mobAttack, attacker);
    }

    /** A projectile hit: the arrow is the direct entity, its shooter the cause. */
    public DamageSource arrow(Entity arrow, Entity shooter) {
        return new DamageSource(this.arrow, arrow, shooter);
    }

    public DamageSource drown() {
        return new DamageSource(drown);
    }

    public DamageSource magic() {
        return new DamageSource(magic);
    }

    public DamageSource fellOutOfWorld() {
        return new DamageSource(outOfWorld);
    }
}

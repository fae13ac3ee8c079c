package dev.jaldevik.crossevolution.engine.perks;

import dev.jaldevik.crossevolution.CrossEvolution;
import dev.jaldevik.crossevolution.CrossEvolutionServices;
import dev.jaldevik.crossevolution.config.CrossEvolutionConfig;
import dev.jaldevik.crossevolution.data.CrossEvolutionData;
import dev.jaldevik.crossevolution.scan.RaceCatalogEntry;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.race.api.Races;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The Mutation Perk engine. Each mutation has exactly one perk (chosen from
 * its donor family, {@link PerkRegistry}). This engine:
 *  - grants the perk on evolution / backfills on load (stored in mutation data);
 *  - applies passive perks as transient attribute modifiers; and
 *  - fires event-conditional perks (combat / heal / effect / periodic).
 *
 * Every operation runs under a guard that swallows failure, so a perk can never crash the host.
 */
public final class PerkEngine {
    /**
     * Common-namespace tag for magic damage; arcane_blood checks it, so damage types outside the
     * tag get no bonus.
     */
    private static final TagKey<DamageType> MAGIC_DAMAGE =
            TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("c", "magic_damage"));

    private PerkEngine() {}

    // ── Perk → modifier table ─────────────────────────────────────────────────

    private record Mod(String perkId, Holder<Attribute> attribute, double amount, AttributeModifier.Operation op) {}

    /**
     * Rows sharing a perk id apply together. One perk may list several attributes, and one
     * attribute may appear under several perks, because each row gets its own modifier id.
     */
    private static final List<Mod> MODIFIERS = List.of(
            new Mod("spirit_flesh",      TensuraAttributes.MAX_SPIRITUAL_HEALTH,           0.08, Operation.ADD_MULTIPLIED_BASE),
            new Mod("draconic_vitality", TensuraAttributes.AURA_REGENERATION_MULTIPLIER,   0.10, Operation.ADD_MULTIPLIED_BASE),
            // adaptability — one perk that boosts both energy pools
            new Mod("adaptability",      TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, 0.05, Operation.ADD_MULTIPLIED_BASE),
            new Mod("adaptability",      TensuraAttributes.AURA_REGENERATION_MULTIPLIER,     0.05, Operation.ADD_MULTIPLIED_BASE),
            // hybrid_flesh — a smaller boost to both pools
            new Mod("hybrid_flesh",      TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, 0.03, Operation.ADD_MULTIPLIED_BASE),
            new Mod("hybrid_flesh",      TensuraAttributes.AURA_REGENERATION_MULTIPLIER,     0.03, Operation.ADD_MULTIPLIED_BASE),
            // alien_physiology — boosts both pools
            new Mod("alien_physiology",  TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, 0.03, Operation.ADD_MULTIPLIED_BASE),
            new Mod("alien_physiology",  TensuraAttributes.AURA_REGENERATION_MULTIPLIER,     0.03, Operation.ADD_MULTIPLIED_BASE),
            // adaptive_core — broad, modest boost to both pools
            new Mod("adaptive_core",     TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, 0.02, Operation.ADD_MULTIPLIED_BASE),
            new Mod("adaptive_core",     TensuraAttributes.AURA_REGENERATION_MULTIPLIER,     0.02, Operation.ADD_MULTIPLIED_BASE),
            // fae_luck — a flat luck bump
            new Mod("fae_luck",          Attributes.LUCK,                                    0.5,  Operation.ADD_VALUE),
            new Mod("colossal_frame",    Attributes.KNOCKBACK_RESISTANCE,  0.10, Operation.ADD_VALUE),
            new Mod("colossal_frame",    Attributes.MOVEMENT_SPEED,       -0.02, Operation.ADD_MULTIPLIED_BASE),
            new Mod("water_adaptation",  NeoForgeMod.SWIM_SPEED,           0.15, Operation.ADD_MULTIPLIED_BASE),
            new Mod("overclock",         Attributes.BLOCK_BREAK_SPEED,     0.10, Operation.ADD_MULTIPLIED_BASE),
            // shadow_skin — lift presence concealment
            new Mod("shadow_skin",       TensuraAttributes.PRESENCE_CONCEALMENT,   1.0, Operation.ADD_VALUE),
            new Mod("feral_surge",       Attributes.ATTACK_SPEED,          0.10, Operation.ADD_MULTIPLIED_BASE),
            new Mod("artificial_body",   Attributes.SAFE_FALL_DISTANCE,    3.0,  Operation.ADD_VALUE),
            new Mod("hollow_bones",      Attributes.SAFE_FALL_DISTANCE,    9.0,  Operation.ADD_VALUE));

    /** Stable modifier id — namespaced by perk so two perks can share an attribute with no collision, and changing perks swaps modifiers cleanly. */
    private static ResourceLocation modId(Mod m) {
        // Registry key such as "minecraft:generic.luck" becomes "minecraft/generic.luck" below,
        // since ':' is not allowed in a path. An unregistered holder falls back to the perk id, so
        // two such rows under one perk would share an id.
        String attr = m.attribute().unwrapKey().map(k -> k.location().toString()).orElse(m.perkId());
        // Example: fae_luck on luck gives "cross_evolution:fae_luck/minecraft/...". Renaming a
        // perk id orphans modifiers already keyed by the old id, though transient ones are not
        // saved.
        return ResourceLocation.fromNamespaceAndPath(CrossEvolution.MOD_ID, m.perkId() + "/" + attr.replace(':', '/'));
    }

    // ── Baseline ──────────────────────────────────────────────────────────────

    public static void init() {
        // Listeners register on the global bus only once; calling init twice would fire every perk
        // twice.
        NeoForge.EVENT_BUS.addListener(PerkEngine::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(PerkEngine::onHeal);
        NeoForge.EVENT_BUS.addListener(PerkEngine::onEffectApplicable);
        NeoForge.EVENT_BUS.addListener(PerkEngine::onPlayerTick);
        // Backfill a missing perk when the player's data is loaded.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.LoadFromFile e) -> {
            // Only server players are backfilled; client-side load never writes mutation data.
            if (e.getEntity() instanceof ServerPlayer sp) backfill(sp);
        });
    }

    // ── Granting ──────────────────────────────────────────────────────────────

    /** Grants the new mutation's perk on evolution. Idempotent: a perk
     *  already recorded for the current mutation is left untouched. */
    public static void onRaceEvolution(ManasRaceInstance newInstance, LivingEntity entity) {
        try {
            // With perks disabled nothing is recorded, so a later backfill grants a perk once
            // perks are enabled again.
            if (!CrossEvolutionConfig.perksEnabled()) return;
            ResourceLocation origin = CrossEvolutionData.mutationOrigin(newInstance);
            if (origin == null) return; // a naturally-evolved race gets no perk
            // The perk is fixed on first grant; re-evolution into the same instance never rerolls
            // it.
            if (!CrossEvolutionData.mutationPerk(newInstance).isEmpty()) return; // already has one
            // resolvePerk never returns null, so perk.id() below cannot throw for a missing perk.
            PerkDefinition perk = resolvePerk(origin, entity);
            CrossEvolutionData.setMutationPerk(newInstance, perk.id());
            if (entity instanceof Player p) p.displayClientMessage(
                    Component.translatable("cross_evolution.perk.granted", Component.translatable(perk.nameKey())), false);
        } catch (Throwable ignored) {
        }
    }

    /** Ensure a player with a mutation but no perk gets one. Server-side, idempotent. */
    public static void backfill(ServerPlayer sp) {
        try {
            if (!CrossEvolutionConfig.perksEnabled()) return;
            ManasRaceInstance inst = currentInstance(sp);
            if (inst == null) return;
            // The perk check comes before the origin lookup so players already holding a perk skip
            // the catalogue work.
            if (!CrossEvolutionData.mutationPerk(inst).isEmpty()) return; // already has one
            ResourceLocation origin = CrossEvolutionData.mutationOrigin(inst);
            if (origin == null) return; // not a mutation
            PerkDefinition perk = resolvePerk(origin, sp);
            CrossEvolutionData.setMutationPerk(inst, perk.id());
        } catch (Throwable ignored) {
        }
    }

    private static PerkDefinition resolvePerk(ResourceLocation originId, LivingEntity context) {
        // A config override takes precedence over the scanned catalogue family, even when the
        // override names no known family, which then yields the fallback.
        String override = CrossEvolutionConfig.familyOverride(originId);
        if (override != null) return PerkRegistry.forFamily(override);
        // An origin missing from the catalogue, or one with no family, falls through to the
        // universal perk.
        RaceCatalogEntry entry = CrossEvolutionServices.entry(originId.toString()).orElse(null);
        if (entry != null && entry.family() != null) {
            return PerkRegistry.forFamily(entry.family().primary().name());
        }
        return PerkRegistry.adaptive(); // never null — falls back to the universal perk
    }

    // ── Active perk lookup ────────────────────────────────────────────────────

    /** The currently active perk for an entity, or null (none / disabled / not found). */
    @Nullable
    public static PerkDefinition activePerk(LivingEntity entity) {
        // Disabling perks hides stored perks without erasing them; the tick sync then strips their
        // modifiers.
        if (!CrossEvolutionConfig.perksEnabled()) return null;
        ManasRaceInstance inst = currentInstance(entity);
        if (inst == null) return null;
        // An empty or unknown stored id yields null, so a perk removed from the registry simply
        // goes inactive.
        return PerkRegistry.byId(CrossEvolutionData.mutationPerk(inst));
    }

    /**
     * This is a full lookup per call, so event handlers call activePerk once and switch on the id
     * instead of calling hasPerk repeatedly.
     */
    public static boolean hasPerk(LivingEntity entity, String perkId) {
        PerkDefinition d = activePerk(entity);
        return d != null && d.id().equals(perkId);
    }

    @Nullable
    private static ManasRaceInstance currentInstance(LivingEntity entity) {
        // The race API may return null for entities without race data.
        Races races = RaceAPI.getRaceFrom(entity);
        return races == null ? null : races.getRace().orElse(null);
    }

    // ── Event-conditional perks ───────────────────────────────────────────────

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Defender and attacker blocks are independent, so a player hitting another player can
        // trigger both sets of perks on one event.
        try {
            LivingEntity victim = event.getEntity();
            DamageSource src = event.getSource();

            // Defender perks (source-matched only).
            if (victim instanceof ServerPlayer v && !v.isCreative()) {
                // Creative players are excluded only from defender perks; attacker perks still
                // apply to them.
                PerkDefinition p = activePerk(v);
                if (p != null) switch (p.id()) {
                    case "elastic_body" -> { // 8% less from non-bypass hits
                        // Hits that bypass invulnerability, such as void damage, are never
                        // reduced. Example: 10 damage becomes 9.2.
                        if (!src.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) event.setAmount(event.getAmount() * 0.92f);
                    }
                    // Cancelling removes the whole hit, so drowning never hurts an artificial_body
                    // player.
                    case "artificial_body" -> { if (src.is(DamageTypeTags.IS_DROWNING)) event.setCanceled(true); }
                    default -> {}
                }
            }

            // Attacker perks — a small damage bonus only.
            Entity from = src.getEntity();
            // The self-check stops a player from buffing or leeching off damage they deal to
            // themselves.
            if (from instanceof ServerPlayer a && from != victim) {
                PerkDefinition p = activePerk(a);
                if (p != null) {
                    float mult = switch (p.id()) {
                        // The bonus applies at night or anywhere in the Nether; daytime in other
                        // dimensions gets none.
                        case "dark_affinity" -> (!a.level().isNight() && a.level().dimension() != Level.NETHER) ? 1.0f : 1.05f;
                        case "sky_blessing"  -> a.level().canSeeSky(a.blockPosition()) ? 1.05f : 1.0f;
                        case "void_touched"  -> a.level().dimension() != Level.OVERWORLD ? 1.05f : 1.0f;
                        case "arcane_blood"  -> src.is(MAGIC_DAMAGE) ? 1.05f : 1.0f;
                        // Only melee counts: a projectile's direct entity is the projectile, not
                        // the player.
                        case "weapon_bond"   -> (src.getDirectEntity() == a) ? 1.05f : 1.0f;
                        default -> 1.0f;
                    };
                    // Every bonus is a flat 5% and the perks are mutually exclusive, so bonuses
                    // never stack.
                    if (mult > 1.0f) event.setAmount(event.getAmount() * mult);
                    // The drain uses the amount after any multiplier and before armour or later
                    // handlers adjust it.
                    if (p.id().equals("leech")) stealEnergy(a, event.getAmount());
                }
            }
        } catch (Throwable ignored) {
        }
    }

    // leech: the attacker gains magicule proportional to the damage dealt, capped at its maximum.
    private static void stealEnergy(ServerPlayer a, float dealt) {
        // Example: 50 damage gives 1.0 magicule.
        double drain = dealt * 0.02;
        // Zero or negative amounts, such as a fully cancelled hit, give nothing.
        if (drain <= 0) return;
        IExistence ex = TensuraStorages.getExistenceFrom(a);
        double max = EnergyHelper.getMaxMagicule(a);
        double cur = ex.getMagicule();
        // The value is capped at the maximum, so a player already over the maximum is pulled down
        // to it.
        ex.setMagicule(Math.min(max, cur + drain));
    }

    private static void onHeal(LivingHealEvent event) {
        try {
            if (event.getEntity() instanceof ServerPlayer sp && hasPerk(sp, "grave_hunger")) {
                // This multiplies every heal source, including regeneration and potions.
                event.setAmount(event.getAmount() * 1.15f); // grave_hunger: +15% healing
            }
        } catch (Throwable ignored) {
        }
    }

    private static void onEffectApplicable(MobEffectEvent.Applicable event) {
        try {
            if (!(event.getEntity() instanceof ServerPlayer sp)) return;
            PerkDefinition p = activePerk(sp);
            if (p == null) return;
            MobEffectInstance inst = event.getEffectInstance();
            boolean block = switch (p.id()) {
                case "chitin_shell"  -> inst.is(MobEffects.POISON);     // immune to poison
                case "eldritch_mind" -> inst.is(MobEffects.DARKNESS);   // immune to darkness
                default -> false;
            };
            // Only the listed effects are blocked; other effects pass through, and a perk can
            // never force an effect on.
            if (block) event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        } catch (Throwable ignored) {
        }
    }

    // ── Periodic + passive sync (once per second) ─────────────────────────────

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // Runs every 20 ticks, so periodic perks and modifier sync lag by up to one second. Dead
        // players are skipped so modifiers are not touched during death.
        if (sp.tickCount % 20 != 0 || sp.isDeadOrDying()) return;
        try {
            PerkDefinition p = activePerk(sp);
            // Sync runs even when there is no perk, so the modifiers of a lost or disabled perk
            // are removed.
            syncModifiers(sp, p);
            if (p == null) return;
            switch (p.id()) {
                case "photosynthesis" -> photosynthesis(sp);
                case "starlight"      -> starlight(sp);
                case "hollow_bones"   -> hollowBones(sp);
                case "water_adaptation" -> waterAdaptation(sp);
                default -> {}
            }
        } catch (Throwable ignored) {
        }
    }

    /** Add the active perk's modifiers as transient modifiers and remove all others; feral_surge's only apply below 40% health. */
    private static void syncModifiers(ServerPlayer sp, @Nullable PerkDefinition active) {
        String activeId = active == null ? "" : active.id();
        // Health is sampled once per second, so feral_surge turns on or off within a second of
        // crossing 40%.
        boolean feralActive = activeId.equals("feral_surge") && belowFortyPercent(sp);
        for (Mod m : MODIFIERS) {
            AttributeInstance inst = sp.getAttribute(m.attribute());
            // Attributes the player lacks are skipped instead of failing the whole sync.
            if (inst == null) continue;
            ResourceLocation id = modId(m);
            // feral_surge is owned but stays removed until health drops below the threshold.
            boolean ownedAndActive = m.perkId().equals(activeId) && !(m.perkId().equals("feral_surge") && !feralActive);
            if (ownedAndActive) {
                // The modifiers are transient, so they are not saved and get reapplied after login
                // on the next sync.
                inst.addOrUpdateTransientModifier(new AttributeModifier(id, m.amount(), m.op()));
            } else {
                inst.removeModifier(id);
            }
        }
    }

    private static boolean belowFortyPercent(Player p) {
        float max = p.getMaxHealth();
        // A zero maximum health would divide by zero, so it counts as not below.
        return max > 0 && (p.getHealth() / max) < 0.4f;
    }

    // photosynthesis — regen while standing on dirt or leaves in daylight under the open sky
    private static void photosynthesis(ServerPlayer sp) {
        // This is checked before reading blocks so night or rain returns early.
        if (!sp.level().isDay() || sp.level().isRainingAt(sp.blockPosition())) return;
        BlockPos below = sp.blockPosition().below();
        if (!sp.level().canSeeSky(sp.blockPosition())) return;
        BlockState state = sp.level().getBlockState(below);
        if (!state.is(BlockTags.DIRT) && !state.is(BlockTags.LEAVES)) return;
        // The 60-tick effect is refreshed every 20 ticks, so regeneration stays unbroken while the
        // conditions hold.
        sp.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 0, true, false)); // ~3s, pulsed 1/s
    }

    // starlight — regenerate magicule and aura at night under the open sky
    private static void starlight(ServerPlayer sp) {
        // Example: ten minutes under a night sky adds up to 600 of each pool.
        if (!sp.level().isNight() || !sp.level().canSeeSky(sp.blockPosition())) return;
        IExistence ex = TensuraStorages.getExistenceFrom(sp);
        double maxM = EnergyHelper.getMaxMagicule(sp);
        double maxA = EnergyHelper.getMaxAura(sp);
        ex.setMagicule(Math.min(maxM, ex.getMagicule() + 1.0)); // +1/s magicule
        ex.setAura(Math.min(maxA, ex.getAura() + 1.0));          // +1/s aura
    }

    // hollow_bones — slow falling while airborne and actively falling
    private static void hollowBones(ServerPlayer sp) {
        if (sp.onGround() || sp.isInWater() || sp.isShiftKeyDown()) return;
        // A downward speed past -0.15 blocks per tick means a real fall; jumps and hovering are
        // ignored.
        if (sp.getDeltaMovement().y >= -0.15) return; // only shave an active fall
        // 45 ticks outlasts the 20-tick pulse, so slow falling does not flicker mid-fall.
        sp.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 45, 0, true, false));
    }

    // water_adaptation — breathe indefinitely while in water
    private static void waterAdaptation(ServerPlayer sp) {
        if (!sp.isInWater()) return;
        // The 80-tick effect covers the one-second refresh with margin, and the last dose lingers
        // briefly after leaving water.
        sp.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 80, 0, true, false)); // ~4s, refreshed each second
    }
}

/*
 * Gates evolution requests on the server before RequestEvolutionPacket.handleEvolution runs.
 * Outside test mode, the engine's strict path rules are checked first, and a non-null reason
 * cancels the request. Next, the target's native EP requirement is read, turned into a final EP by
 * UnifiedRequirementModel, and compared with the player's base max EP. A request that passes both
 * checks proceeds to the native handler, after an EpSnapshot is captured for server players.
 */
package dev.jaldevik.crossevolution.mixin;

import dev.jaldevik.crossevolution.data.CrossEvolutionData;
import dev.jaldevik.crossevolution.engine.CrossEvolutionEngine;
import dev.jaldevik.crossevolution.engine.EpSnapshot;
import dev.jaldevik.crossevolution.requirement.UnifiedRequirementModel;
import dev.jaldevik.crossevolution.util.EpFormat;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.network.c2s.RequestEvolutionPacket;
import io.github.manasmods.tensura.race.TensuraRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RequestEvolutionPacket.class, remap = false)
public abstract class RequestEvolutionPacketMixin {
    @Inject(method = "handleEvolution", at = @At("HEAD"), cancellable = true, remap = false)
    private void crossEvolution$enforceEpRequirement(Player player, ManasRace target, ManasRaceInstance current, CallbackInfo ci) {
        // Null arguments cause an early return without cancelling, leaving the native handler to
        // deal with them.
        if (player == null || target == null || current == null) {
            return;
        }

        // Server-authoritative only.
        if (player.level().isClientSide()) {
            return;
        }

        ResourceLocation targetId = RaceAPI.getRaceRegistry().getId(target);
        if (targetId == null) {
            return;
        }

        // A request for the race the player already has skips every check and the snapshot.
        if (current.getRaceId().equals(targetId)) {
            return;
        }

        // Test mode skips only the strict path rules. The EP check below still applies.
        if (!CrossEvolutionData.testMode(current)) {
            String blockReason = CrossEvolutionEngine.strictBlockReason(current, player, targetId);
            if (blockReason != null) {
                // A "missing-path-context" reason cancels silently with no chat message. Every
                // other reason is turned into text by strictBlockMessage.
                if (!blockReason.equals("missing-path-context")) {
                    player.sendSystemMessage(Component.literal(strictBlockMessage(blockReason)));
                }
                ci.cancel();
                return;
            }
        }

        // Starts at 0, so a non-Tensura target, a null map or a thrown error leaves the native
        // requirement at zero, and calculateFinalCeEp works from that value.
        double nativeEp = 0.0D;
        try {
            if (target instanceof TensuraRace tensuraRace) {
                Map<EvolutionRequirement, Float> reqs = tensuraRace.getEvolutionRequirements(current, player);
                if (reqs != null) {
                    for (Map.Entry<EvolutionRequirement, Float> entry : reqs.entrySet()) {
                        // Keeps the largest EPRequirement value when several are present. For
                        // example, entries of 5000 and 20000 give 20000.
                        if (entry.getKey() instanceof EvolutionRequirement.EPRequirement epReq) {
                            nativeEp = Math.max(nativeEp, epReq.getRequirement());
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
            // fallback below
        }

        double requiredEp = UnifiedRequirementModel.calculateFinalCeEp(current, player, targetId, nativeEp);

        double currentEp = EnergyHelper.getBaseMaxEP(player);
        // A requiredEp of 0 or below never blocks. For example, a currentEp of 8000 against a
        // requiredEp of 12000 cancels the request and reports both values in compact form together
        // with the target's path.
        if (requiredEp > 0.0D && currentEp < requiredEp) {
            player.sendSystemMessage(Component.literal(String.format(Locale.ROOT,
                    "§cCross Evolution: insufficient EP (%s / %s). Evolution to %s cancelled.",
                    EpFormat.compact(currentEp), EpFormat.compact(requiredEp), targetId.getPath())));
            ci.cancel();
            return;
        }

        // Reached only after every check has passed, so the snapshot is taken just for requests
        // that go on to the native handler.
        if (player instanceof ServerPlayer serverPlayer) {
            EpSnapshot.capture(serverPlayer);
        }
    }

    @Unique
    private static String strictBlockMessage(String reason) {
        if (reason.startsWith("tier-jump=")) {
            return "§cEvolution blocked: target skips stages (delta " + reason.substring("tier-jump=".length()) + ").";
        }
        if (reason.startsWith("tier-regression=")) {
            return "§cEvolution blocked: target is too low-tier (delta " + reason.substring("tier-regression=".length()) + ").";
        }
        if (reason.startsWith("native-route-requires-history=")) {
            return "§cEvolution blocked: this native route requires " + reason.substring("native-route-requires-history=".length()) + " in your history.";
        }
        if (reason.equals("already-visited")) {
            return "§cEvolution blocked: you have already evolved into this race.";
        }
        if (reason.equals("sealed-abandoned-path")) {
            return "§cEvolution blocked: this path was sealed by an abandoned evolution.";
        }
        if (reason.equals("tier-regression-forbidden")) {
            return "§cEvolution blocked: tier regression is forbidden.";
        }
        if (reason.equals("wastelander-native-meridian-gate")) {
            return "§cEvolution blocked: repair your meridians first (Heaven Cleansing Elixir, Dream Realm Challenge, or Break and Rebuild Manual).";
        }
        return "§cEvolution blocked: " + reason + ".";
    }

}

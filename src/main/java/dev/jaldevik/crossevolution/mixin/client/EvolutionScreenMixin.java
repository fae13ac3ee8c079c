/*
 * Takes over the requirement panel of the Tensura evolution screen when the selected target is
 * excluded or reached by cross-evolution. It also wraps the screen's race queries so that a throw
 * yields an empty or zero result instead of breaking rendering. For Tensura targets the panel is
 * drawn at the head of renderEvolution, which is cancelled only when something was drawn; other
 * targets are drawn after renderBackground. Both paths go through crossEvolution$draw, which
 * collects native non-EP requirements, an EP line and item lines, and hands them to
 * crossEvolution$drawLines for wrapping into a three-line scroll window. The requirement map that
 * renderEvolution reads is also rebuilt around the final cross-evolution EP cost.
 */
package dev.jaldevik.crossevolution.mixin.client;

import dev.jaldevik.crossevolution.client.CrossEvolutionTheme;
import dev.jaldevik.crossevolution.config.CrossEvolutionConfig;
import dev.jaldevik.crossevolution.config.RequirementProfile;
import dev.jaldevik.crossevolution.data.CrossEvolutionData;
import dev.jaldevik.crossevolution.engine.CrossEvolutionEngine;
import dev.jaldevik.crossevolution.requirement.EffectiveRequirement;
import dev.jaldevik.crossevolution.requirement.RequirementEvaluator;
import dev.jaldevik.crossevolution.requirement.RequirementMath;
import dev.jaldevik.crossevolution.requirement.UnifiedRequirementModel;
import dev.jaldevik.crossevolution.util.EpFormat;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.client.screen.EvolutionScreen;
import io.github.manasmods.tensura.client.screen.templates.SimpleScreen;
import io.github.manasmods.tensura.race.TensuraRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.util.client.RenderHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Replaces the requirement panel of EvolutionScreen for cross-evolution targets and guards its race calls. */
@Mixin(value = EvolutionScreen.class, priority = 1200)
public abstract class EvolutionScreenMixin extends SimpleScreen {
    /**
     * Shadowed from EvolutionScreen; when it is null, crossEvolution$draw returns false and the
     * screen's own panel stays.
     */
    @Shadow(remap = false) protected ManasRaceInstance playerRace;
    @Shadow(remap = false) protected ManasRace selectedEvolution;
    /**
     * Scroll offset of the requirement text, shared with the screen; crossEvolution$drawLines
     * clamps it and writes it back each frame.
     */
    @Shadow(remap = false) protected int textStartIndex;
    /**
     * Present only so the class compiles against SimpleScreen's constructor; mixin classes are
     * merged into the target, not constructed.
     */
    protected EvolutionScreenMixin(Component title, int width, int height) { super(title, width, height); }

    /**
     * Runs before Tensura draws anything; require = 0 skips the injection instead of failing if
     * the method cannot be found.
     */
    @Inject(method = "renderEvolution", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void crossEvolution$renderRequirements(GuiGraphics graphics, TensuraRace race, int mouseX, int mouseY,
                                                    CallbackInfo ci) {
        boolean handled = false;
        // Any throwable from drawing is swallowed and leaves handled false, so the original
        // renderEvolution still draws its own panel.
        try { handled = this.crossEvolution$draw(graphics, race, mouseX, mouseY); }
        catch (Throwable ignored) { }
        if (handled) ci.cancel();
    }

    /** Non-Tensura targets never reach renderEvolution, so their panel is drawn here. */
    @Inject(method = "renderBackground", at = @At("TAIL"), remap = false, require = 0)
    private void crossEvolution$renderNonTensuraRequirements(GuiGraphics graphics, int mouseX, int mouseY,
                                                             float partialTick, CallbackInfo ci) {
        // Tensura targets are left to the renderEvolution head injection, so the panel is not
        // drawn twice.
        if (this.selectedEvolution != null && !(this.selectedEvolution instanceof TensuraRace)) {
            // The return value is ignored because an injection at TAIL has nothing left to cancel.
            try { this.crossEvolution$draw(graphics, this.selectedEvolution, mouseX, mouseY); }
            catch (Throwable ignored) { }
        }
    }

    // Draws the requirement panel for excluded or cross targets; returns true if it drew anything.
    @Unique
    private boolean crossEvolution$draw(GuiGraphics graphics, ManasRace target, int mouseX, int mouseY) {
        LocalPlayer player = Minecraft.getInstance().player;
        ResourceLocation targetId = target == null ? null : target.getRegistryName();
        // Returning false here means the caller keeps the original panel when the player, current
        // race or target id is missing.
        if (player == null || this.playerRace == null || targetId == null) return false;
        // An excluded target gets a single unavailable line and counts as handled, which hides
        // Tensura's native requirements.
        if (CrossEvolutionConfig.isRaceExcluded(targetId)) {
            crossEvolution$drawLines(graphics, List.of(Component.translatable("cross_evolution.map.unavailable")),
                    mouseX, mouseY);
            return true;
        }
        // Targets that are neither excluded nor cross targets fall through to Tensura's normal
        // panel.
        if (!CrossEvolutionEngine.isCrossTarget(this.playerRace, player, targetId)) {
            return false;
        }
        RequirementProfile profile = CrossEvolutionEngine.profileFor(this.playerRace, player, targetId);
        // The snapshot supplies the current EP and the per-item counts used below.
        RequirementEvaluator.Snapshot snapshot = RequirementEvaluator.evaluate(this.playerRace, player, profile);
        List<Component> lines = new ArrayList<>();
        
        // Supplies the native non-EP requirements still shown and the final cross-evolution EP
        // cost.
        var effective = UnifiedRequirementModel.calculate(this.playerRace, player, targetId);

        for (var nativeReq : effective.nativeNonEpRequirements()) {
            // Each requirement is wrapped alone, so one that throws is skipped without dropping
            // the others.
            try {
                // The requirement's fraction is scaled to a percentage, capped at 100 and
                // truncated; for example 0.456 gives 45.6, then 45. Test mode shows every
                // requirement at 100%.
                int progress = CrossEvolutionData.testMode(this.playerRace) ? 100 : (int) Math.min(100F, nativeReq.requirement().getProgress(this.playerRace, player) * 100F);
                lines.add(Component.literal("→ ").append(nativeReq.requirement().getRequirementComponent(this.playerRace, player)).append(Component.literal(" [" + progress + "%]").withColor(progress >= 100 ? 0x55FF55 : 0xFFFFFF)));
            } catch (Throwable ignored) {}
        }

        double finalCeEp = effective.finalCeEp();

        // Rounded to whole EP
        double currentEp = Math.round(snapshot.ep());

        // The escalation multiplier depends on the stored evolution count; here it is only shown
        // as a tax note, while the EP target itself is finalCeEp.
        double esc = CrossEvolutionConfig.escalationMultiplier(
                CrossEvolutionData.evolutionCount(this.playerRace));
        // The comparison uses the rounded EP, so 999.6 EP rounds to 1000 and turns a 1000 target
        // green.
        Component epLine = Component.literal("→ ").append(Component.translatable(
                "cross_evolution.gui.ep",
                EpFormat.compact(currentEp),
                EpFormat.compact(finalCeEp)
        )).append(Component.literal(currentEp >= finalCeEp ? " [100%]" : "")
                .withColor(currentEp >= finalCeEp ? 0x55FF55 : 0xFFFFFF));
        // The 1.001 threshold hides the note at a multiplier of 1; a multiplier of 1.25 is
        // appended in red as " (x1.25 tax)", with ROOT locale keeping the decimal point.
        if (esc > 1.001) epLine = Component.literal("")
                .append(epLine)
                .append(Component.literal(String.format(java.util.Locale.ROOT, " (x%.2f tax)", esc))
                        .withColor(0xFF5555));
        lines.add(epLine);
        
        // Player items
        snapshot.items().forEach(item -> lines.add(crossEvolution$status("cross_evolution.gui.item", item.have(), item.requirement().count(), item.requirement().itemId().toString())));
        crossEvolution$drawLines(graphics, lines, mouseX, mouseY);
        return true;
    }

    @Unique
    private void crossEvolution$drawLines(GuiGraphics graphics, List<Component> lines, int mouseX, int mouseY) {
        // Lines are joined with newlines into one component so font.split wraps them together at
        // the 107-pixel text width.
        MutableComponent body = Component.empty();
        for (int index = 0; index < lines.size(); index++) {
            body.append(lines.get(index));
            if (index + 1 < lines.size()) body.append("\n");
        }
        List<FormattedCharSequence> wrapped = this.font.split(body, 107);
        // Keeps the three-line window inside the wrapped text; 7 wrapped lines allow a start of 0
        // to 4, and 3 or fewer force 0.
        int start = Math.clamp(this.textStartIndex, 0, Math.max(0, wrapped.size() - 3));
        int end = Math.min(start + 3, wrapped.size());
        // The hover box matches the text area drawn below, x 97 to 204 and y 105 to 136 from the
        // GUI origin, and enables the highlight.
        boolean hovered = mouseX >= this.guiLeft + 97 && mouseX < this.guiLeft + 204
                && mouseY >= this.guiTop + 105 && mouseY < this.guiTop + 136;
        // Written back so the screen's scroll handling starts from the clamped value on the next
        // frame.
        this.textStartIndex = start;
        CrossEvolutionTheme.drawInset(graphics, this.guiLeft + 94, this.guiTop + 92, 114, 47);
        // A 2-pixel accent strip along the left edge of the inset box.
        graphics.fill(this.guiLeft + 94, this.guiTop + 92, this.guiLeft + 96, this.guiTop + 139, CrossEvolutionTheme.ACCENT);
        RenderHelper.drawCenteredText(graphics, this.font, Component.translatable("tensura.evolution_menu.requirements"),
                this.guiLeft + 95, this.guiTop + 94, 111, 0xFFC7E8F3, false);
        // Draws only wrapped lines start to end-1 inside a 107 by 31 area, one line per scroll
        // step.
        RenderHelper.drawScrollableTextInAreaSetHighlight(graphics, this.font, wrapped, this.guiLeft + 97,
                this.guiTop + 105, 107, 31, 1, start, end, hovered, 0xFFC7E8F3,
                0xB80C1621);
    }

    // Appends have/need to the translation arguments and marks the line when the requirement is met.
    @Unique
    private static Component crossEvolution$status(String key, long have, long need, Object... leading) {
        // Leading arguments are copied first and have and need are appended, so an item line
        // receives (itemId, 3, 5) for three of five; the line turns green only when have >= need.
        Object[] values = new Object[leading.length + 2];
        System.arraycopy(leading, 0, values, 0, leading.length);
        values[leading.length] = have;
        values[leading.length + 1] = need;
        return Component.literal("→ ").append(Component.translatable(key, values)).append(
                Component.literal(have >= need ? " [100%]" : "").withColor(have >= need ? 0x55FF55 : 0xFFFFFF));
    }

    /**
     * Replaces the requirement map renderEvolution reads: native EP entries found by scanNativeEp
     * are rebuilt through buildVanillaSumMap using the final cross-evolution EP, computed from the
     * largest native EP value.
     */
    @Redirect(method = "renderEvolution", at = @At(value = "INVOKE", target = "Lio/github/manasmods/tensura/race/TensuraRace;getEvolutionRequirements(Lio/github/manasmods/manascore/race/api/ManasRaceInstance;Lnet/minecraft/world/entity/LivingEntity;)Ljava/util/Map;"), remap = false, require = 0)
    private Map<EvolutionRequirement, Float> crossEvolution$safeRequirements(TensuraRace race,
            ManasRaceInstance instance, LivingEntity entity) {
        try {
            Map<EvolutionRequirement, Float> raw = race.getEvolutionRequirements(instance, entity);
            // Races without a registry id get the raw map, or an empty map if raw was null; any
            // throw also yields an empty map.
            ResourceLocation targetId = RaceAPI.getRaceRegistry().getId(race);
            if (targetId != null) {
                RequirementMath.NativeEpScan scan = RequirementMath.scanNativeEp(raw);
                double finalCeEp = UnifiedRequirementModel.calculateFinalCeEp(instance, entity, targetId, scan.maxValue());
                return RequirementMath.buildVanillaSumMap(raw, finalCeEp, scan);
            }
            return raw != null ? raw : Map.of();
        } catch (Throwable ignored) { return Map.of(); }
    }

    /** 0% bar for excluded targets. */
    @Redirect(method = "renderProgressBar", at = @At(value = "INVOKE", target = "Lio/github/manasmods/manascore/race/api/ManasRaceInstance;getEvolutionProgress(Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/manascore/race/api/ManasRace;)F"), remap = false, require = 0)
    private float crossEvolution$safeProgress(ManasRaceInstance instance, LivingEntity entity, ManasRace race) {
        // Excluded targets report zero progress before the race instance is consulted.
        if (race != null && CrossEvolutionConfig.isRaceExcluded(race.getRegistryName())) return 0F;
        try { return instance.getEvolutionProgress(entity, race); }
        catch (Throwable ignored) { return 0F; }
    }

    /**
     * Covers both methods: a throwing getNextEvolutions yields an empty list, so the screen shows
     * no targets instead of failing.
     */
    @Redirect(method = {"renderBackground", "renderProgressBar"}, at = @At(value = "INVOKE", target = "Lio/github/manasmods/manascore/race/api/ManasRaceInstance;getNextEvolutions(Lnet/minecraft/world/entity/LivingEntity;)Ljava/util/List;"), remap = false, require = 0)
    private java.util.List<ManasRace> crossEvolution$safeNext(ManasRaceInstance instance, LivingEntity entity) {
        try { return instance.getNextEvolutions(entity); }
        catch (Throwable ignored) { return List.of(); }
    }
}

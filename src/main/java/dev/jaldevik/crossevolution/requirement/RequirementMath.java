package dev.jaldevik.crossevolution.requirement;

import io.github.manasmods.tensura.race.template.EvolutionRequirement;

import java.util.HashMap;
import java.util.Map;

/**
 * Weight-balanced math for evolution requirements.
 */
public final class RequirementMath {
    /** Weight given to the injected EP requirement when non-EP weights are rescaled. */
    public static final float INJECTED_EP_WEIGHT = 50.0f;

    /**
     * Non-EP sums at or below this are treated as empty to avoid a huge scale factor.
     */
    private static final float EPSILON = 0.001f;

    private RequirementMath() {
    }

    /** Clamp a progress value to {@code [0, 1]}. */
    public static float clamp01(float value) {
        return Math.min(1.0f, Math.max(0.0f, value));
    }

    /**
     * Weighted sum: score = Σ(weight · clamp01(progress)), clamped to [0, 100].
     * Each {@code float[2]} is {@code {weight, progress}}. Negative or
     * non-finite weights are treated as 0; null or short pairs are skipped.
     */
    public static float weightedSum(Iterable<float[]> weightProgressPairs) {
        float total = 0.0f;
        if (weightProgressPairs != null) {
            for (float[] pair : weightProgressPairs) {
                if (pair == null || pair.length < 2) continue;
                float weight = pair[0];
                if (!Float.isFinite(weight) || weight < 0.0f) weight = 0.0f;
                total += weight * clamp01(pair[1]);
            }
        }
        // Total is capped at 100 even when the weights sum higher.
        return Math.max(0.0f, Math.min(100.0f, total));
    }

    /**
     * Detected native EP requirement in a requirement map: whether one exists,
     * the highest EP value and the weight of the first one found.
     */
    public record NativeEpScan(boolean present, double maxValue, Float weight) {
        static final NativeEpScan EMPTY = new NativeEpScan(false, 0.0, null);
    }

    /**
     * Scan the requirement map for the max native EP requirement value and
     * the weight of the first one; returns {@link NativeEpScan#EMPTY} if none is found.
     */
    public static NativeEpScan scanNativeEp(Map<EvolutionRequirement, Float> requirements) {
        if (requirements == null) return NativeEpScan.EMPTY;
        double max = 0.0;
        Float weight = null;
        for (Map.Entry<EvolutionRequirement, Float> entry : requirements.entrySet()) {
            if (!(entry.getKey() instanceof EvolutionRequirement.EPRequirement epRequirement)) continue;
            double value = epRequirement.getRequirement();
            // Non-finite EP values are ignored for the max but still mark the requirement present.
            if (Double.isFinite(value)) max = Math.max(max, value);
            // The weight comes from the first EP entry in map iteration order, which a HashMap
            // does not fix.
            if (weight == null) weight = sanitizeWeight(entry.getValue());
        }
        // Once an EP entry is seen, weight is non-null because sanitizeWeight never returns null.
        if (weight == null) return NativeEpScan.EMPTY;
        return new NativeEpScan(true, max, weight);
    }

    /**
     * Build a weight map with the original EP requirements replaced by a single
     * EP requirement of {@code finalCeEp}:
     * <ul>
     *   <li>non-EP entries are copied with sanitised weights (negative/non-finite → 0);</li>
     *   <li>if a native EP requirement was found, the new EP entry takes its weight;</li>
     *   <li>otherwise, if there are non-EP weights, they are scaled to sum to
     *       {@code 100 − INJECTED_EP_WEIGHT} and the EP entry gets {@link #INJECTED_EP_WEIGHT};</li>
     *   <li>otherwise the EP entry gets the full 100.</li>
     * </ul>
     */
    public static Map<EvolutionRequirement, Float> buildVanillaSumMap(Map<EvolutionRequirement, Float> original, double finalCeEp, NativeEpScan scan) {
        Map<EvolutionRequirement, Float> result = new HashMap<>();
        float nonEpSum = 0.0f;
        // Copy non-EP entries with sanitised weights.
        if (original != null) {
            for (Map.Entry<EvolutionRequirement, Float> entry : original.entrySet()) {
                if (entry.getKey() instanceof EvolutionRequirement.EPRequirement) continue;
                float weight = sanitizeWeight(entry.getValue());
                result.put(entry.getKey(), weight);
                nonEpSum += weight;
            }
        }
        float epWeight;
        if (scan != null && scan.present() && scan.weight() != null) {
            epWeight = scan.weight();
        } else if (!result.isEmpty() && nonEpSum > EPSILON) {
            epWeight = INJECTED_EP_WEIGHT;
            // For example, non-EP weights 20 and 30 (sum 50) scale by 50/50 = 1; weights 10 and 10
            // scale by 2.5, becoming 25 and 25.
            float scale = (100.0f - INJECTED_EP_WEIGHT) / nonEpSum;
            for (Map.Entry<EvolutionRequirement, Float> entry : result.entrySet()) {
                entry.setValue(entry.getValue() * scale);
            }
        } else {
            // With no usable non-EP weight, any zero-weight non-EP entries stay at 0.
            epWeight = 100.0f;
        }
        // All original EP entries are dropped in favour of this single one.
        result.put(new EvolutionRequirement.EPRequirement(finalCeEp), epWeight);
        return result;
    }

    private static float sanitizeWeight(Float weight) {
        if (weight == null || !Float.isFinite(weight)) return 0.0f;
        return Math.max(0.0f, weight);
    }
}

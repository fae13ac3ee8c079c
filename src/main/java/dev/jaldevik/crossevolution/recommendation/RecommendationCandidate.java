/*
 * One possible evolution target with its tier, path relation, support, family, primary root and
 * confidence.
 */
package dev.jaldevik.crossevolution.recommendation;

import dev.jaldevik.crossevolution.family.RaceFamily;
import dev.jaldevik.crossevolution.path.PathRelation;

public record RecommendationCandidate(String id, int targetTier, PathRelation relation, int supportScore, RaceFamily family, String primaryRoot, double confidence) {
}

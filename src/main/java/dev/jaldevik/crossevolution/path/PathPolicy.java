/*
 * Holds four thresholds for path evaluation; the compact constructor clamps each negative argument
 * to 0, and defaults() returns 6, 2, 4 and 6 in component order.
 */
package dev.jaldevik.crossevolution.path;

public record PathPolicy(
        int awakenedCommitmentThreshold,
        int awakenedRequiredSupport,
        int transcendentRequiredSupport,
        int greaterRequiredSupport
) {
    public PathPolicy {
        awakenedCommitmentThreshold = Math.max(0, awakenedCommitmentThreshold);
        awakenedRequiredSupport = Math.max(0, awakenedRequiredSupport);
        transcendentRequiredSupport = Math.max(0, transcendentRequiredSupport);
        greaterRequiredSupport = Math.max(0, greaterRequiredSupport);
    }

    public static PathPolicy defaults() {
        return new PathPolicy(6, 2, 4, 6);
    }
}

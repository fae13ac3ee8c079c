/*
 * Categories that EdgeClassifier assigns to a parent-to-child edge.
 */
package dev.jaldevik.crossevolution.stage;

public enum EdgeType {

    VERTICAL,
    LATERAL,
    STRUCTURAL,
    UNKNOWN
}

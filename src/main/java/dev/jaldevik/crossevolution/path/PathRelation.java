/*
 * Path relation categories, listed from highest to lowest recommendation score.
 */
package dev.jaldevik.crossevolution.path;

public enum PathRelation {
    NATIVE,
    ALIGNED,
    RELATED,
    DISTANT,
    EXTREME,
    LOCKED
}

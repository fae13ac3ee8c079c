/*
 * Directed edge record; the constructor turns null ids into empty strings and null provenance into
 * "unknown".
 */
package dev.jaldevik.crossevolution.stage;

public record EdgeDescriptor(String sourceId, String targetId, String provenance) {

    public EdgeDescriptor {
        if (sourceId == null) {
            sourceId = "";
        }
        if (targetId == null) {
            targetId = "";
        }
        if (provenance == null) {
            provenance = "unknown";
        }
    }
}

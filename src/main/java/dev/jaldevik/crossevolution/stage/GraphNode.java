/*
 * Immutable race node holding parent and child id sets, scan errors, power evidence and edge
 * descriptors. The shorter constructors default power to unknown evidence and edges to an empty
 * list.
 */
package dev.jaldevik.crossevolution.stage;

import java.util.List;
import java.util.Set;

public record GraphNode(
    String id,
    String displayName,
    Set<String> parents,
    Set<String> children,
    Set<String> scanErrors,
    RacePowerEvidence power,
    List<EdgeDescriptor> edges) {

    public GraphNode {
        // Set.copyOf throws on a null set or element, so all three sets must be non-null; the
        // copies keep later caller changes out.
        parents = Set.copyOf(parents);
        children = Set.copyOf(children);
        scanErrors = Set.copyOf(scanErrors);
        power = power == null ? RacePowerEvidence.unknown() : power;
        edges = edges == null ? List.of() : List.copyOf(edges);
    }

    public GraphNode(String id, String displayName, Set<String> parents, Set<String> children, Set<String> scanErrors) {
        this(id, displayName, parents, children, scanErrors, RacePowerEvidence.unknown(), List.of());
    }

    public GraphNode(String id, String displayName, Set<String> parents, Set<String> children, Set<String> scanErrors, RacePowerEvidence power) {
        this(id, displayName, parents, children, scanErrors, power, List.of());
    }
}

/*
 * Computes tier adjustments that fit a long lineage into a span of at most six tiers. Nodes are
 * grouped by the root reached when walking first parents, and only groups of more than seven nodes
 * are examined. If a group's resolved tiers span more than six, each tier is rescaled toward the
 * group minimum and the nonzero differences are returned by node id. Every node id must have an
 * entry in the resolved map.
 */
package dev.jaldevik.crossevolution.stage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LineageSolver {
    
    private LineageSolver() {}
    
    public static Map<String, Integer> solve(Collection<GraphNode> nodes, Map<String, ResolvedStage> resolved) {
        Map<String, Integer> adjustments = new HashMap<>();
        
        Map<String, List<GraphNode>> byLineage = new HashMap<>();
        for (GraphNode node : nodes) {
            // findLineageRoot rebuilds its id map on each call, so grouping costs nodes squared.
            String root = findLineageRoot(node, nodes);
            byLineage.computeIfAbsent(root, k -> new ArrayList<>()).add(node);
        }
        
        for (Map.Entry<String, List<GraphNode>> entry : byLineage.entrySet()) {
            List<GraphNode> lineage = entry.getValue();
            // Lineages of seven or fewer nodes are never adjusted.
            if (lineage.size() <= 7) {
                continue;
            }
            
            // A node missing from resolved throws a NullPointerException here.
            lineage.sort(Comparator.comparingInt(n -> resolved.get(n.id()).depth()));
            
            int minTier = Integer.MAX_VALUE;
            int maxTier = Integer.MIN_VALUE;
            for (GraphNode node : lineage) {
                int tier = resolved.get(node.id()).stage().tier();
                minTier = Math.min(minTier, tier);
                maxTier = Math.max(maxTier, tier);
            }
            
            // The span is measured from the smallest to the largest tier in the lineage,
            // regardless of depth.
            int range = maxTier - minTier;
            if (range > 6) {
                double scale = 6.0 / range;
                for (GraphNode node : lineage) {
                    int currentTier = resolved.get(node.id()).stage().tier();
                    // The minimum tier stays fixed and the maximum maps to minTier plus six;
                    // Math.round rounds halves upward.
                    int compressedTier = minTier + (int) Math.round((currentTier - minTier) * scale);
                    int adjustment = compressedTier - currentTier;
                    // Only nonzero shifts are stored, so a missing id means no change.
                    if (adjustment != 0) {
                        adjustments.put(node.id(), adjustment);
                    }
                }
            }
        }
        
        return adjustments;
    }
    
    /**
     * Follows the first parent that set iteration yields, so with several parents the root can be
     * any of them. A parent cycle ends the walk at the first node reached twice.
     */
    private static String findLineageRoot(GraphNode node, Collection<GraphNode> allNodes) {
        Map<String, GraphNode> byId = new HashMap<>();
        for (GraphNode n : allNodes) {
            byId.put(n.id(), n);
        }
        
        GraphNode current = node;
        Set<String> visited = new HashSet<>();
        // The walk stops at a node with no parents, at a parent id that has no node, or on a cycle.
        while (!current.parents().isEmpty() && visited.add(current.id())) {
            String parentId = current.parents().iterator().next();
            GraphNode parent = byId.get(parentId);
            if (parent == null) {
                break;
            }
            current = parent;
        }
        return current.id();
    }
}

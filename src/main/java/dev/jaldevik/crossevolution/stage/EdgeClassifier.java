/*
 * Sorts parent-to-child links of a race graph into vertical, lateral, structural or unknown edges
 * by comparing the two nodes' power evidence. classifyAll walks each node's child ids, finds the
 * child node by id in the same collection and stores the result of classify under the key
 * "parentId->childId". A child id with no matching node is skipped and gets no entry.
 */
package dev.jaldevik.crossevolution.stage;

import dev.jaldevik.crossevolution.config.CrossEvolutionConfig;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class EdgeClassifier {
    
    private EdgeClassifier() {}
    
    /**
     * The structural check comes before the null check, so a structural-only id yields STRUCTURAL
     * even when power evidence is missing.
     */
    public static EdgeType classify(String parentId, String childId, RacePowerEvidence parentPower, RacePowerEvidence childPower) {
        if (CrossEvolutionConfig.isStructuralOnly(parentId) || CrossEvolutionConfig.isStructuralOnly(childId)) {
            return EdgeType.STRUCTURAL;
        }
        
        if (parentPower == null || childPower == null) {
            return EdgeType.UNKNOWN;
        }
        
        double parentEp = parentPower.baseEp();
        double childEp = childPower.baseEp();
        double epDelta = childEp - parentEp;
        
        double parentMagicules = parentPower.magicules();
        double childMagicules = childPower.magicules();
        double magiculesDelta = childMagicules - parentMagicules;
        
        // Absent grant profiles count as zero automatic grants.
        int parentGrants = parentPower.grants() != null ? parentPower.grants().automaticGrants().size() : 0;
        int childGrants = childPower.grants() != null ? childPower.grants().automaticGrants().size() : 0;
        int grantDelta = childGrants - parentGrants;
        
        double parentReq = parentPower.originalRequirementEp();
        double childReq = childPower.originalRequirementEp();
        double reqDelta = childReq - parentReq;
        
        double parentHealth = parentPower.health();
        double childHealth = childPower.health();
        // A negative health on either side counts as unavailable and gives a delta of zero, so
        // health then neither signals growth nor blocks a lateral result; spiritual health below
        // works the same way.
        double healthDelta = (parentHealth >= 0 && childHealth >= 0) ? childHealth - parentHealth : 0.0;
        
        double parentSpiritual = parentPower.spiritualHealth();
        double childSpiritual = childPower.spiritualHealth();
        double spiritualDelta = (parentSpiritual >= 0 && childSpiritual >= 0) ? childSpiritual - parentSpiritual : 0.0;
        
        // One delta past its threshold is enough, e.g. EP 2000 to 3500 gives epDelta 1500, above
        // 1000.
        boolean bodyGrowth = (epDelta > 1000.0) || (magiculesDelta > 500.0) || (healthDelta > 30.0) || (spiritualDelta > 150.0);
        
        // Growth only counts as vertical when the child loses no automatic grants and no
        // requirement EP.
        if (bodyGrowth && grantDelta >= 0 && reqDelta >= 0.0) {
            return EdgeType.VERTICAL;
        }
        
        // Growth that fails the vertical test can still land here: epDelta 1500 with one grant
        // fewer is inside every band and grantDelta is nonzero, so it is LATERAL.
        if (Math.abs(epDelta) < 5000.0 && Math.abs(magiculesDelta) < 5000.0 && Math.abs(healthDelta) < 30.0 && Math.abs(spiritualDelta) < 150.0) {
            if (grantDelta != 0 || Math.abs(reqDelta) > 1000.0) {
                return EdgeType.LATERAL;
            }
        }
        
        return EdgeType.UNKNOWN;
    }
    
    public static Map<String, EdgeType> classifyAll(Collection<GraphNode> nodes) {
        Map<String, EdgeType> result = new HashMap<>();
        
        for (GraphNode parent : nodes) {
            RacePowerEvidence parentPower = parent.power();
            
            for (String childId : parent.children()) {
                // findNode scans the whole collection for each child, so the cost grows with edges
                // times nodes.
                GraphNode child = findNode(nodes, childId);
                if (child == null) {
                    continue;
                }
                
                RacePowerEvidence childPower = child.power();
                EdgeType type = classify(parent.id(), child.id(), parentPower, childPower);
                result.put(parent.id() + "->" + child.id(), type);
            }
        }
        
        return result;
    }
    
    private static GraphNode findNode(Collection<GraphNode> nodes, String id) {
        for (GraphNode node : nodes) {
            if (node.id().equals(id)) {
                return node;
            }
        }
        return null;
    }
}

/*
 * Assigns each graph node an ancestral root, a branch anchor, a distance from that root and a
 * graded confidence. resolve rebuilds the input with edges recorded on both ends, collapses
 * strongly connected components with Tarjan's algorithm, and orders the resulting acyclic graph
 * with Kahn's algorithm. Root-distance maps are then filled parents first along that order, so
 * each component reads finished ancestor maps. Root and branch choices share one ranking: same
 * namespace, shared name tokens, longer distance, then the alphabetically smallest id.
 */
package dev.jaldevik.crossevolution.lineage;

import dev.jaldevik.crossevolution.stage.GraphNode;

import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Deterministic lineage resolver for arbitrarily tangled graphs.
 * <p>The resolver applies Tarjan SCC condensation first, then computes the full
 * set of reachable ancestral roots for every condensed DAG layer. Working on
 * condensed layers avoids exponential path explosion while merge conflicts are
 * decided by a stable evidence ranking: same namespace, morphological token
 * overlap, reconstructed path length, then canonical ID.</p>
 */
public final class LineageResolver {

    /**
     * Results are keyed by id in sorted order and returned read-only; an input with no nodes
     * yields an empty map.
     */
    public Map<String, ResolvedLineage> resolve(Collection<GraphNode> input) {
        Map<String, GraphNode> nodes = normalize(input);
        if (nodes.isEmpty()) return Map.of();
        CondensedGraph graph = CondensedGraph.build(nodes);
        List<Map<String, Integer>> rootDistances = rootDistances(graph);
        Map<String, ResolvedLineage> result = new LinkedHashMap<>();
        nodes.keySet().stream().sorted().forEach(id -> {
            GraphNode node = nodes.get(id);
            int scc = graph.nodeToScc.get(id);
            // Roots come from the node's whole component, so every member of a cycle shares the
            // same roots and distances.
            Map<String, Integer> distances = rootDistances.get(scc);
            Set<String> roots = new LinkedHashSet<>(distances.keySet());
            // Tested on the rebuilt edges. An isolated node is its own single root at distance 0,
            // so it also collects the single-root and same-namespace evidence below.
            boolean isolated = node.parents().isEmpty() && node.children().isEmpty();
            boolean multiRoot = roots.size() > 1;
            String primary = chooseRoot(node, roots, distances);
            int distance = distances.getOrDefault(primary, 0);
            String branch = chooseBranch(node, scc, primary, graph, rootDistances);
            List<String> evidence = new ArrayList<>();
            if (isolated) evidence.add("isolated-self-lineage");
            if (roots.size() == 1) evidence.add("single-ancestor-root");
            if (multiRoot) evidence.add("multi-root-merge");
            if (namespace(primary).equals(namespace(id))) evidence.add("same-namespace-root");
            if (nameAffinity(primary, node.displayName()) > 0) evidence.add("name-affinity");
            if (!branch.equals(primary)) evidence.add("branch-after-split");
            if (graph.members.get(scc).size() > 1) evidence.add("cycle-condensed");
            // Base scores are 0.45 when isolated and 0.94 for one root. With several roots it is
            // 0.86 if exactly one root shares the node's namespace, else 0.78 if one root alone
            // has the best positive token overlap, else 0.64.
            double confidence;
            if (isolated) confidence = 0.45;
            else if (!multiRoot) confidence = 0.94;
            else {
                long sameNamespace = roots.stream().filter(root -> namespace(root).equals(namespace(id))).count();
                int bestAffinity = roots.stream().mapToInt(root -> nameAffinity(root, node.displayName())).max().orElse(0);
                long bestAffinityCount = roots.stream().filter(root -> nameAffinity(root, node.displayName()) == bestAffinity).count();
                confidence = sameNamespace == 1 ? 0.86 :
                        bestAffinity > 0 && bestAffinityCount == 1 ? 0.78 : 0.64;
            }
            // Cycle members lose 0.12: a single-root cycle lands at 0.82 (HIGH), while a
            // multi-root cycle with no namespace or affinity winner falls to 0.52 (LOW).
            if (graph.members.get(scc).size() > 1) confidence -= 0.12;
            confidence = Math.max(0.25, Math.min(0.99, confidence));
            result.put(id, new ResolvedLineage(primary, branch, roots,
                    confidence >= 0.8 ? "HIGH" : confidence >= 0.6 ? "MEDIUM" : "LOW",
                    confidence, isolated, multiRoot, distance, evidence));
        });
        return Collections.unmodifiableMap(result);
    }

    /**
     * Visits components in topological order so every parent map is complete before it is merged.
     * A component with no incoming edges starts its map with its smallest member id at 0; every
     * other component inherits all its ancestors' roots.
     */
    private static List<Map<String, Integer>> rootDistances(CondensedGraph graph) {
        List<Map<String, Integer>> distances = new ArrayList<>(graph.members.size());
        for (int i = 0; i < graph.members.size(); i++) distances.add(new LinkedHashMap<>());
        for (int scc : graph.topological) {
            Map<String, Integer> current = distances.get(scc);
            if (graph.previous.get(scc).isEmpty()) current.put(graph.representative(scc), 0);
            for (int parent : graph.previous.get(scc)) rootDistancesMerge(current, distances.get(parent));
        }
        return distances;
    }

    private static void rootDistancesMerge(Map<String, Integer> target, Map<String, Integer> parent) {
        // Keeps the longest path: for A→B→C plus A→C, C receives A at 2 via B and at 1 directly,
        // and max keeps 2.
        parent.forEach((root, distance) -> target.merge(root, distance + 1, Math::max));
    }

    /**
     * max picks the highest-ranked root; under the final reverseOrder comparator the
     * alphabetically smallest id wins any remaining tie. An empty root set falls back to the node
     * itself.
     */
    private static String chooseRoot(GraphNode node, Set<String> roots, Map<String, Integer> distances) {
        if (roots.isEmpty()) return node.id();
        return roots.stream().max(Comparator
                .comparingInt((String root) -> namespace(root).equals(namespace(node.id())) ? 1 : 0)
                .thenComparingInt(root -> nameAffinity(root, node.displayName()))
                .thenComparingInt(root -> distances.getOrDefault(root, 0))
                .thenComparing(Comparator.<String>reverseOrder())).orElse(node.id());
    }

    /**
     * Rebuilds one path from the root's component to the node's and returns the representative
     * just after the first fork on it. With no fork, or when the node shares the root's component,
     * the root is the anchor. Example: A→B, A→C, C→D gives D the path A,C,D; A has two children,
     * so the anchor is C.
     */
    private static String chooseBranch(GraphNode node, int nodeScc, String root, CondensedGraph graph,
                                       List<Map<String, Integer>> rootDistances) {
        int rootScc = graph.nodeToScc.getOrDefault(root, nodeScc);
        if (rootScc == nodeScc) return root;
        List<Integer> reversePath = new ArrayList<>();
        int current = nodeScc;
        reversePath.add(current);
        Set<Integer> seen = new HashSet<>();
        // Each step moves to a predecessor that still reaches the root, ranked as in chooseRoot.
        // seen ends the walk if a component repeats, and orElse jumps to the root component when
        // no predecessor qualifies.
        while (current != rootScc && seen.add(current)) {
            current = graph.previous.get(current).stream()
                    .filter(candidate -> rootDistances.get(candidate).containsKey(root))
                    .max(Comparator
                    .comparingInt((Integer candidate) -> namespace(graph.representative(candidate)).equals(namespace(node.id())) ? 1 : 0)
                    .thenComparingInt(candidate -> nameAffinity(graph.representative(candidate), node.displayName()))
                    .thenComparingInt(candidate -> rootDistances.get(candidate).getOrDefault(root, 0))
                    .thenComparing(candidate -> graph.representative(candidate), Comparator.reverseOrder()))
                    .orElse(rootScc);
            reversePath.add(current);
        }
        // Reversed so the scan runs from the root toward the node; the fork test counts all
        // condensed children, not only those on the path.
        Collections.reverse(reversePath);
        for (int i = 1; i < reversePath.size(); i++) {
            int parent = reversePath.get(i - 1);
            if (graph.next.get(parent).size() > 1) return graph.representative(reversePath.get(i));
        }
        return root;
    }

    /**
     * Counts tokens shared by an id and a display name; e.g. root mod:fire_slime and name Fire
     * Slime King share fire and slime, giving 2.
     */
    private static int nameAffinity(String root, String displayName) {
        Set<String> rootTokens = tokens(root);
        Set<String> nameTokens = tokens(displayName);
        rootTokens.retainAll(nameTokens);
        return rootTokens.size();
    }

    /**
     * Decomposes accents and strips combining marks, lowercases, and turns each run of
     * non-alphanumerics, the namespace colon included, into a space. Tokens under three
     * characters, such as an empty leading piece from split, and the two listed words are dropped.
     */
    private static Set<String> tokens(String value) {
        String normalized = Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", " ");
        Set<String> result = new LinkedHashSet<>();
        for (String token : normalized.split(" +")) {
            if (token.length() >= 3 && !token.equals("tensura") && !token.equals("mysticism")) result.add(token);
        }
        return result;
    }

    /**
     * Ids without a colon all get the same namespace and so match one another.
     */
    private static String namespace(String id) {
        int separator = id.indexOf(':');
        return separator < 0 ? "" : id.substring(0, separator);
    }

    /**
     * Records each edge on both ends, whether declared as a child or a parent, so Tarjan, which
     * follows children only, and the isolation test see it. Edges to unknown ids and
     * self-references are dropped, so later nodeToScc lookups never miss. For duplicate ids the
     * first display name wins and edges from all copies merge.
     */
    private static Map<String, GraphNode> normalize(Collection<GraphNode> input) {
        Map<String, MutableNode> mutable = new LinkedHashMap<>();
        for (GraphNode node : input) mutable.computeIfAbsent(node.id(), id -> new MutableNode(id, node.displayName()));
        for (GraphNode node : input) {
            MutableNode current = mutable.get(node.id());
            for (String child : node.children())
                if (mutable.containsKey(child) && !child.equals(node.id())) {
                    current.children.add(child);
                    mutable.get(child).parents.add(node.id());
                }
            for (String parent : node.parents())
                if (mutable.containsKey(parent) && !parent.equals(node.id())) {
                    current.parents.add(parent);
                    mutable.get(parent).children.add(node.id());
                }
        }
        Map<String, GraphNode> result = new LinkedHashMap<>();
        mutable.values().forEach(node -> result.put(node.id, new GraphNode(node.id, node.name, node.parents, node.children, Set.of())));
        return result;
    }

    private static final class MutableNode {
        final String id, name;
        final Set<String> parents = new LinkedHashSet<>(), children = new LinkedHashSet<>();
        MutableNode(String id, String name) { this.id = id; this.name = name; }
    }

    /**
     * nodeToScc and members come from Tarjan; next and previous hold deduplicated edges between
     * distinct components; topological lists every component after all its parents.
     */
    private static final class CondensedGraph {
        final Map<String, Integer> nodeToScc;
        final List<Set<String>> members;
        final List<Set<Integer>> next, previous;
        final List<Integer> topological;
        private CondensedGraph(Map<String, Integer> nodeToScc, List<Set<String>> members,
                               List<Set<Integer>> next, List<Set<Integer>> previous, List<Integer> topological) {
            this.nodeToScc = nodeToScc; this.members = members; this.next = next; this.previous = previous; this.topological = topological;
        }
        /**
         * Smallest member id, recomputed on each call; it names a component wherever it acts as a
         * root or branch anchor.
         */
        String representative(int scc) { return members.get(scc).stream().min(String::compareTo).orElseThrow(); }
        static CondensedGraph build(Map<String, GraphNode> nodes) {
            Tarjan tarjan = new Tarjan(nodes); tarjan.run();
            int count = tarjan.members.size();
            List<Set<Integer>> next = sets(count), previous = sets(count);
            for (GraphNode node : nodes.values()) {
                int from = tarjan.nodeToScc.get(node.id());
                for (String child : node.children()) {
                    int to = tarjan.nodeToScc.get(child);
                    // Edges inside a component are skipped, and previous changes only when next
                    // gains a new edge, so the two stay mirror images.
                    if (from != to && next.get(from).add(to)) previous.get(to).add(from);
                }
            }
            return new CondensedGraph(tarjan.nodeToScc, tarjan.members, next, previous, topological(next, previous));
        }
        private static List<Set<Integer>> sets(int size) {
            List<Set<Integer>> result = new ArrayList<>(size);
            for (int i = 0; i < size; i++) result.add(new LinkedHashSet<>());
            return result;
        }
        /**
         * Kahn's algorithm with a FIFO queue seeded in component-index order; because the
         * condensation has no cycles, every component is emitted.
         */
        private static List<Integer> topological(List<Set<Integer>> next, List<Set<Integer>> previous) {
            int[] indegree = previous.stream().mapToInt(Set::size).toArray();
            Deque<Integer> queue = new ArrayDeque<>();
            for (int i = 0; i < indegree.length; i++) if (indegree[i] == 0) queue.add(i);
            List<Integer> result = new ArrayList<>();
            while (!queue.isEmpty()) {
                int current = queue.remove();
                result.add(current);
                for (int child : next.get(current)) if (--indegree[child] == 0) queue.add(child);
            }
            return result;
        }
    }

    /**
     * Start nodes and children are visited in sorted order, so indices and component numbers
     * depend only on the graph, not on input order.
     */
    private static final class Tarjan {
        final Map<String, GraphNode> nodes;
        final Map<String, Integer> indexByNode = new HashMap<>(), lowLink = new HashMap<>(), nodeToScc = new HashMap<>();
        final Deque<String> stack = new ArrayDeque<>();
        final Set<String> onStack = new HashSet<>();
        final List<Set<String>> members = new ArrayList<>();
        int index;
        Tarjan(Map<String, GraphNode> nodes) { this.nodes = nodes; }
        void run() { nodes.keySet().stream().sorted().forEach(id -> { if (!indexByNode.containsKey(id)) visit(id); }); }
        void visit(String id) {
            indexByNode.put(id, index); lowLink.put(id, index++); stack.push(id); onStack.add(id);
            List<String> children = new ArrayList<>(nodes.get(id).children()); children.sort(String::compareTo);
            for (String child : children) if (!indexByNode.containsKey(child)) {
                visit(child);
                lowLink.put(id, Math.min(lowLink.get(id), lowLink.get(child)));
            } else if (onStack.contains(child)) lowLink.put(id, Math.min(lowLink.get(id), indexByNode.get(child)));
            // A node whose lowLink equals its index heads a component: the stack is popped down to
            // it, and each popped id gets the current size of members as its component number.
            if (lowLink.get(id).equals(indexByNode.get(id))) {
                Set<String> component = new LinkedHashSet<>();
                String member;
                do { member = stack.pop(); onStack.remove(member); component.add(member); nodeToScc.put(member, members.size()); } while (!member.equals(id));
                members.add(Collections.unmodifiableSet(component));
            }
        }
    }
}

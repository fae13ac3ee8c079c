/*
 * Computes a deterministic polar layout for catalog entries. Entries are grouped by primary family
 * name. Families are ordered so that families joined by cross-family parent links sit next to each
 * other, and each family gets an angular wedge sized from its member count. Inside a family, one
 * same-family parent per entry forms a forest whose leaves split the wedge; each tier maps to a
 * band of rings, split into sub-rings when a wedge is too narrow. Nodes sharing a ring and wedge
 * are then spread to a minimum angular gap, edges get a routing radius, and a final pass lists
 * out-of-sector or overlapping nodes.
 */
package dev.jaldevik.crossevolution.client;

import dev.jaldevik.crossevolution.scan.RaceCatalogEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Deterministically places the race graph as a sunburst of family sectors.
 */
public final class ConstellationLayout {
    /**
     * Tier t sits at 90 + (t - 1) * 90, so tier 1 is at 90 and tier 3 at 270; RING_GAP is also the
     * radial band split among a tier's sub-rings.
     */
    public static final double BASE_RADIUS = 90;
    public static final double RING_GAP = 90;

    /**
     * Added to the farthest node radius to give Result.maxRadius, and to BASE_RADIUS for an empty
     * result (132).
     */
    private static final double FIT_MARGIN = 42;
    /**
     * Orb radius grows linearly with tier: 1.15 + 0.22 * t, so tier 1 gives 1.37 and tier 7 gives
     * 2.69.
     */
    private static final double ORB_BASE = 1.15;
    private static final double ORB_STEP = 0.22;
    /**
     * Extra clearance beyond the orb radii, used by the margin and gap angles and by the
     * validation pruning test.
     */
    private static final double ORB_PADDING = 0.85;
    /**
     * Radians left empty between adjacent family sectors, split half before and half after each
     * sector.
     */
    private static final double FAMILY_GUTTER = 0.014;
    private static final double MIN_SECTOR_WIDTH = 0.105;
    /**
     * At most 7 extra rings, so a tier holds at most 8 sub-rings.
     */
    private static final int MAX_EXTRA_RINGS = 7;
    private static final double EPSILON = 1.0e-7;

    /**
     * from is the parent and to is the child; routeRadius is the child's radius for same-family
     * edges, otherwise the radius of the least crowded ring between the two nodes.
     */
    public record Edge(String from, String to, String fromFamily, String toFamily,
            boolean crossFamily, double routeRadius) {
    }

    /**
     * Angles are in radians. center, start and end are normalized into [0, TAU), so end can be
     * smaller than start when a sector crosses zero; width is the true span.
     */
    public record Sector(double center, double width, double start, double end) {
    }

    /**
     * ringIndex indexes Result.ringRadii, subRing is the position inside the tier's band, and
     * localRoot is the top of the entry's same-family parent chain.
     */
    public record NodePos(String id, double x, double y, int tier, String family, double angle,
            double radius, int ringIndex, int subRing, String localRoot) {
    }

    /**
     * violations holds strings of the form "foreign-sector:id" or "overlap:a:b"; familySpines
     * repeats each sector's center angle.
     */
    public record Result(
            Map<String, NodePos> nodes,
            List<Edge> edges,
            List<Double> ringRadii,
            double maxRadius,
            Map<String, Sector> familySectors,
            Map<String, Double> familySpines,
            List<String> violations) {
    }

    public enum Scope {
        CONNECTED,
        ALL
    }

    private ConstellationLayout() {
    }

    /**
     * Keeps start and end unnormalized and increasing across the whole sweep, so placement math
     * can compare angles without wrap-around; publicSector is the normalized form exposed in
     * Result.
     */
    private record RawSector(double start, double end, Sector publicSector) {
    }

    /**
     * Nodes sharing family, tier and sub-ring lie on one circle inside one sector and are spread
     * apart as one group.
     */
    private record BucketKey(String family, int tier, int subRing) {
    }

    /**
     * Every field except angle is fixed at construction; angle starts at idealAngle and is then
     * moved by relaxBucket.
     */
    private static final class Placement {
        final String id;
        final String family;
        final int tier;
        final int subRing;
        final int ringIndex;
        final String localRoot;
        final double idealAngle;
        final double radius;
        double angle;

        Placement(String id, String family, int tier, int subRing, int ringIndex,
                String localRoot, double idealAngle, double radius) {
            this.id = id;
            this.family = family;
            this.tier = tier;
            this.subRing = subRing;
            this.ringIndex = ringIndex;
            this.localRoot = localRoot;
            this.idealAngle = idealAngle;
            this.radius = radius;
            this.angle = idealAngle;
        }
    }

    public static double ringRadius(int tier) {
        return BASE_RADIUS + (clampTier(tier) - 1) * RING_GAP;
    }

    static double orbRadius(int tier) {
        return ORB_BASE + clampTier(tier) * ORB_STEP;
    }

    /**
     * Steps run in a fixed order: sectors first, then the parent forest and ideal angles that
     * depend on sectors, then ring count, placement, relaxation, and finally edges and validation
     * built from the placed nodes.
     */
    public static Result layout(Map<String, RaceCatalogEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            return emptyResult();
        }
        // The TreeMap drops null keys and values and gives every later loop a sorted id order, so
        // the result does not depend on the caller's map order.
        Map<String, RaceCatalogEntry> byId = new TreeMap<>();
        entries.forEach((id, entry) -> {
            if (id != null && entry != null) {
                byId.put(id, entry);
            }
        });
        if (byId.isEmpty()) {
            return emptyResult();
        }

        Map<String, List<String>> byFamily = groupByFamily(byId);
        List<String> familyOrder = orderFamilies(byFamily, byId);
        Map<String, RawSector> rawSectors = allocateSectors(familyOrder, byFamily);

        // Each entry keeps at most one same-family parent. breakCycles must run before
        // buildChildren and resolveLocalRoots, because root resolution follows parent links until
        // none is left and would not end on a cycle.
        Map<String, String> chosenParent = chooseSameFamilyParents(byId);
        breakCycles(chosenParent);
        Map<String, List<String>> children = buildChildren(byId.keySet(), chosenParent);
        Map<String, String> localRoots = resolveLocalRoots(byId.keySet(), chosenParent);

        Map<String, Double> idealAngles = new HashMap<>();
        for (String family : familyOrder) {
            assignFamilyAngles(byFamily.get(family), rawSectors.get(family), chosenParent, children, idealAngles);
        }

        int extraRings = chooseExtraRingCount(byFamily, byId, rawSectors);
        int ringsPerTier = extraRings + 1;
        // Example: with 2 extra rings, a tier has 3 rings 30 apart, so tier 2 uses radii 180, 210
        // and 240.
        double subGap = RING_GAP / ringsPerTier;
        Map<String, Placement> placements = new LinkedHashMap<>();
        Map<BucketKey, List<Placement>> buckets = new LinkedHashMap<>();
        for (String family : familyOrder) {
            Map<Integer, List<String>> byTier = new TreeMap<>();
            for (String id : byFamily.get(family)) {
                byTier.computeIfAbsent(clampTier(byId.get(id)), ignored -> new ArrayList<>()).add(id);
            }
            for (Map.Entry<Integer, List<String>> tierEntry : byTier.entrySet()) {
                List<String> ids = tierEntry.getValue();
                // Sorting by ideal angle, then id, makes neighbours in angle fall on different
                // sub-rings in the round-robin below.
                ids.sort(Comparator.comparingDouble((String id) -> idealAngles.getOrDefault(id, 0.0))
                        .thenComparing(Comparator.naturalOrder()));
                for (int index = 0; index < ids.size(); index++) {
                    String id = ids.get(index);
                    // Round-robin assignment: with 3 rings per tier, the nodes at sorted positions
                    // 0, 1, 2, 3 go to sub-rings 0, 1, 2, 0.
                    int subRing = index % ringsPerTier;
                    // Global ring number: tier 2 with 3 rings per tier and subRing 1 gives (2 - 1)
                    // * 3 + 1 = 4.
                    int ringIndex = (tierEntry.getKey() - 1) * ringsPerTier + subRing;
                    double radius = BASE_RADIUS + (tierEntry.getKey() - 1) * RING_GAP + subRing * subGap;
                    // If an id has no ideal angle, it falls back to the middle of its family's
                    // sector.
                    Placement placement = new Placement(id, family, tierEntry.getKey(), subRing, ringIndex,
                            localRoots.get(id), idealAngles.getOrDefault(id,
                                    rawSectors.get(family).start() + rawSectors.get(family).publicSector().width() / 2.0),
                            radius);
                    placements.put(id, placement);
                    buckets.computeIfAbsent(new BucketKey(family, tierEntry.getKey(), subRing),
                            ignored -> new ArrayList<>()).add(placement);
                }
            }
        }
        for (Map.Entry<BucketKey, List<Placement>> entry : buckets.entrySet()) {
            relaxBucket(entry.getValue(), rawSectors.get(entry.getKey().family()));
        }

        Map<String, NodePos> nodes = new LinkedHashMap<>();
        // Starting at BASE_RADIUS keeps maxRadius at least as large as the innermost ring.
        double maxNodeRadius = BASE_RADIUS;
        for (Placement placement : placements.values()) {
            // Relaxed angles can lie outside [0, TAU) because raw sectors are unnormalized, so
            // they are normalized before x and y are computed.
            double angle = normalize(placement.angle);
            nodes.put(placement.id, new NodePos(
                    placement.id,
                    Math.cos(angle) * placement.radius,
                    Math.sin(angle) * placement.radius,
                    placement.tier,
                    placement.family,
                    angle,
                    placement.radius,
                    placement.ringIndex,
                    placement.subRing,
                    placement.localRoot));
            maxNodeRadius = Math.max(maxNodeRadius, placement.radius);
        }

        List<Double> ringRadii = new ArrayList<>();
        // Radii are listed for all 7 tiers, occupied or not, so every ringIndex computed above is
        // a valid position in this list. There are 7 * ringsPerTier entries.
        for (int tier = 1; tier <= 7; tier++) {
            for (int subRing = 0; subRing < ringsPerTier; subRing++) {
                ringRadii.add(BASE_RADIUS + (tier - 1) * RING_GAP + subRing * subGap);
            }
        }

        Map<String, Sector> sectors = new LinkedHashMap<>();
        Map<String, Double> spines = new LinkedHashMap<>();
        for (String family : familyOrder) {
            Sector sector = rawSectors.get(family).publicSector();
            sectors.put(family, sector);
            spines.put(family, sector.center());
        }

        // Edges need the final nodes and the full ring list, because route radii are read from
        // ring occupancy.
        List<Edge> edges = buildEdges(byId, nodes, ringRadii);
        List<String> violations = validate(nodes, sectors);
        return new Result(Collections.unmodifiableMap(nodes), List.copyOf(edges), List.copyOf(ringRadii),
                maxNodeRadius + FIT_MARGIN, Collections.unmodifiableMap(sectors),
                Collections.unmodifiableMap(spines), List.copyOf(violations));
    }

    /**
     * An empty result still reports a usable maxRadius of 90 + 42.
     */
    private static Result emptyResult() {
        return new Result(Map.of(), List.of(), List.of(), BASE_RADIUS + FIT_MARGIN, Map.of(), Map.of(), List.of());
    }

    /**
     * Families come out in sorted name order, and ids within a family are sorted because byId is a
     * TreeMap.
     */
    private static Map<String, List<String>> groupByFamily(Map<String, RaceCatalogEntry> byId) {
        Map<String, List<String>> grouped = new TreeMap<>();
        for (String id : byId.keySet()) {
            grouped.computeIfAbsent(familyName(byId.get(id)), ignored -> new ArrayList<>()).add(id);
        }
        return grouped;
    }

    /**
     * Greedy ordering: start with the largest family, then keep adding the remaining family with
     * the most cross-family links to families already placed. Ties go to the larger family, then
     * to the lexicographically greatest name, because max is used with natural order.
     */
    private static List<String> orderFamilies(Map<String, List<String>> byFamily,
            Map<String, RaceCatalogEntry> byId) {
        Map<String, Map<String, Integer>> adjacency = new HashMap<>();
        for (RaceCatalogEntry child : byId.values()) {
            String childFamily = familyName(child);
            for (String parentId : safeParents(child)) {
                RaceCatalogEntry parent = byId.get(parentId);
                if (parent == null) {
                    continue;
                }
                String parentFamily = familyName(parent);
                if (childFamily.equals(parentFamily)) {
                    continue;
                }
                // Every cross-family parent link is counted in both directions, so the adjacency
                // counts are symmetric.
                adjacency.computeIfAbsent(childFamily, ignored -> new HashMap<>()).merge(parentFamily, 1, Integer::sum);
                adjacency.computeIfAbsent(parentFamily, ignored -> new HashMap<>()).merge(childFamily, 1, Integer::sum);
            }
        }

        Set<String> remaining = new LinkedHashSet<>(byFamily.keySet());
        List<String> ordered = new ArrayList<>();
        String first = remaining.stream()
                .max(Comparator.<String>comparingInt(family -> byFamily.get(family).size())
                        .thenComparing(Comparator.naturalOrder()))
                .orElseThrow();
        ordered.add(first);
        remaining.remove(first);
        while (!remaining.isEmpty()) {
            String next = remaining.stream()
                    .max(Comparator
                            .<String>comparingInt(candidate -> ordered.stream()
                                    .mapToInt(placed -> adjacency.getOrDefault(candidate, Map.of()).getOrDefault(placed, 0))
                                    .sum())
                            .thenComparingInt(candidate -> byFamily.get(candidate).size())
                            .thenComparing(Comparator.naturalOrder()))
                    .orElseThrow();
            ordered.add(next);
            remaining.remove(next);
        }
        // The UNKNOWN bucket is moved to the end, so its sector is always the last one in the
        // sweep.
        if (ordered.remove("UNKNOWN")) {
            ordered.add("UNKNOWN");
        }
        return ordered;
    }

    /**
     * A family's weight is max(2.25, sqrt(size)), so every family of five or fewer gets the same
     * share. Example: families of 4 and 16 have weights 2.25 and 4; usable is TAU - 0.028 ≈
     * 6.2552, giving widths of about 2.252 and 4.003.
     */
    private static Map<String, RawSector> allocateSectors(List<String> familyOrder,
            Map<String, List<String>> byFamily) {
        double usable = Math.TAU - FAMILY_GUTTER * familyOrder.size();
        Map<String, Double> weights = new HashMap<>();
        double totalWeight = 0.0;
        for (String family : familyOrder) {
            double weight = Math.max(2.25, Math.sqrt(byFamily.get(family).size()));
            weights.put(family, weight);
            totalWeight += weight;
        }
        // The sweep begins at -PI/2 and moves toward increasing angle, so the first family's
        // sector starts half a gutter past that direction.
        double cursor = -Math.PI / 2.0;
        Map<String, RawSector> sectors = new LinkedHashMap<>();
        for (String family : familyOrder) {
            double width = Math.max(MIN_SECTOR_WIDTH, usable * weights.get(family) / totalWeight);
            double start = cursor + FAMILY_GUTTER / 2.0;
            double end = start + width;
            double center = start + width / 2.0;
            sectors.put(family, new RawSector(start, end,
                    new Sector(normalize(center), width, normalize(start), normalize(end))));
            cursor = end + FAMILY_GUTTER / 2.0;
        }
        return sectors;
    }

    /**
     * Candidate parents are ranked so that those whose tier is not above the child's come first,
     * then those with the closest tier, then by name. Example: a tier-3 child with parent "a" at
     * tier 4 and parent "b" at tier 2 chooses "b".
     */
    private static Map<String, String> chooseSameFamilyParents(Map<String, RaceCatalogEntry> byId) {
        Map<String, String> chosen = new HashMap<>();
        for (String childId : byId.keySet()) {
            RaceCatalogEntry child = byId.get(childId);
            String family = familyName(child);
            List<String> candidates = safeParents(child).stream()
                    .filter(parent -> !parent.equals(childId)
                            && byId.containsKey(parent)
                            && family.equals(familyName(byId.get(parent))))
                    .sorted(Comparator
                            .comparingInt((String parent) -> clampTier(byId.get(parent)) > clampTier(child) ? 1 : 0)
                            .thenComparingInt(parent -> Math.abs(clampTier(child) - clampTier(byId.get(parent))))
                            .thenComparing(Comparator.naturalOrder()))
                    .toList();
            if (!candidates.isEmpty()) {
                chosen.put(childId, candidates.getFirst());
            }
        }
        return chosen;
    }

    /**
     * Walks the parent chain from each id and records the position of every id seen. When an id
     * repeats, the cycle is the slice from its first position; the link leaving the cycle's
     * greatest id is removed. The scan then restarts from scratch and repeats until a full pass
     * finds no cycle.
     */
    private static void breakCycles(Map<String, String> chosenParent) {
        boolean changed;
        do {
            changed = false;
            for (String start : new ArrayList<>(chosenParent.keySet())) {
                Map<String, Integer> seen = new LinkedHashMap<>();
                String cursor = start;
                // A walk ends at an id with no chosen parent.
                while (cursor != null && chosenParent.containsKey(cursor)) {
                    // putIfAbsent returns the earlier position when the cursor was already
                    // visited, which marks where the cycle begins.
                    Integer cycleStart = seen.putIfAbsent(cursor, seen.size());
                    if (cycleStart != null) {
                        List<String> cycle = new ArrayList<>(seen.keySet()).subList(cycleStart, seen.size());
                        chosenParent.remove(cycle.stream().max(String::compareTo).orElse(cursor));
                        changed = true;
                        break;
                    }
                    cursor = chosenParent.get(cursor);
                }
                if (changed) {
                    break;
                }
            }
        } while (changed);
    }

    /**
     * Every id gets a list up front. Chosen parents are always keys of byId, so the get below
     * never returns null. Child lists are sorted by name.
     */
    private static Map<String, List<String>> buildChildren(Set<String> ids, Map<String, String> chosenParent) {
        Map<String, List<String>> children = new HashMap<>();
        for (String id : ids) {
            children.put(id, new ArrayList<>());
        }
        for (Map.Entry<String, String> relation : chosenParent.entrySet()) {
            children.get(relation.getValue()).add(relation.getKey());
        }
        children.values().forEach(list -> list.sort(Comparator.naturalOrder()));
        return children;
    }

    /**
     * Relies on breakCycles having left an acyclic forest; an entry without a chosen parent is its
     * own root.
     */
    private static Map<String, String> resolveLocalRoots(Set<String> ids, Map<String, String> chosenParent) {
        Map<String, String> roots = new HashMap<>();
        for (String id : ids) {
            String cursor = id;
            while (chosenParent.containsKey(cursor)) {
                cursor = chosenParent.get(cursor);
            }
            roots.put(id, cursor);
        }
        return roots;
    }

    /**
     * Roots are ordered largest subtree first and each gets a slice of the sector proportional to
     * its leaf count. Example: a 1.2 radian sector with roots of 3 and 1 leaves gives slices of
     * 0.9 and 0.3.
     */
    private static void assignFamilyAngles(List<String> ids, RawSector sector,
            Map<String, String> chosenParent, Map<String, List<String>> children,
            Map<String, Double> angles) {
        Map<String, Integer> sizeMemo = new HashMap<>();
        List<String> roots = ids.stream()
                .filter(id -> !chosenParent.containsKey(id))
                .sorted(Comparator.comparingInt((String id) -> -subtreeSize(id, children, sizeMemo))
                        .thenComparing(Comparator.naturalOrder()))
                .toList();
        Map<String, Integer> leafMemo = new HashMap<>();
        int totalLeaves = roots.stream().mapToInt(id -> leafCount(id, children, leafMemo)).sum();
        double cursor = sector.start();
        double width = sector.end() - sector.start();
        for (String root : roots) {
            double share = width * leafCount(root, children, leafMemo) / Math.max(1, totalLeaves);
            assignSubtree(root, cursor, cursor + share, children, leafMemo, angles);
            cursor += share;
        }
        // Any family member that the tree walk left without an angle gets the sector midpoint.
        for (String id : ids) {
            angles.putIfAbsent(id, sector.start() + width / 2.0);
        }
    }

    /**
     * Recursively splits [start, end] among the children by leaf count. A leaf takes its slice
     * midpoint, and an inner node takes the circular mean of its children's angles, clamped into
     * its own slice. Example: children at 0.2 and 0.6 put the parent at 0.4.
     */
    private static void assignSubtree(String id, double start, double end,
            Map<String, List<String>> children, Map<String, Integer> leafMemo,
            Map<String, Double> angles) {
        List<String> kids = new ArrayList<>(children.getOrDefault(id, List.of()));
        kids.sort(Comparator.comparingInt((String kid) -> -leafCount(kid, children, leafMemo))
                .thenComparing(Comparator.naturalOrder()));
        if (kids.isEmpty()) {
            angles.put(id, (start + end) / 2.0);
            return;
        }
        int leaves = kids.stream().mapToInt(kid -> leafCount(kid, children, leafMemo)).sum();
        double cursor = start;
        double x = 0.0;
        double y = 0.0;
        for (String child : kids) {
            double share = (end - start) * leafCount(child, children, leafMemo) / Math.max(1, leaves);
            assignSubtree(child, cursor, cursor + share, children, leafMemo, angles);
            double angle = angles.get(child);
            x += Math.cos(angle);
            y += Math.sin(angle);
            cursor += share;
        }
        double mean = Math.atan2(y, x);
        // atan2 returns values in (-PI, PI]; shifting by TAU brings the mean near this slice
        // before clamping, so slices beyond PI are not clamped to the wrong edge.
        while (mean < start - Math.PI) {
            mean += Math.TAU;
        }
        while (mean > end + Math.PI) {
            mean -= Math.TAU;
        }
        angles.put(id, Math.max(start, Math.min(end, mean)));
    }

    /**
     * A childless node counts as one leaf. The memo is shared across one family's calls, so each
     * subtree is counted once.
     */
    private static int leafCount(String id, Map<String, List<String>> children, Map<String, Integer> memo) {
        Integer cached = memo.get(id);
        if (cached != null) {
            return cached;
        }
        List<String> kids = children.getOrDefault(id, List.of());
        int count = kids.isEmpty() ? 1
                : kids.stream().mapToInt(kid -> leafCount(kid, children, memo)).sum();
        memo.put(id, Math.max(1, count));
        return Math.max(1, count);
    }

    /**
     * Counts the node itself plus all descendants, memoized like leafCount.
     */
    private static int subtreeSize(String id, Map<String, List<String>> children, Map<String, Integer> memo) {
        Integer cached = memo.get(id);
        if (cached != null) {
            return cached;
        }
        int count = 1 + children.getOrDefault(id, List.of()).stream()
                .mapToInt(kid -> subtreeSize(kid, children, memo)).sum();
        memo.put(id, count);
        return count;
    }

    /**
     * Returns the smallest number of extra rings, starting at one if any family has 16 or more
     * nodes in one tier, for which every family-tier bucket fits its sector width at the tier's
     * innermost radius.
     */
    private static int chooseExtraRingCount(Map<String, List<String>> byFamily,
            Map<String, RaceCatalogEntry> byId, Map<String, RawSector> sectors) {
        int largestBucket = 0;
        for (List<String> ids : byFamily.values()) {
            // Indexed by tier 1..7; slot 0 stays unused because clampTier never returns less than
            // 1.
            int[] counts = new int[8];
            for (String id : ids) {
                counts[clampTier(byId.get(id))]++;
            }
            for (int tier = 1; tier <= 7; tier++) {
                largestBucket = Math.max(largestBucket, counts[tier]);
            }
        }
        int minimumExtras = largestBucket >= 16 ? 1 : 0;
        for (int extras = minimumExtras; extras <= MAX_EXTRA_RINGS; extras++) {
            int ringsPerTier = extras + 1;
            boolean fits = true;
            familyLoop:
            for (Map.Entry<String, List<String>> family : byFamily.entrySet()) {
                int[] counts = new int[8];
                for (String id : family.getValue()) {
                    counts[clampTier(byId.get(id))]++;
                }
                for (int tier = 1; tier <= 7; tier++) {
                    // Ceiling division: 10 nodes over 3 rings gives 4 on the busiest ring.
                    int bucket = (counts[tier] + ringsPerTier - 1) / ringsPerTier;
                    if (bucket <= 1) {
                        continue;
                    }
                    // Checks the innermost sub-ring of the tier, where a fixed spacing takes the
                    // widest angle, so outer sub-rings also fit.
                    double radius = ringRadius(tier);
                    // A bucket needs an edge margin on both sides plus one collision gap between
                    // each pair of neighbours.
                    double required = 2.0 * angularMargin(tier, radius)
                            + (bucket - 1) * collisionGap(tier, radius);
                    if (required > sectors.get(family.getKey()).publicSector().width() - EPSILON) {
                        fits = false;
                        break familyLoop;
                    }
                }
            }
            if (fits) {
                return extras;
            }
        }
        // When no count fits, the maximum is used and relaxBucket compresses the gaps instead.
        return MAX_EXTRA_RINGS;
    }

    /**
     * Puts the bucket's nodes in angle order inside the sector minus edge margins, keeping them at
     * least one gap apart while staying as close to their ideal angles as the window allows. A
     * forward clamp and pass, a shift back from the end, a backward pass and a shift forward from
     * the start produce the final angles.
     */
    private static void relaxBucket(List<Placement> placements, RawSector sector) {
        if (placements.isEmpty()) {
            return;
        }
        placements.sort(Comparator.<Placement>comparingDouble(p -> p.idealAngle)
                .thenComparing(p -> p.id));
        // Every placement in a bucket shares tier and sub-ring, and so also radius, so the first
        // one fixes the margin and gap for all.
        Placement sample = placements.getFirst();
        double margin = angularMargin(sample.tier, sample.radius);
        double start = sector.start() + margin;
        double end = sector.end() - margin;
        double gap = collisionGap(sample.tier, sample.radius);
        // If the minimum gap cannot fit, it shrinks to fill the window exactly. Example: a 0.5
        // radian window, 6 nodes and a gap of 0.12 need 0.6, so the gap becomes 0.1.
        if (gap * Math.max(0, placements.size() - 1) > end - start) {
            gap = (end - start) / Math.max(1, placements.size() - 1);
        }
        for (int i = 0; i < placements.size(); i++) {
            Placement placement = placements.get(i);
            // Node i is clamped into [start + i * gap, end - (n - 1 - i) * gap], leaving room for
            // the nodes on either side of it.
            placement.angle = Math.max(start + i * gap,
                    Math.min(end - (placements.size() - 1 - i) * gap, placement.idealAngle));
            if (i > 0) {
                placement.angle = Math.max(placement.angle, placements.get(i - 1).angle + gap);
            }
        }
        double overflow = placements.getLast().angle - end;
        if (overflow > 0.0) {
            for (Placement placement : placements) {
                placement.angle -= overflow;
            }
        }
        for (int i = placements.size() - 2; i >= 0; i--) {
            placements.get(i).angle = Math.min(placements.get(i).angle,
                    placements.get(i + 1).angle - gap);
        }
        double underflow = start - placements.getFirst().angle;
        if (underflow > 0.0) {
            for (Placement placement : placements) {
                placement.angle += underflow;
            }
        }
    }

    /**
     * Each child gets at most one edge, to its lexicographically smallest placed parent other than
     * itself. This parent can differ from the one picked for layout, since family is not
     * considered here. Occupancy counts nodes on every global ring.
     */
    private static List<Edge> buildEdges(Map<String, RaceCatalogEntry> byId,
            Map<String, NodePos> nodes, List<Double> ringRadii) {
        int[] occupancy = new int[ringRadii.size()];
        for (NodePos node : nodes.values()) {
            occupancy[node.ringIndex()]++;
        }
        List<Edge> edges = new ArrayList<>();
        for (String childId : byId.keySet()) {
            NodePos child = nodes.get(childId);
            if (child == null) {
                continue;
            }
            String parentId = safeParents(byId.get(childId)).stream()
                    .filter(id -> !id.equals(childId) && nodes.containsKey(id))
                    .sorted()
                    .findFirst()
                    .orElse(null);
            if (parentId == null) {
                continue;
            }
            NodePos parent = nodes.get(parentId);
            boolean crossFamily = !parent.family().equals(child.family());
            double routeRadius = crossFamily
                    ? quietRouteRadius(parent, child, ringRadii, occupancy)
                    : child.radius();
            edges.add(new Edge(parentId, childId, parent.family(), child.family(), crossFamily, routeRadius));
        }
        return edges;
    }

    /**
     * Scans ring indices between the two endpoints, both included, and returns the least occupied
     * one, preferring the lower index on ties. Example: occupancy 5, 2, 2 over indices 0 to 2
     * picks index 1.
     */
    private static double quietRouteRadius(NodePos from, NodePos to, List<Double> ringRadii, int[] occupancy) {
        int low = Math.min(from.ringIndex(), to.ringIndex());
        int high = Math.max(from.ringIndex(), to.ringIndex());
        int best = low;
        for (int index = low; index <= high; index++) {
            if (occupancy[index] < occupancy[best]) {
                best = index;
            }
        }
        return ringRadii.get(best);
    }

    /**
     * A node is out of sector when its angular distance from the center plus its margin exceeds
     * half the width. Overlaps are checked over every pair, with no padding.
     */
    private static List<String> validate(Map<String, NodePos> nodes, Map<String, Sector> sectors) {
        List<String> violations = new ArrayList<>();
        for (NodePos node : nodes.values()) {
            Sector sector = sectors.get(node.family());
            if (sector == null || Math.abs(angularDelta(sector.center(), node.angle()))
                    + angularMargin(node.tier(), node.radius()) > sector.width() / 2.0 + EPSILON) {
                violations.add("foreign-sector:" + node.id());
            }
        }
        List<NodePos> ordered = new ArrayList<>(nodes.values());
        for (int left = 0; left < ordered.size(); left++) {
            NodePos a = ordered.get(left);
            for (int right = left + 1; right < ordered.size(); right++) {
                NodePos b = ordered.get(right);
                // Two nodes whose radii differ by more than this cannot touch, since their
                // distance is at least the radial difference, so the exact distance is skipped.
                if (Math.abs(a.radius() - b.radius()) > orbRadius(a.tier()) + orbRadius(b.tier()) + ORB_PADDING) {
                    continue;
                }
                double distance = Math.hypot(a.x() - b.x(), a.y() - b.y());
                double required = orbRadius(a.tier()) + orbRadius(b.tier());
                if (distance + EPSILON < required) {
                    violations.add("overlap:" + a.id() + ":" + b.id());
                }
            }
        }
        return violations;
    }

    /**
     * Half the angle taken up by a padded orb at this radius; the 0.999 cap keeps asin defined on
     * small radii. Example: tier 1 at 90 gives asin(2.22 / 90) ≈ 0.0247 rad.
     */
    private static double angularMargin(int tier, double radius) {
        return Math.asin(Math.min(0.999, (orbRadius(tier) + ORB_PADDING) / radius));
    }

    /**
     * Angle whose chord equals two orb radii plus padding. Example: tier 1 at 90 gives 2 *
     * asin(3.59 / 180) ≈ 0.0399 rad.
     */
    private static double collisionGap(int tier, double radius) {
        return 2.0 * Math.asin(Math.min(0.999,
                (orbRadius(tier) * 2.0 + ORB_PADDING) / (2.0 * radius)));
    }

    private static Set<String> safeParents(RaceCatalogEntry entry) {
        return entry == null || entry.parents() == null ? Set.of() : entry.parents();
    }

    /**
     * Entries with no family or no primary family share the "UNKNOWN" group with any family whose
     * name is exactly UNKNOWN.
     */
    private static String familyName(RaceCatalogEntry entry) {
        return entry == null || entry.family() == null || entry.family().primary() == null
                ? "UNKNOWN"
                : entry.family().primary().name();
    }

    /**
     * Entries without a resolved stage count as tier 1.
     */
    private static int clampTier(RaceCatalogEntry entry) {
        return entry == null || entry.resolved() == null || entry.resolved().stage() == null
                ? 1
                : clampTier(entry.resolved().stage().tier());
    }

    /**
     * Out-of-range tiers are pinned: 0 becomes 1 and 9 becomes 7.
     */
    private static int clampTier(int tier) {
        return Math.max(1, Math.min(7, tier));
    }

    /**
     * Signed shortest turn from one angle to another, in (-PI, PI]. Example: from 6.2 to 0.1 gives
     * about 0.183, not -6.1.
     */
    private static double angularDelta(double from, double to) {
        return Math.atan2(Math.sin(to - from), Math.cos(to - from));
    }

    /**
     * Java's % keeps the dividend's sign, so negative results are shifted up. Example: -PI/2
     * becomes about 4.712.
     */
    private static double normalize(double angle) {
        double normalized = angle % Math.TAU;
        return normalized < 0.0 ? normalized + Math.TAU : normalized;
    }
}

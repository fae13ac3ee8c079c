/*
 * Assigns every race node a RaceFamily, then decides how family flows along each parent-to-child
 * edge. The main entry builds per-node name-token and description matches plus per-root majority
 * votes, then walks a fixed priority cascade for each node: configured override,
 * mortal_cultivation id rules, description confirming the lineage root, own name, undead ancestry
 * for ghost-like names, ancestors, descriptions, branch, root, bare description, lineage majority
 * and finally UNKNOWN. Those local results feed classifyEdgeRoles, and cohereNativeTrees then
 * rewrites every same-namespace component joined by family-transmitting edges to its anchor's
 * family. The keyword table is built once into the static field; all other state lives only for
 * one call.
 */
package dev.jaldevik.crossevolution.family;

import dev.jaldevik.crossevolution.config.CrossEvolutionConfig;
import dev.jaldevik.crossevolution.lineage.ResolvedLineage;
import dev.jaldevik.crossevolution.stage.EdgeClassifier;
import dev.jaldevik.crossevolution.stage.EdgeType;
import dev.jaldevik.crossevolution.stage.GraphNode;

import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Resolves archetype intent without relying solely on a race's direct name. */
public final class FamilyResolver
{
	/**
	 * Token-to-family table. A token can map to several families, so one token may add score to
	 * each of them.
	 */
	private static final Map<String, Set<RaceFamily>> KEYWORDS = keywords();
	/**
	 * Subset of the SPIRIT keywords that alone are treated as too weak to decide the family when
	 * an undead ancestor exists.
	 */
	private static final Set<String> AMBIGUOUS_SPIRIT_ALIASES = Set.of("phantom", "ghost", "specter", "spectre");

	/**
	 * Same as the three-argument form with no descriptions, so every description lookup yields an
	 * empty match.
	 */
	public Map<String, ResolvedFamily> resolve(
		final Collection<GraphNode> input, final Map<String, ResolvedLineage> lineages)
	{
		return this.resolve(input, lineages, Map.of());
	}

	/**
	 * Runs the full resolution and keeps only the family map, dropping edge roles.
	 */
	public Map<String, ResolvedFamily> resolve(
		final Collection<GraphNode> input,
		final Map<String, ResolvedLineage> lineages,
		final Map<String, String> descriptions)
	{
		return this.resolveWithRoles(input, lineages, descriptions).families();
	}

	/**
	 * Resolves both family intent and the role of each lineage edge. Only edges
	 * whose role transmits family join nodes into one native tree.
	 */
	public FamilyResolution resolveWithRoles(
		final Collection<GraphNode> input,
		final Map<String, ResolvedLineage> lineages,
		final Map<String, String> descriptions)
	{
		// Sorting by id makes every later iteration, tie-break and evidence order reproducible; if
		// two input nodes share an id, the one later in input order replaces the earlier.
		final Map<String, GraphNode> nodes = new LinkedHashMap<>();
		input.stream().sorted(Comparator.comparing(GraphNode::id))
			.forEach(node -> nodes.put(node.id(), node));
		// Empty input returns two empty maps before any lookup work is done.
		if (nodes.isEmpty())
			return new FamilyResolution(Map.of(), Map.of());

		// Name-token matches are computed once for all nodes because the cascade reads them for
		// roots, branches and ancestors, not just for the node itself.
		final Map<String, DirectMatch> direct = new LinkedHashMap<>();
		nodes.values().forEach(node -> direct.put(node.id(), direct(node)));
		final Map<String, DirectMatch> descriptionMatches = new LinkedHashMap<>();
		nodes.values().forEach(node -> descriptionMatches.put(
			node.id(), description(descriptions.get(node.id()))));
		// Votes are keyed by primary root and only count nodes with a non-empty name match.
		final Map<String, LineageVote> votes = lineageVotes(nodes.keySet(), direct, lineages);

		final Map<String, ResolvedFamily> result = new LinkedHashMap<>();
		nodes.values().forEach(node ->
		{
			final DirectMatch own = direct.get(node.id());
			final DirectMatch described = descriptionMatches.get(node.id());
			final ResolvedLineage lineage = lineages.get(node.id());
			// A configured override wins over all heuristic resolution.
			final ResourceLocation nodeLocation = ResourceLocation.tryParse(node.id());
			final RaceFamily overrideFamily = configuredOverride(nodeLocation);
			if (overrideFamily != null)
			{
				result.put(node.id(), new ResolvedFamily(overrideFamily, Set.of(overrideFamily),
					"HIGH", 1.0, true, node.id(), List.of(
						"winner=override",
						"override-family=" + overrideFamily.name().toLowerCase(Locale.ROOT))));
				return;
			}
			// Mortal Cultivation ids map by name: demonic forms are demons, ape,
			// monkey and Wukong forms are beasts, everything else is humanoid.
			final RaceFamily cultivationFamily = mortalCultivationFamily(nodeLocation);
			if (cultivationFamily != null)
			{
				result.put(node.id(), new ResolvedFamily(cultivationFamily, Set.of(cultivationFamily),
					"HIGH", 0.98, true, node.id(), List.of(
						"winner=mortal-cultivation-identity",
						"cultivation-family=" + cultivationFamily.name().toLowerCase(Locale.ROOT))));
				return;
			}
			// The root's own name match drives the two alignment steps below and the later root
			// fallback.
			final String root = lineage == null ? "" : lineage.primaryRoot();
			final DirectMatch rootMatch = direct.get(root);
			// A node that is its own root is excluded, so a root never confirms itself.
			if (rootMatch != null && !rootMatch.empty() && !root.equals(node.id()))
			{
				final DirectMatch confirmingDescription = described;
				final String descriptionSource = node.id();
				// A description that agrees with the root's primary family wins at 0.96 and
				// records the node, not the root, as source.
				if (confirmingDescription != null && confirmingDescription.primary() == rootMatch.primary())
				{
					final List<String> evidence = new ArrayList<>();
					evidence.add("winner=description+lineage");
					evidence.add("description-source=" + descriptionSource);
					evidence.add("root=" + root);
					evidence.addAll(confirmingDescription.evidence());
					result.put(node.id(), new ResolvedFamily(rootMatch.primary(), Set.of(rootMatch.primary()),
						"HIGH", 0.96, true, descriptionSource, List.copyOf(evidence)));
					return;
				}
			}
			// When the node's own name already lists the root's family among its families, the
			// root's family becomes primary while the node keeps its own secondary families and
			// name score.
			if (!own.empty() && rootMatch != null && !rootMatch.empty()
				&& !root.equals(node.id()) && own.families().contains(rootMatch.primary()))
			{
				result.put(node.id(), alignedToRoot(node.id(), own, rootMatch, root));
				return;
			}
			// Phantom/ghost/specter names are ambiguous spirit aliases; prefer the
			// nearest UNDEAD ancestor in the lineage when one exists.
			final AncestorMatch undeadAncestor = nearestAncestorInFamily(node.id(), nodes, direct, RaceFamily.UNDEAD);
			if (isAmbiguousSpiritAlias(own) && undeadAncestor != null)
			{
				result.put(node.id(), inherited(undeadAncestor.match(), undeadAncestor.id(), 0.84,
					"winner=undead-lineage-over-ambiguous-spirit-alias"));
				return;
			}
			// Otherwise the node's own name match wins.
			if (!own.empty())
			{
				result.put(node.id(), resolvedDirect(node.id(), own));
				return;
			}
			// Reached only when the node's own name matched nothing.
			final AncestorMatch ancestor = nearestAncestor(node.id(), nodes, direct);
			// An ancestor whose name is only a ghost-like alias gives way to the nearest UNDEAD
			// ancestor, at a lower score than when the node itself carried the alias.
			if (ancestor != null && isAmbiguousSpiritAlias(ancestor.match()) && undeadAncestor != null)
			{
				result.put(node.id(), inherited(undeadAncestor.match(), undeadAncestor.id(), 0.80,
					"winner=undead-lineage-over-ambiguous-spirit-alias"));
				return;
			}
			if (ancestor != null)
			{
				// Score falls 0.04 per step beyond the parent with a floor of 0.66: distance 1
				// gives 0.82, distance 3 gives 0.74, distance 5 or more gives 0.66.
				final double score = Math.max(0.66, 0.82 - Math.max(0, ancestor.distance() - 1) * 0.04);
				result.put(node.id(), inherited(ancestor.match(), ancestor.id(), score,
					"winner=ancestor-distance-" + ancestor.distance()));
				return;
			}
			final AncestorMatch describedAncestor = nearestDescriptionAncestor(
				node.id(), nodes, descriptionMatches);
			if (describedAncestor != null)
			{
				// Description ancestors score lower than name ancestors: distance 1 gives 0.78,
				// distance 4 gives 0.66, and distance 5 or more is clamped to 0.64.
				final double score = Math.max(0.64, 0.78 - Math.max(0, describedAncestor.distance() - 1) * 0.04);
				result.put(node.id(), inherited(describedAncestor.match(), describedAncestor.id(), score,
					"winner=tree-root-description-distance-" + describedAncestor.distance()));
				return;
			}
			// The branch anchor is tried only after parent-chain searches fail, even though it
			// scores 0.86, above them.
			final String branch = lineage == null ? "" : lineage.branchAnchor();
			final DirectMatch branchMatch = direct.get(branch);
			if (branchMatch != null && !branchMatch.empty() && !branch.equals(node.id()))
			{
				result.put(node.id(), inherited(branchMatch, branch, 0.86, "winner=ancestral-branch"));
				return;
			}
			if (rootMatch != null && !rootMatch.empty() && !root.equals(node.id()))
			{
				result.put(node.id(), inherited(rootMatch, root, 0.72, "winner=root"));
				return;
			}
			// The node's own description ranks below every lineage source, so it is MEDIUM at
			// 0.62.
			if (described != null && !described.empty())
			{
				final List<String> evidence = new ArrayList<>();
				evidence.add("winner=description");
				evidence.addAll(described.evidence());
				result.put(node.id(), new ResolvedFamily(described.primary(), described.families(),
					"MEDIUM", 0.62, true, node.id(), List.copyOf(evidence)));
				return;
			}
			final LineageVote vote = votes.get(root);
			// Needs at least two agreeing named relatives forming at least 60% of the root's named
			// nodes. Example: share 0.75 gives 0.58 + 0.12 = 0.70, MEDIUM; the cap of 0.74 is
			// reached only at share 1.0.
			if (vote != null && vote.support() >= 2 && vote.share() >= 0.60)
			{
				final double score = Math.min(0.74, 0.58 + vote.share() * 0.16);
				result.put(node.id(), new ResolvedFamily(vote.family(), Set.of(vote.family()),
					confidence(score), score, false, root, List.of(
						"winner=lineage-majority", "support=" + vote.support(),
						String.format(Locale.ROOT, "share=%.2f", vote.share()))));
				return;
			}
			// No name, description, lineage or vote evidence: UNKNOWN with an empty source.
			result.put(node.id(), new ResolvedFamily(RaceFamily.UNKNOWN, Set.of(RaceFamily.UNKNOWN),
				"LOW", 0.20, false, "", List.of("no-semantic-evidence")));
		});
		// Edge roles are judged on the local, pre-cohesion families; cohesion then uses those
		// roles to decide which nodes share a tree.
		final Map<String, LineageEdgeRole> roles = classifyEdgeRoles(nodes, result);
		return new FamilyResolution(Collections.unmodifiableMap(
			cohereNativeTrees(nodes, direct, result, roles)),
			Collections.unmodifiableMap(roles));
	}

	/**
	 * Result pair; the compact constructor copies both maps, so later changes to the arguments do
	 * not show through.
	 */
	public record FamilyResolution(
		Map<String, ResolvedFamily> families,
		Map<String, LineageEdgeRole> edgeRoles)
	{
		public FamilyResolution
		{
			families = Map.copyOf(families);
			edgeRoles = Map.copyOf(edgeRoles);
		}
	}

	/**
	 * Key format shared by the role map and every role lookup; parent and child order matters.
	 */
	public static String edgeKey(final String parent, final String child)
	{
		return parent + "->" + child;
	}

	/**
	 * Only edges listed in a parent's children and whose child is a known node get a role. Checks
	 * run in a fixed order: structural ids or the fixed transition first, then any edge not
	 * joining two confident, different families stays LINEAGE, and only the remaining edges are
	 * tested for restoration, synthesis and metamorphosis.
	 */
	private static Map<String, LineageEdgeRole> classifyEdgeRoles(
		final Map<String, GraphNode> nodes, final Map<String, ResolvedFamily> localFamilies)
	{
		final Map<String, LineageEdgeRole> roles = new LinkedHashMap<>();
		for (final GraphNode parent : nodes.values())
		{
			for (final String childId : parent.children())
			{
				final GraphNode child = nodes.get(childId);
				if (child == null)
					continue;
				final String key = edgeKey(parent.id(), childId);
				if (isStructural(parent.id())
					|| isStructural(childId)
					|| isKnownStructuralTransition(parent.id(), childId))
				{
					roles.put(key, LineageEdgeRole.STRUCTURAL);
					continue;
				}
				final ResolvedFamily from = localFamilies.get(parent.id());
				final ResolvedFamily to = localFamilies.get(childId);
				if (!confidentAndDifferent(from, to))
				{
					roles.put(key, LineageEdgeRole.LINEAGE);
					continue;
				}
				// Power comparison from EdgeClassifier decides whether the step counts as
				// VERTICAL.
				final EdgeType power = EdgeClassifier.classify(
					parent.id(), childId, parent.power(), child.power());
				// A child with a base-identity path reached by a non-vertical step is RESTORATION;
				// this test comes before synthesis, so a base child never becomes SYNTHESIS.
				if (isBaseIdentity(childId)
					&& power != EdgeType.VERTICAL)
					roles.put(key, LineageEdgeRole.RESTORATION);
				else if (hasIncompatibleParents(child, nodes, localFamilies, to)
					&& hasOwnIdentity(to))
					roles.put(key, LineageEdgeRole.SYNTHESIS);
				else if (power == EdgeType.VERTICAL && hasOwnIdentity(to))
					roles.put(key, LineageEdgeRole.METAMORPHOSIS);
				else
					roles.put(key, LineageEdgeRole.LINEAGE);
			}
		}
		return roles;
	}

	/**
	 * Both ends must be known, different and at least 0.80, the same bound at which confidence()
	 * reports HIGH.
	 */
	private static boolean confidentAndDifferent(
		final ResolvedFamily from, final ResolvedFamily to)
	{
		return from != null
			&& to != null
			&& from.primary() != RaceFamily.UNKNOWN
			&& to.primary() != RaceFamily.UNKNOWN
			&& from.primary() != to.primary()
			&& from.confidenceScore() >= 0.80
			&& to.confidenceScore() >= 0.80;
	}

	/**
	 * Only results flagged direct with score 0.85 or more count; inherited and vote results are
	 * never direct, while any name win scores at least 0.86 and passes.
	 */
	private static boolean hasOwnIdentity(final ResolvedFamily family)
	{
		return family != null && family.direct() && family.confidenceScore() >= 0.85;
	}

	private static boolean hasIncompatibleParents(
		final GraphNode child, final Map<String, GraphNode> nodes,
		final Map<String, ResolvedFamily> families, final ResolvedFamily target)
	{
		// The set collapses parents of the same family, so two DEMON parents count as one family.
		final Set<RaceFamily> parents = new LinkedHashSet<>();
		for (final String parentId : child.parents())
		{
			if (!nodes.containsKey(parentId))
				continue;
			final ResolvedFamily family = families.get(parentId);
			if (family != null && family.confidenceScore() >= 0.80
				&& family.primary() != RaceFamily.UNKNOWN)
				parents.add(family.primary());
		}
		// Example: confident DEMON and CELESTIAL parents with a SPIRIT child give true; with a
		// DEMON child, false, since the child matches a parent.
		return parents.size() >= 2
			&& (target == null || !parents.contains(target.primary()));
	}

	/**
	 * Compares only the path after the namespace, so the same base name in any namespace counts.
	 */
	private static boolean isBaseIdentity(final String id)
	{
		final String path = path(id);
		return Set.of("human", "dwarf", "elf", "goblin", "orc", "slime", "lizardman",
			"skeleton", "zombie", "beastman", "fishman", "harpy", "fairy", "giant",
			"kobold", "halfling", "merfolk", "golem", "axolotl").contains(path);
	}

	/**
	 * Each start id not yet seen begins a breadth-first walk over parents and children that stays
	 * inside the start's namespace, skips structural neighbours and crosses only edges that
	 * transmit family in both directions. Ids are marked seen when queued, so every node joins
	 * exactly one component. A component whose anchor has a known family is rewritten wholesale,
	 * including single-node components, so override and name results also end up with native-tree
	 * evidence.
	 */
	private static Map<String, ResolvedFamily> cohereNativeTrees(
		final Map<String, GraphNode> nodes,
		final Map<String, DirectMatch> direct,
		final Map<String, ResolvedFamily> resolved,
		final Map<String, LineageEdgeRole> roles)
	{
		final Map<String, ResolvedFamily> coherent = new LinkedHashMap<>(resolved);
		final Set<String> seen = new HashSet<>();
		for (final String start : nodes.keySet().stream().sorted().toList())
		{
			if (!seen.add(start))
				continue;
			final String addon = namespace(start);
			final Deque<String> queue = new ArrayDeque<>();
			queue.add(start);
			final List<String> component = new ArrayList<>();
			while (!queue.isEmpty())
			{
				final String id = queue.removeFirst();
				final GraphNode node = nodes.get(id);
				if (node == null || !namespace(id).equals(addon))
					continue;
				component.add(id);
				final Set<String> adjacent = new LinkedHashSet<>(node.parents());
				adjacent.addAll(node.children());
				for (final String next : adjacent)
					if (nodes.containsKey(next) && namespace(next).equals(addon)
						&& !isStructural(next) && transmitsFamily(id, next, roles)
						&& seen.add(next))
						queue.addLast(next);
			}
			if (component.isEmpty())
				continue;
			component.sort(String::compareTo);
			// The anchor is preferably a member with no native transmitting parent and a known
			// family, highest confidence first; the reversed id order in the tie-break makes the
			// alphabetically smallest id win ties. Without such a member any known-family member
			// is used, else the first id.
			final String anchor = component.stream()
				.filter(id -> hasNoNativeParent(nodes.get(id), addon, roles))
				.filter(id -> resolved.get(id) != null
					&& resolved.get(id).primary() != RaceFamily.UNKNOWN)
				.max(Comparator.comparingDouble((String id) ->
					resolved.get(id).confidenceScore()).thenComparing(Comparator.reverseOrder()))
				.orElseGet(() -> component.stream()
					.filter(id -> resolved.get(id) != null
						&& resolved.get(id).primary() != RaceFamily.UNKNOWN)
					.max(Comparator.comparingDouble((String id) ->
						resolved.get(id).confidenceScore()).thenComparing(Comparator.reverseOrder()))
					.orElse(component.getFirst()));
			final ResolvedFamily anchorFamily = resolved.get(anchor);
			// A component with no known family keeps its local results unchanged.
			if (anchorFamily == null || anchorFamily.primary() == RaceFamily.UNKNOWN)
				continue;
			for (final String id : component)
			{
				final ResolvedFamily local = resolved.get(id);
				// The anchor's family leads the affinities, followed by the member's own families
				// in their existing order.
				final Set<RaceFamily> affinities = new LinkedHashSet<>();
				affinities.add(anchorFamily.primary());
				if (local != null)
					affinities.addAll(local.families());
				final List<String> evidence = new ArrayList<>();
				evidence.add("winner=native-tree-root");
				evidence.add("tree-root=" + anchor);
				// Edge roles other than LINEAGE from every parent, including parents outside the
				// component, are recorded as evidence.
				nodes.get(id).parents().stream().sorted().forEach(parent ->
				{
					final LineageEdgeRole role = roles.get(edgeKey(parent, id));
					if (role != null && role != LineageEdgeRole.LINEAGE)
						evidence.add("edge-role=" + role.name().toLowerCase(Locale.ROOT)
							+ ";from=" + parent);
				});
				evidence.add("secondary-affinities=" + affinities.stream()
					.filter(family -> family != anchorFamily.primary())
					.map(family -> family.name().toLowerCase(Locale.ROOT))
					.sorted().reduce((a, b) -> a + "," + b).orElse("none"));
				// Every member reports HIGH with at least 0.84, even when the anchor scored lower,
				// and only the anchor itself stays marked as direct.
				coherent.put(id, new ResolvedFamily(anchorFamily.primary(), affinities,
					"HIGH", Math.max(0.84, anchorFamily.confidenceScore()),
					id.equals(anchor), anchor, List.copyOf(evidence)));
			}
		}
		return coherent;
	}

	/**
	 * True for a missing node or when no same-namespace, non-structural parent reaches it over a
	 * family-transmitting edge; an edge without a role is judged as LINEAGE.
	 */
	private static boolean hasNoNativeParent(
		final GraphNode node, final String addon, final Map<String, LineageEdgeRole> roles)
	{
		return node == null || node.parents().stream().noneMatch(parent ->
			addon.equals(namespace(parent))
				&& !isStructural(parent)
				&& roles.getOrDefault(edgeKey(parent, node.id()),
					LineageEdgeRole.LINEAGE).transmitsFamily());
	}

	/**
	 * Checks both directions because the walk visits parents and children, so an edge is judged
	 * the same whichever end it is reached from; an absent role never blocks.
	 */
	private static boolean transmitsFamily(
		final String first, final String second, final Map<String, LineageEdgeRole> roles)
	{
		final LineageEdgeRole forward = roles.get(edgeKey(first, second));
		final LineageEdgeRole reverse = roles.get(edgeKey(second, first));
		return (forward == null || forward.transmitsFamily())
			&& (reverse == null || reverse.transmitsFamily());
	}

	private static boolean isStructural(final String id)
	{
		return CrossEvolutionConfig.isStructuralOnly(id);
	}

	/**
	 * This exact edge is always structural, whatever the configuration says.
	 */
	private static boolean isKnownStructuralTransition(
		final String parentId, final String childId)
	{
		return "mortal_cultivation:wastelander_race".equals(parentId)
			&& "tensura:human".equals(childId);
	}

	/**
	 * Text before the first colon, or empty when the id has none.
	 */
	private static String namespace(final String id)
	{
		final int separator = id.indexOf(':');
		return separator < 0 ? "" : id.substring(0, separator);
	}

	/**
	 * Score rises 0.025 per point of the best family score and is capped at 0.98. Example: best 4
	 * gives 0.96, best 5 or more gives 0.98.
	 */
	private static ResolvedFamily resolvedDirect(final String id, final DirectMatch match)
	{
		final int best = match.scores().values().stream().mapToInt(Integer::intValue).max().orElse(0);
		final double score = Math.min(0.98, 0.86 + best * 0.025);
		final List<String> evidence = new ArrayList<>();
		evidence.add("winner=name");
		evidence.addAll(match.evidence());
		return new ResolvedFamily(match.primary(), match.families(), confidence(score), score,
			true, id, List.copyOf(evidence));
	}

	/**
	 * Scored from the node's own name match exactly as a direct win, but with the root's family as
	 * primary.
	 */
	private static ResolvedFamily alignedToRoot(
		final String id, final DirectMatch own, final DirectMatch rootMatch, final String root)
	{
		final int best = own.scores().values().stream().mapToInt(Integer::intValue).max().orElse(0);
		final double score = Math.min(0.98, 0.86 + best * 0.025);
		final List<String> evidence = new ArrayList<>();
		evidence.add("lineage-family-alignment");
		evidence.add("source=" + root);
		evidence.add("root-family=" + rootMatch.primary().name().toLowerCase(Locale.ROOT));
		evidence.addAll(own.evidence());
		return new ResolvedFamily(rootMatch.primary(), own.families(), confidence(score), score,
			true, id, List.copyOf(evidence));
	}

	/**
	 * Inherited results are never direct and name the ancestor, branch or root they came from as
	 * source.
	 */
	private static ResolvedFamily inherited(
		final DirectMatch match, final String source, final double score, final String reason)
	{
		final List<String> evidence = new ArrayList<>();
		evidence.add(reason);
		evidence.add("source=" + source);
		evidence.addAll(match.evidence());
		return new ResolvedFamily(match.primary(), match.families(), confidence(score), score,
			false, source, evidence);
	}

	/**
	 * Each of these tokens adds 6 to its weight in scoreTokens. Example: an id path of lich gives
	 * UNDEAD 2 + 6 = 8.
	 */
	private static final Set<String> ARCHETYPE_TOKENS = Set.of(
		"returner", "aspectborn", "aspect", "memoryborn", "forgotten", "excelsius",
		"mythos", "manas", "einherjar", "parallel", "archdemon", "archangel",
		"lich", "dragonoid", "vampire", "seraph", "slayer", "hunter", "champion",
		"sentinel");

	/**
	 * Id-path tokens weigh 2 and display-name tokens 3, so a word in both counts twice. Example:
	 * id x:fire_spirit named Fire Spirit gives SPIRIT 5. Primary is the top score, ties going to
	 * the lower enum ordinal; families keep every family scoring at least 2 and within 3 of the
	 * best, ordered by score then ordinal.
	 */
	private static DirectMatch direct(final GraphNode node)
	{
		final Set<String> idTokens = tokens(path(node.id()));
		final Set<String> nameTokens = tokens(node.displayName());
		final Map<RaceFamily, Integer> scores = new EnumMap<>(RaceFamily.class);
		final Map<RaceFamily, Set<String>> matched = new EnumMap<>(RaceFamily.class);
		scoreTokens(idTokens, 2, scores, matched);
		scoreTokens(nameTokens, 3, scores, matched);
		if (scores.isEmpty())
			return DirectMatch.none();
		final int best = scores.values().stream().mapToInt(Integer::intValue).max().orElse(0);
		RaceFamily primary = scores.entrySet().stream()
			.max(Comparator.<Map.Entry<RaceFamily, Integer>>comparingInt(Map.Entry::getValue)
				.thenComparing(entry -> -entry.getKey().ordinal()))
			.map(Map.Entry::getKey).orElse(RaceFamily.UNKNOWN);
		// A weapon whose name also carries "soul" is a living weapon, not a spirit.
		if (scores.containsKey(RaceFamily.LIVING_WEAPON)
			&& matched.getOrDefault(RaceFamily.SPIRIT, Set.of()).contains("soul"))
			primary = RaceFamily.LIVING_WEAPON;
		final Set<RaceFamily> families = new LinkedHashSet<>();
		scores.entrySet().stream()
			.filter(entry -> entry.getValue() >= 2 && entry.getValue() >= best - 3)
			.sorted(Map.Entry.<RaceFamily, Integer>comparingByValue().reversed()
				.thenComparing(entry -> entry.getKey().ordinal()))
			.forEach(entry -> families.add(entry.getKey()));
		final List<String> evidence = new ArrayList<>();
		families.forEach(family -> evidence.add("name-token:" + family.name().toLowerCase(Locale.ROOT)
			+ "=" + String.join(",", matched.getOrDefault(family, Set.of()))));
		return new DirectMatch(primary, families, scores, evidence);
	}

	/**
	 * Tokens arrive as a set, so a word repeated in one string is scored once; a token mapped to
	 * several families adds its weight to each.
	 */
	private static void scoreTokens(
		final Set<String> tokens, final int weight,
		final Map<RaceFamily, Integer> scores,
		final Map<RaceFamily, Set<String>> matched)
	{
		for (final String token : tokens)
		{
			int tokenWeight = weight;
			// Archetype tokens weigh far more than ordinary keywords.
			if (ARCHETYPE_TOKENS.contains(token))
				tokenWeight += 6;
			for (final RaceFamily family : KEYWORDS.getOrDefault(token, Set.of()))
			{
				scores.merge(family, tokenWeight, Integer::sum);
				matched.computeIfAbsent(family, ignored -> new LinkedHashSet<>()).add(token);
			}
		}
	}

	/**
	 * Breadth-first over parents, level by level. A matching ancestor is not expanded further, and
	 * once a match is found nothing deeper is examined, so all matches share the smallest
	 * distance. Among them the highest primary score wins, ties going to the smallest id. Parent
	 * ids absent from the graph are queued but not expanded; the seen set stops cycles.
	 */
	private static AncestorMatch nearestAncestor(
		final String start, final Map<String, GraphNode> nodes, final Map<String, DirectMatch> direct)
	{
		final Deque<AncestorMatch> queue = new ArrayDeque<>();
		final GraphNode node = nodes.get(start);
		if (node == null)
			return null;
		node.parents().stream().sorted().forEach(id ->
			queue.add(new AncestorMatch(id, direct.get(id), 1)));
		final Set<String> seen = new HashSet<>();
		int foundDistance = Integer.MAX_VALUE;
		final List<AncestorMatch> found = new ArrayList<>();
		while (!queue.isEmpty())
		{
			final AncestorMatch current = queue.removeFirst();
			if (current.distance() > foundDistance
				|| !seen.add(current.id()))
				continue;
			if (current.match() != null && !current.match().empty())
			{
				foundDistance = current.distance();
				found.add(current);
				continue;
			}
			final GraphNode parent = nodes.get(current.id());
			if (parent != null)
				parent.parents().stream().sorted().forEach(id ->
					queue.addLast(new AncestorMatch(id, direct.get(id), current.distance() + 1)));
		}
		return found.stream().max(Comparator
			.comparingInt((AncestorMatch value) ->
				value.match().scores().getOrDefault(value.match().primary(), 0))
			.thenComparing(AncestorMatch::id, Comparator.reverseOrder()))
			.orElse(null);
	}

	/**
	 * Finds the nearest lineage ancestor that already resolves to {@code expected}
	 * from its own name tokens.
	 */
	private static AncestorMatch nearestAncestorInFamily(
		final String start,
		final Map<String, GraphNode> nodes,
		final Map<String, DirectMatch> direct,
		final RaceFamily expected)
	{
		final Deque<AncestorMatch> queue = new ArrayDeque<>();
		final GraphNode node = nodes.get(start);
		if (node == null)
			return null;
		node.parents().stream().sorted().forEach(id ->
			queue.add(new AncestorMatch(id, direct.get(id), 1)));
		final Set<String> seen = new HashSet<>();
		while (!queue.isEmpty())
		{
			final AncestorMatch current = queue.removeFirst();
			if (!seen.add(current.id()))
				continue;
			if (current.match() != null && current.match().primary() == expected)
				return current;
			final GraphNode parent = nodes.get(current.id());
			if (parent != null)
				parent.parents().stream().sorted().forEach(id ->
					queue.addLast(new AncestorMatch(id, direct.get(id), current.distance() + 1)));
		}
		return null;
	}

	/**
	 * True when a match is spirit-only and made up solely of ghost, phantom or
	 * specter aliases.
	 */
	private static boolean isAmbiguousSpiritAlias(final DirectMatch match)
	{
		if (match == null || match.primary() != RaceFamily.SPIRIT || match.families().size() != 1)
			return false;
		return match.evidence().stream()
			.filter(entry -> entry.startsWith("name-token:spirit="))
			.flatMap(entry -> List.of(entry.substring(entry.indexOf('=') + 1).split(",")).stream())
			.allMatch(AMBIGUOUS_SPIRIT_ALIASES::contains);
	}

	/**
	 * Returns the first ancestor in breadth-first order whose description produced any match.
	 */
	private static AncestorMatch nearestDescriptionAncestor(
		final String start,
		final Map<String, GraphNode> nodes,
		final Map<String, DirectMatch> descriptions)
	{
		final Deque<AncestorMatch> queue = new ArrayDeque<>();
		final GraphNode node = nodes.get(start);
		if (node == null)
			return null;
		node.parents().stream().sorted().forEach(id ->
			queue.add(new AncestorMatch(id, descriptions.get(id), 1)));
		final Set<String> seen = new HashSet<>();
		while (!queue.isEmpty())
		{
			final AncestorMatch current = queue.removeFirst();
			if (!seen.add(current.id()))
				continue;
			if (current.match() != null && !current.match().empty())
				return current;
			final GraphNode parent = nodes.get(current.id());
			if (parent != null)
				parent.parents().stream().sorted().forEach(id ->
					queue.addLast(new AncestorMatch(id, descriptions.get(id),
						current.distance() + 1)));
		}
		return null;
	}

	private record AncestorMatch(String id, DirectMatch match, int distance) { }

	/**
	 * Upper-cases and turns hyphens and spaces into underscores, so living-weapon or living weapon
	 * becomes LIVING_WEAPON; a value naming no constant yields null and the heuristics run
	 * instead.
	 */
	private static RaceFamily configuredOverride(final ResourceLocation id)
	{
		final String raw = CrossEvolutionConfig.familyOverride(id);
		if (raw == null || raw.isBlank())
			return null;
		try
		{
			return RaceFamily.valueOf(raw.trim().toUpperCase(Locale.ROOT)
				.replace('-', '_').replace(' ', '_'));
		}
		catch (final IllegalArgumentException ignored)
		{
			return null;
		}
	}

	/**
	 * Tests only the path; the beast checks are substring tests, not whole-token matches.
	 */
	private static RaceFamily mortalCultivationFamily(final ResourceLocation id)
	{
		if (id == null || !"mortal_cultivation".equals(id.getNamespace()))
			return null;
		final String path = id.getPath();
		if (path.startsWith("demonic_"))
			return RaceFamily.DEMON;
		if (path.contains("monkey") || path.contains("ape")
			|| path.contains("wukong") || path.contains("macaque"))
			return RaceFamily.BEAST;
		// Every other form is humanoid.
		return RaceFamily.HUMANOID;
	}

	/**
	 * Only the first clause counts: a slime who became a demon keeps just a slime, giving SLIME.
	 * Description keywords weigh 4, and only the primary family is kept.
	 */
	private static DirectMatch description(final String value)
	{
		final String normalized = normalize(value);
		if (normalized.isBlank())
			return DirectMatch.none();
		// Only the identity phrase before a transformation clause counts, so
		// ancestry does not overwrite the description's own identity.
		final String identity = normalized.split(
			"\\b(?:that|who|which|descended|became|become|evolved|turned|transformed)\\b", 2)[0];
		final Set<String> identityTokens = tokens(identity);
		final Map<RaceFamily, Integer> scores = new EnumMap<>(RaceFamily.class);
		final Map<RaceFamily, Set<String>> matched = new EnumMap<>(RaceFamily.class);
		scoreTokens(identityTokens, 4, scores, matched);
		if (!scores.isEmpty())
		{
			final RaceFamily primary = scores.entrySet().stream()
				.max(Comparator.<Map.Entry<RaceFamily, Integer>>comparingInt(Map.Entry::getValue)
					.thenComparing(entry -> -entry.getKey().ordinal()))
				.map(Map.Entry::getKey).orElse(RaceFamily.UNKNOWN);
			return new DirectMatch(primary, Set.of(primary), Map.copyOf(scores),
				List.of("description-identity=" + primary.name().toLowerCase(Locale.ROOT)));
		}
		// Without an identity keyword, at least two aquatic cues are required;
		// a single cue is too weak to classify on.
		int aquaticCues = 0;
		for (final String cue : Set.of("water", "aquatic", "fish", "ocean", "sea",
			"marine", "swim", "swimming", "gill", "gills", "hydraulic"))
			if (tokens(normalized).contains(cue))
				aquaticCues++;
		if (aquaticCues >= 2)
			return new DirectMatch(RaceFamily.AQUATIC, Set.of(RaceFamily.AQUATIC),
				Map.of(RaceFamily.AQUATIC, aquaticCues), List.of(
					"description-context=aquatic", "aquatic-cues=" + aquaticCues));
		return DirectMatch.none();
	}

	/**
	 * Share is the top family's count over all named nodes under the same root. Example: 3 DEMON
	 * and 2 BEAST give DEMON, support 3, share 0.60, which qualifies and scores 0.676.
	 */
	private static Map<String, LineageVote> lineageVotes(
		final Set<String> ids, final Map<String, DirectMatch> direct,
		final Map<String, ResolvedLineage> lineages)
	{
		final Map<String, Map<RaceFamily, Integer>> counts = new HashMap<>();
		final Map<String, Integer> totals = new HashMap<>();
		for (final String id : ids)
		{
			final ResolvedLineage lineage = lineages.get(id);
			final DirectMatch match = direct.get(id);
			if (lineage == null || match == null || match.empty())
				continue;
			counts.computeIfAbsent(lineage.primaryRoot(), ignored -> new EnumMap<>(RaceFamily.class))
				.merge(match.primary(), 1, Integer::sum);
			totals.merge(lineage.primaryRoot(), 1, Integer::sum);
		}
		final Map<String, LineageVote> result = new HashMap<>();
		counts.forEach((root, familyCounts) -> familyCounts.entrySet().stream()
			.max(Map.Entry.<RaceFamily, Integer>comparingByValue()
				.thenComparing(entry -> -entry.getKey().ordinal()))
			.ifPresent(best -> result.put(root, new LineageVote(best.getKey(), best.getValue(),
				(double) best.getValue() / totals.getOrDefault(root, 1)))));
		return result;
	}

	/**
	 * Maps a score to a label: 0.80 or more is HIGH, 0.60 or more MEDIUM, anything lower LOW.
	 */
	private static String confidence(final double score)
	{
		return score >= 0.80 ? "HIGH" : score >= 0.60 ? "MEDIUM" : "LOW";
	}

	private record LineageVote(RaceFamily family, int support, double share) { }

	private static String path(final String id)
	{
		final int separator = id.indexOf(':');
		return separator < 0 ? id : id.substring(separator + 1);
	}

	/**
	 * Runs of characters other than a to z and 0 to 9 become single spaces after normalizing.
	 * Example: Fire-Spirit_II gives fire, spirit, ii; a blank leading token from the split is
	 * dropped.
	 */
	private static Set<String> tokens(final String value)
	{
		final String normalized = normalize(value).replaceAll("[^a-z0-9]+", " ");
		final Set<String> result = new LinkedHashSet<>();
		for (final String token : normalized.split(" +"))
			if (!token.isBlank())
				result.add(token);
		return result;
	}

	/**
	 * NFD splits accented letters into base letter plus combining mark, and the marks are then
	 * removed, so Élfe becomes elfe; null becomes empty text.
	 */
	private static String normalize(final String value)
	{
		return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
			.replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}

	/**
	 * Tokens match whole words only, so man does not hit mantis. Shared tokens, such as automaton
	 * for CONSTRUCT and MACHINE or tiefling for DEMON and HUMANOID, end up mapped to both; the
	 * result and each family set are immutable copies.
	 */
	private static Map<String, Set<RaceFamily>> keywords()
	{
		final Map<String, Set<RaceFamily>> map = new HashMap<>();
		add(map, RaceFamily.SLIME, "slime", "ooze", "viscous", "gelatinous");
		add(map, RaceFamily.DRAGON, "dragon", "dragonewt", "dragonkin", "dragonoid",
			"dracon", "draconic", "draconian", "dragonia", "wyrm", "wyvern", "hydra",
			"lindworm");
		add(map, RaceFamily.CHIMERA, "chimera", "chimeran");
		add(map, RaceFamily.DEMON, "demon", "demonic", "devil", "fiend", "daemon", "oni",
			"succubus", "incubus", "archdemon", "infernal", "tiefling");
		add(map, RaceFamily.UNDEAD, "undead", "skeleton", "zombie", "lich", "vampire",
			"ghoul", "wight", "revenant", "draugr", "mummy", "bloodfiend", "deathling",
			"reaper", "arrancar", "hollow", "menos", "jiangshi");
		add(map, RaceFamily.SPIRIT, "spirit", "elemental", "djinn", "genie", "sylph",
			"ifrit", "undine", "wisp", "phantom", "ghost", "specter", "spectre",
			"salamander", "fantasuma", "genasi", "soul");
		add(map, RaceFamily.CELESTIAL, "angel", "archangel", "seraph", "seraphim",
			"cherub", "celestial", "heavenly", "valkyrie", "goddess", "flugel", "fallen",
			"godling", "demigod", "deity", "godborn");
		add(map, RaceFamily.FEY, "fairy", "fae", "dokkaebi", "pixie", "sprite", "sidhe");
		// Only unambiguous animal words belong here; broad words would
		// misclassify unrelated names.
		add(map, RaceFamily.BEAST, "beast", "beastfolk", "wolf", "werewolf", "direwolf",
			"fox", "kitsune", "cat", "feline", "lion", "tiger", "bear", "boar",
			"rabbit", "hare", "rat", "mouse", "canine", "hound", "dog", "horse",
			"centaur", "minotaur", "bovine", "ape", "monkey", "gorilla", "panther",
			"leopard", "jaguar", "hyena", "jackal", "raccoon", "tanuki", "kobold");
		add(map, RaceFamily.INSECT, "insect", "bug", "beetle", "mantis", "ant", "bee",
			"wasp", "hornet", "spider", "scorpion", "butterfly", "moth", "fly", "mosquito",
			"cicada", "locust", "grasshopper", "cockroach", "worm", "centipede", "millipede",
			"arachnid", "arachne", "taratect");
		add(map, RaceFamily.ABERRATION, "aberration", "beholder", "gazer", "gauth", "mindwitness",
			"eldritch");
		add(map, RaceFamily.CONSTRUCT, "construct", "constructed", "shardling", "crystal",
			"crystalline", "golem", "automaton");
		add(map, RaceFamily.LIVING_WEAPON, "weapon", "deathscythe", "deathweapon");
		add(map, RaceFamily.MACHINE, "machine", "mechanical", "automaton", "android",
			"cyborg", "robot", "artificial");
		add(map, RaceFamily.PLANT, "plant", "treant", "dryad", "flower", "floral",
			"fungus", "fungal", "mushroom", "myconid", "vine");
		add(map, RaceFamily.AQUATIC, "aquatic", "fish", "merfolk", "shark", "mermaid",
			"merman", "siren", "kraken", "leviathan", "frog", "axolotl", "squid", "octopus", "crab");
		add(map, RaceFamily.AVIAN, "avian", "bird", "eagle", "hawk", "falcon", "owl",
			"raven", "crow", "harpy", "phoenix");
		add(map, RaceFamily.GIANT, "giant", "titan", "cyclops", "colossus");
		add(map, RaceFamily.ALIEN, "alien", "saiyan", "otsutsuki");
		add(map, RaceFamily.PARASITIC, "parasite", "parasitic", "symbiote");
		add(map, RaceFamily.ARCANE, "arcane", "scholar", "sorcerer", "witch", "hexborn", "meister", "warlock", "mage", "wizard");
		add(map, RaceFamily.SHADOW, "shadow", "shadowwalker", "voidwalker", "erebus");
		add(map, RaceFamily.COSMIC, "cosmic", "astral", "stellar", "outer", "voidborn");
		add(map, RaceFamily.OTHERWORLDLY, "returner", "aspectborn", "aspect", "memoryborn",
			"forgotten", "excelsius", "mythos", "manas", "einherjar", "parallel",
			"sleeper", "slayer", "hunter", "champion", "sentinel");
		add(map, RaceFamily.HUMANOID, "human", "humanoid", "dwarf", "elf", "goblin", "hobgoblin",
			"orc", "ogre", "kijin", "lizardman", "halfling", "player", "man", "tiefling");
		final Map<String, Set<RaceFamily>> immutable = new HashMap<>();
		map.forEach((token, families) -> immutable.put(token, Set.copyOf(families)));
		return Map.copyOf(immutable);
	}

	/**
	 * Keeps insertion order per token before keywords() copies each set.
	 */
	private static void add(
		final Map<String, Set<RaceFamily>> map, final RaceFamily family, final String... tokens)
	{
		for (final String token : tokens)
			map.computeIfAbsent(token, ignored -> new LinkedHashSet<>()).add(family);
	}

	/**
	 * Name or description match. Within this class empty() is true only for none(), since every
	 * other construction has at least the primary in families.
	 */
	private record DirectMatch(RaceFamily primary, Set<RaceFamily> families,
		Map<RaceFamily, Integer> scores, List<String> evidence)
	{
		static DirectMatch none()
		{
			return new DirectMatch(RaceFamily.UNKNOWN, Set.of(), Map.of(), List.of());
		}

		boolean empty() { return this.families.isEmpty(); }
	}
}

/*
 * Shows the race evolution graph from CrossEvolutionServices.scan in one of two views: family
 * bands with tier columns, or a radial constellation. The player can pan, zoom, search, filter
 * labels and select a race, then send track or evolve requests to the server. init reads the
 * player's race, scans, loads saved view preferences and builds the graph. buildNetwork, or
 * buildConstellation for the radial view, refills the shared node, edge and lookup collections
 * whenever the view, scope, collapse state or current race changes. Each frame, rendering and
 * input hit-testing read those collections through one world-to-screen transform built from panX,
 * panY and zoom. savePrefs writes view state to a properties file on most changes and again on
 * close.
 */
package dev.jaldevik.crossevolution.client;

import dev.architectury.networking.NetworkManager;
import dev.jaldevik.crossevolution.CrossEvolutionServices;
import dev.jaldevik.crossevolution.config.CrossEvolutionConfig;
import dev.jaldevik.crossevolution.data.CrossEvolutionData;
import dev.jaldevik.crossevolution.engine.CrossEvolutionEngine;
import dev.jaldevik.crossevolution.family.FamilyResolver;
import dev.jaldevik.crossevolution.family.LineageEdgeRole;
import dev.jaldevik.crossevolution.family.RaceFamily;
import dev.jaldevik.crossevolution.network.RequestMapEvolutionPacket;
import dev.jaldevik.crossevolution.scan.RaceCatalogEntry;
import dev.jaldevik.crossevolution.scan.RaceScanResult;
import dev.jaldevik.crossevolution.stage.RaceGrantProfile;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.client.screen.EvolutionScreen;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.fml.loading.FMLPaths;

public final class EvolutionMapScreen extends Screen {
  /**
   * Packed ARGB colours for text and race-state outlines. stateOutline chooses among CURRENT,
   * SELECTED, NATURAL, ORIGINAL, AVAILABLE and MUTED in that priority order.
   */
  private static final int BORDER_BRIGHT = -7419162;
  private static final int TEXT = -3675917;
  private static final int MUTED = -9794918;
  private static final int CURRENT = -11173;
  private static final int AVAILABLE = -12003957;
  private static final int NATURAL = -11158296;
  private static final int ORIGINAL = -2957595;
  private static final int SELECTED = -6596170;
  /**
   * Band-view node size and spacing, in world units. A tier column steps NODE_W + COLUMN_GAP = 152
   * and a row steps NODE_H + ROW_GAP = 23, so a tier 3 node starts at x 22 + 2 * 152 = 326.
   */
  private static final int NODE_W = 108;
  private static final int NODE_H = 16;
  private static final int COLUMN_GAP = 44;
  private static final int ROW_GAP = 7;

  private final Screen parent;
  private LocalPlayer player;
  private ManasRaceInstance current;
  /**
   * Result of the last scan. It stays null until init runs with a player, and the builders and
   * search return early while it is null.
   */
  private RaceScanResult graph;
  /**
   * Constellation label filter. cycleNameFilter steps through it in declaration order, and the
   * prefs file stores it by constant name.
   */
  enum NameFilter { ALL, MY_LINEAGE, FAMILY, TIER, MY_TIER_RANGE, TRACKABLE, DIRECT, FULL_TREE }

  /**
   * Drawable, hoverable nodes of the active view. Anchors of collapsed families live only in
   * collapsedAnchors, so they are never drawn as boxes and cannot be hovered.
   */
  private final List<MapNode> nodes = new ArrayList<>();
  private final List<MapEdge> edges = new ArrayList<>();
  private final List<FamilyBand> familyBands = new ArrayList<>();
  /**
   * Id-to-node lookup, filled in build order. Edges, focus, route drawing and the restored
   * selection use it to tell whether a race is currently on the map.
   */
  private final Map<String, MapNode> nodesById = new LinkedHashMap<>();
  /**
   * One anchor per collapsed family. Edges that touch a hidden race attach to this anchor instead.
   */
  private final Map<RaceFamily, MapNode> collapsedAnchors = new EnumMap<>(RaceFamily.class);
  // True isolates: races with no parents and no children in the graph.
  private final Set<String> isolatedRoots = new HashSet<>();
  /**
   * Every non-excluded race that is a native next step or passes isLegalCandidate. It therefore
   * covers all non-excluded members of natural.
   */
  private final Set<String> trackable = new HashSet<>();
  /**
   * Races the engine reports as native next steps of the current race. Both sets are refilled by
   * buildNetwork and stay empty while there is no current race.
   */
  private final Set<String> natural = new HashSet<>();
  /**
   * Race inspections keyed by id, shared by hover tooltips and the details panel. buildNetwork
   * clears all of it; select removes only the newly selected race.
   */
  private final Map<String, RaceDetails> detailsCache = new HashMap<>();
  /**
   * At most 200 search matches, in the order updateSearch sorts them.
   */
  private final List<RaceCatalogEntry> searchResults = new ArrayList<>();

  private EditBox search;
  private Button backButton;
  private Button trackButton;
  private Button evolveButton;
  private RaceCatalogEntry selected;
  private CrossEvolutionEngine.RoutePlan selectedRoute;
  /**
   * One-line feedback shown at the bottom of the details panel. It holds resolved text, not a
   * Component.
   */
  private String status = "";
  /**
   * World coordinate shown at the top-left of the map viewport. screenX and screenY map a world
   * point to mapX + 4 + (world - pan) * zoom.
   */
  private double panX;
  private double panY;
  private double zoom = 1.2;
  private boolean dragging;
  private double lastMouseX;
  private double lastMouseY;
  /**
   * Pixel offset of the details content. It is floored at 0 in mouseScrolled and capped at the
   * measured overflow in renderDetails.
   */
  private int detailsScroll;
  private int detailsContentHeight;
  /**
   * Counted down once per render call, so it measures frames, not game ticks. The action buttons
   * stay disabled until it reaches 0.
   */
  private int actionCooldown;
  // Family lanes that are collapsed to a single anchor node, and the clickable
  // header hit-boxes produced during the most recent render.
  private final Set<RaceFamily> collapsedFamilies = new HashSet<>();
  private final List<BandHit> bandHeaderHits = new ArrayList<>();

  // Constellation (evolution-chart) view state.
  private boolean constellationView;
  private ConstellationLayout.Scope constellationScope = ConstellationLayout.Scope.CONNECTED;
  /**
   * Layout of the whole non-excluded pool, not only the visible part, so positions stay the same
   * when the scope changes.
   */
  private ConstellationLayout.Result constellation;
  private Button viewButton;
  private Button scopeButton;
  private NameFilter nameFilter = NameFilter.ALL;
    private RaceFamily familyFilter = RaceFamily.UNKNOWN;
  /**
   * Tier shown by the TIER name filter. It stays in 1..7 through cycleTierFilter and the clamp in
   * loadPrefs.
   */
  private int tierFilter = 1;
  /**
   * Ids whose labels pass nameFilter, recomputed by computeNameVisible after each rebuild or
   * filter change.
   */
  private final Set<String> nameVisible = new HashSet<>();

  private Button nameFilterButton;
  private Button familyDropdownButton;
  private Button tierDropdownButton;
  private boolean familyDropdownOpen;
  private boolean tierDropdownOpen;
  private Button collapseAllButton;
  private Button searchDrawerButton;
  private Button detailsDrawerButton;
  /**
   * Panel rectangles and the WIDE or narrower mode for the current window size. In the narrower
   * modes the search and details panels become drawers over the map.
   */
  private EvolutionMapUiLayout.Layout uiLayout;
  private boolean searchDrawerOpen;
  private boolean detailsDrawerOpen;
  private RaceFamily hoveredFamily;
  // Every race reachable from the current one through parent and child links.
  private final Set<String> nativeTree = new HashSet<>();

  /**
   * Preferences file in the loader's config directory. loadPrefs reads it and savePrefs rewrites
   * it in full.
   */
  private static final Path PREFS_FILE = FMLPaths.CONFIGDIR.get().resolve("cross-evolution-map.properties");

  /**
   * Static so saved values outlive a screen instance. The constructor clears it so every new
   * screen rereads the file, while a repeated init on the same instance does not.
   */
  private static boolean prefsLoaded;
  /**
   * Values read from the file. NaN marks a missing pan or zoom, and an empty string a missing
   * selection.
   */
  private static String savedSelected = "";
  private static double savedPanX = Double.NaN;
  private static double savedPanY = Double.NaN;
  private static double savedZoom = Double.NaN;
  private static boolean savedConstellation;
  private static ConstellationLayout.Scope savedScope = ConstellationLayout.Scope.CONNECTED;

  private int margin;
  private int headerY;
  private int leftX;
  private int leftW;
  private int mapX;
  private int mapY;
  private int mapW;
  private int mapH;
  private int rightX;
  private int rightW;

  public EvolutionMapScreen(final Screen parent) {
    super(Component.translatable("cross_evolution.map.title"));
    this.parent = parent;
    // Without this reset, a second opening would skip loadPrefs and keep the view fields at their
    // defaults.
    prefsLoaded = false;  // force re-read on every map open
  }

  @Override
  protected void init() {
    // Order matters here. The race is read before the layout, the scan must precede loadPrefs
    // because the default collapse set needs the current family, and loadPrefs must precede
    // buildNetwork because it sets the view and collapsed families.
    player = Minecraft.getInstance().player;
    ManasRaceInstance initialRace;
    // Any throwable from the race lookup is treated as having no race, so the map opens without a
    // focus.
    try {
      initialRace = player == null ? null : RaceAPI.getRaceFrom(player).getRace().orElse(null);
    } catch (Throwable ignored) {
      initialRace = null;
    }
    current = initialRace;
    // Widget positions below depend on these layout fields, so layout comes first.
    calculateLayout();
    if (player != null) {
      graph = CrossEvolutionServices.scan(player);
      loadPrefs();
      buildNetwork();
      computeNameVisible();
      // A constellation restored from prefs is fitted to the panel at once; the band view instead
      // relies on the selection restore at the end.
      if (constellationView) fitConstellation();
    }

    final int margin = this.margin;
    // The box is at least 70 pixels wide even when the panel is narrower, and it sits 23 pixels
    // under the header to leave room for the title.
    search = new EditBox(font, this.leftX + 7, headerY + 23, Math.max(70, this.leftW - 14), 18,
        Component.translatable("cross_evolution.map.search"));
    search.setHint(Component.translatable("cross_evolution.map.search"));
    search.setBordered(false);
    search.setTextColor(TEXT);
    search.setTextColorUneditable(MUTED);
    search.setResponder(this::updateSearch);
    addRenderableWidget(search);

    backButton = addRenderableWidget(new GlassButton(margin + 6, height - margin - 23, 72, 18,
        Component.translatable("gui.back"), button -> onClose()));
    final int actionGap = 5;
    // Each action button takes half of the details panel minus the gap, but never less than 72.
    // For example, rightW 200 gives (200 - 14 - 5) / 2 = 90.
    final int actionWidth = Math.max(72, (this.rightW - 14 - actionGap) / 2);
    trackButton = addRenderableWidget(new GlassButton(this.rightX + 7, height - margin - 23, actionWidth, 18,
        Component.translatable("cross_evolution.map.track"), button -> trackSelected()));
    evolveButton = addRenderableWidget(new GlassButton(this.rightX + 7 + actionWidth + actionGap, height - margin - 23,
        actionWidth, 18, Component.translatable("cross_evolution.map.evolve"), button -> evolveSelected()));
    trackButton.active = false;
    evolveButton.active = false;
    viewButton = addRenderableWidget(new GlassButton(this.mapX + 6, this.mapY + 4, 118, 16,
        Component.translatable(constellationView
            ? "cross_evolution.map.view_constellation" : "cross_evolution.map.view_bands"),
        button -> toggleView()));
    // Shares its spot with collapseAllButton. Their visibility is always opposite, because one
    // follows constellationView and the other its negation.
    scopeButton = addRenderableWidget(new GlassButton(this.mapX + 128, this.mapY + 4, 84, 16,
        Component.translatable(constellationScope == ConstellationLayout.Scope.CONNECTED
            ? "cross_evolution.map.scope_connected" : "cross_evolution.map.scope_all"),
        button -> toggleScope()));
    scopeButton.visible = constellationView;
     // Below the wide breakpoint the filter buttons shrink. For example, mapW 270 gives a names
     // button of max(58, min(80, 48)) = 58, while any mapW of 302 or more gives 80.
     boolean compact = width < EvolutionMapUiLayout.WIDE_BREAKPOINT;
     int filterBtnW = compact ? Math.max(58, Math.min(80, this.mapW - 222)) : 100;
     nameFilterButton = addRenderableWidget(new GlassButton(this.mapX + 216, this.mapY + 4, filterBtnW, 16,
         Component.translatable("cross_evolution.map.names", nameFilterLabel(nameFilter)),
         button -> cycleNameFilter()));
     nameFilterButton.visible = constellationView;
     // Filter dropdowns, shown only for the family and tier name filters.
     final boolean showFilters = constellationView
         && (nameFilter == NameFilter.FAMILY || nameFilter == NameFilter.TIER);
     familyDropdownButton = addRenderableWidget(new GlassButton(this.mapX + 6, this.mapY + 22, compact ? 80 : 100, 16,
         Component.translatable("cross_evolution.map.family_filter", familyLabel(familyFilter)),
         button -> cycleFamilyFilter()));
     familyDropdownButton.visible = showFilters;
     tierDropdownButton = addRenderableWidget(new GlassButton(this.mapX + (compact ? 89 : 109), this.mapY + 22,
         compact ? 50 : 60, 16,
         Component.translatable("cross_evolution.map.tier_filter", roman(tierFilter)),
         button -> cycleTierFilter()));
     tierDropdownButton.visible = showFilters;
    collapseAllButton = addRenderableWidget(new GlassButton(this.mapX + 128, this.mapY + 4, 100, 16,
        Component.translatable(allFamiliesCollapsed()
            ? "cross_evolution.map.expand_all" : "cross_evolution.map.collapse_all"),
        button -> toggleCollapseAll()));
    collapseAllButton.visible = !constellationView;
    searchDrawerButton = addRenderableWidget(new GlassButton(margin + 5, headerY + 2, 52, 16,
        Component.translatable("cross_evolution.map.search_button"), button -> toggleSearchDrawer()));
    detailsDrawerButton = addRenderableWidget(new GlassButton(width - margin - 57, headerY + 2, 52, 16,
        Component.translatable("cross_evolution.map.info_button"), button -> toggleDetailsDrawer()));
    // Drawer visibility must be set after every widget exists, because it flips the search box and
    // action buttons.
    updatePanelVisibility();
    // Fills the results list with every non-excluded race in ranked order before the player types
    // anything.
    updateSearch("");
  
    // Selection restore needs a current race. The remembered race wins only if it still has a node
    // in the current view, for example when it is not in a collapsed family.
    if (current != null) {
     final RaceCatalogEntry remembered = savedSelected.isBlank() || graph == null
         ? null : graph.entries().get(savedSelected);
     if (remembered != null && nodesById.containsKey(remembered.id())) {
       select(remembered, false);  // don't expand family - preserve collapse state
     } else {
       // The saved zoom is clamped to 0.25..2.0. The saved pan survives only when the current race
       // has no node, because select calls focus, which recentres the view.
       if (!Double.isNaN(savedZoom)) zoom = Math.max(0.25D, Math.min(2.0D, savedZoom));
       if (!Double.isNaN(savedPanX)) panX = savedPanX;
       if (!Double.isNaN(savedPanY)) panY = savedPanY;
       final RaceCatalogEntry currentEntry = graph == null ? null : graph.entries().get(current.getRaceId().toString());
         if (currentEntry != null && nodesById.containsKey(currentEntry.id())) {
           select(currentEntry, false);  // don't expand family on open
         } else {
           focus(current.getRaceId());
         }
     }
   }
  }

  /**
   * Copies the layout rectangles into plain fields so that rendering and hit-testing read them
   * without repeated record calls. init runs it again on every resize.
   */
  private void calculateLayout() {
     uiLayout = EvolutionMapUiLayout.calculate(width, height);
     margin = uiLayout.margin();
     headerY = uiLayout.headerY();
     leftX = uiLayout.search().x();
     leftW = uiLayout.search().width();
     mapX = uiLayout.map().x();
     mapY = uiLayout.map().y();
     mapW = uiLayout.map().width();
     mapH = uiLayout.map().height();
     rightX = uiLayout.details().x();
     rightW = uiLayout.details().width();
  }

  /**
   * In WIDE mode both side panels are always shown; in the other modes each one shows only while
   * its drawer toggle is open.
   */
  private boolean searchPanelVisible() {
    return uiLayout != null
        && (uiLayout.mode() == EvolutionMapUiLayout.Mode.WIDE || searchDrawerOpen);
  }

  private boolean detailsPanelVisible() {
    return uiLayout != null
        && (uiLayout.mode() == EvolutionMapUiLayout.Mode.WIDE || detailsDrawerOpen);
  }

  /**
   * In NARROW mode only one drawer may be open, so opening search closes details. The intermediate
   * mode allows both at once.
   */
  private void toggleSearchDrawer() {
    searchDrawerOpen = !searchDrawerOpen;
    if (searchDrawerOpen && uiLayout.mode() == EvolutionMapUiLayout.Mode.NARROW) {
      detailsDrawerOpen = false;
    }
    updatePanelVisibility();
  }

  private void toggleDetailsDrawer() {
    detailsDrawerOpen = !detailsDrawerOpen;
    if (detailsDrawerOpen && uiLayout.mode() == EvolutionMapUiLayout.Mode.NARROW) {
      searchDrawerOpen = false;
    }
    updatePanelVisibility();
  }

  /**
   * Reapplies drawer state to the widgets. A hidden search box also loses focus, so typing cannot
   * reach an invisible field.
   */
  private void updatePanelVisibility() {
    if (uiLayout == null) return;
    final boolean wide = uiLayout.mode() == EvolutionMapUiLayout.Mode.WIDE;
    if (search != null) {
      search.visible = searchPanelVisible();
      if (!search.visible && search.isFocused()) search.setFocused(false);
    }
    if (trackButton != null) trackButton.visible = detailsPanelVisible();
    if (evolveButton != null) evolveButton.visible = detailsPanelVisible();
    if (searchDrawerButton != null) {
      searchDrawerButton.visible = !wide;
      searchDrawerButton.setMessage(Component.translatable(
          searchDrawerOpen ? "cross_evolution.map.close_button" : "cross_evolution.map.search_button"));
    }
    if (detailsDrawerButton != null) {
      detailsDrawerButton.visible = !wide;
      detailsDrawerButton.setMessage(Component.translatable(
          detailsDrawerOpen ? "cross_evolution.map.close_button" : "cross_evolution.map.info_button"));
    }
  }

  /**
   * Rebuilds the whole graph for the active view. Every derived collection is cleared first, so
   * stale nodes, anchors or cached details never survive a change of view, collapse state or race.
   */
  private void buildNetwork() {
    nodes.clear();
    edges.clear();
    familyBands.clear();
    bandHeaderHits.clear();
    nodesById.clear();
    collapsedAnchors.clear();
    isolatedRoots.clear();
    trackable.clear();
    natural.clear();
    detailsCache.clear();
    // With no scan, the screen keeps empty collections and every renderer draws nothing.
    if (graph == null) return;

    if (current != null) {
      // natural and trackable are computed before the view branch, because both views colour nodes
      // by them.
      CrossEvolutionEngine.nativeNextIds(current.getRaceId(), player)
          .forEach(id -> natural.add(id.toString()));
      graph.entries().values().forEach(entry -> {
        ResourceLocation id = ResourceLocation.tryParse(entry.id());
        if (id != null && !CrossEvolutionConfig.isRaceExcluded(id)
            && (natural.contains(entry.id()) || CrossEvolutionEngine.isLegalCandidate(current, player, id))) {
          trackable.add(entry.id());
        }
      });
    }

    // The constellation has its own placement and edge rules; the band layout below is skipped.
    if (constellationView) {
      buildConstellation();
      return;
    }

    // Groups non-excluded races as family, then lineage root, then tier. Lineages keep insertion
    // order, but they are sorted by root id before layout.
    final Map<RaceFamily, Map<String, Map<Integer, List<RaceCatalogEntry>>>> grouped = new EnumMap<>(RaceFamily.class);
    graph.entries().values().stream()
        .filter(entry -> !CrossEvolutionConfig.isRaceExcluded(ResourceLocation.tryParse(entry.id())))
        .forEach(entry -> grouped
            .computeIfAbsent(entry.family().primary(), ignored -> new LinkedHashMap<>())
            .computeIfAbsent(entry.lineage().primaryRoot(), ignored -> new HashMap<>())
            .computeIfAbsent(entry.resolved().stage().tier(), ignored -> new ArrayList<>())
            .add(entry));
    // Families are ordered alphabetically by enum name, with UNKNOWN last because false sorts
    // before true.
    List<RaceFamily> families = grouped.keySet().stream()
        .sorted(Comparator.comparing((RaceFamily family) -> family == RaceFamily.UNKNOWN)
            .thenComparing(Enum::name))
        .toList();
    // The first band starts 42 world units down, which leaves space above its header strip drawn
    // at startY - 17.
    int worldY = 42;
    for (final RaceFamily family : families) {
      final int bandStart = worldY;
      final Map<String, Map<Integer, List<RaceCatalogEntry>>> lineages = grouped.get(family);
      final int familyRaces = lineages.values().stream().flatMap(m -> m.values().stream())
          .mapToInt(List::size).sum();
      // A collapsed family gets no per-race nodes, only an anchor and a short band.
      final boolean collapsed = collapsedFamilies.contains(family);
      if (!collapsed) {
      List<String> lineageIds = lineages.keySet().stream().sorted().toList();
      for (String lineageId : lineageIds) {
        Map<Integer, List<RaceCatalogEntry>> byTier = lineages.get(lineageId);
        // A lineage is as tall as its fullest tier column. For example, one race at tier 1 and
        // three at tier 2 give 3 rows.
        int lineageRows = Math.max(1, byTier.values().stream().mapToInt(List::size).max().orElse(1));
        // Only tiers 1 to 7 are laid out, so an entry with any other tier gets no node.
        for (int tier = 1; tier <= 7; tier++) {
          // Within a column, races sort by distance from the lineage root, then by display name
          // ignoring case, then by id, so the order is stable across rebuilds.
          List<RaceCatalogEntry> entries = byTier.getOrDefault(tier, List.of()).stream()
              .sorted(Comparator.comparingInt((RaceCatalogEntry entry) -> entry
                      .lineage().distanceFromRoot())
                  .thenComparing(RaceCatalogEntry::displayName, String.CASE_INSENSITIVE_ORDER)
                  .thenComparing(RaceCatalogEntry::id))
              .toList();
          for (int index = 0; index < entries.size(); index++) {
            RaceCatalogEntry entry = entries.get(index);
            // The x position depends only on tier, and the y position on the lineage's start plus
            // the row index. For example, tier 2, row 1 starting at y 42 lands at (174, 65).
            MapNode node = new MapNode(entry, 22 + (tier - 1) * (NODE_W + COLUMN_GAP),
                worldY + index * (NODE_H + ROW_GAP));
            nodes.add(node);
            nodesById.put(entry.id(), node);
          }
        }
        // The next lineage starts below the fullest column plus an 8-unit gap. Three rows advance
        // 3 * 23 + 8 = 77.
        worldY += lineageRows * (NODE_H + ROW_GAP) + 8;
      }
      // The band ends at the last lineage minus its trailing 8-unit gap, and is at least 16 units
      // tall even when the family has no laid-out rows.
      familyBands.add(new FamilyBand(family, bandStart, Math.max(bandStart + 16, worldY - 8),
          familyRaces, false));
      } else {
      // Collapsed lane: one representative anchor node that stands in for every
      // race of the family in edges.
      RaceCatalogEntry representative = lineages.values().stream()
          .flatMap(m -> m.values().stream()).flatMap(List::stream)
          .sorted(Comparator.comparing(RaceCatalogEntry::id)).findFirst().orElse(null);
      // The anchor uses the race with the smallest id and sits at x 22 on the band's first row.
      if (representative != null) {
        collapsedAnchors.put(family, new MapNode(representative, 22, bandStart));
      }
      familyBands.add(new FamilyBand(family, bandStart, bandStart + 16, familyRaces, true));
      }
      // Bands are separated by 24 units after an expanded family and 14 after a collapsed one.
      worldY += collapsed ? 14 : 24;
    }
    // Keys by the endpoint node ids after anchor substitution, so several hidden races feeding the
    // same visible race produce one connector.
    final Set<String> renderedTransitions = new HashSet<>();
    // Edges are derived from each child's parent list, so a parent absent from the scan gets no
    // edge.
    for (RaceCatalogEntry childEntry : graph.entries().values()) {
      MapNode child = nodesById.get(childEntry.id());
      boolean hiddenChild = false;
      if (child == null) {
        // A child without a node falls back to its family's anchor. If that family is not
        // collapsed either, for example an excluded race, the child is skipped.
        child = collapsedAnchors.get(childEntry.family().primary());
        hiddenChild = child != null;
      }
      if (child == null) continue;
      for (String parentId : childEntry.parents()) {
        MapNode parentNode = nodesById.get(parentId);
        RaceCatalogEntry parentEntry = graph.entries().get(parentId);
        boolean hiddenParent = false;
        if (parentNode == null && parentEntry != null) {
          parentNode = collapsedAnchors.get(parentEntry.family().primary());
          hiddenParent = parentNode != null;
        }
        // Edges with both ends inside collapsed families are dropped, including links inside one
        // collapsed family, which would otherwise loop on one anchor.
        if (parentNode == null || hiddenParent && hiddenChild) continue;
        // Never draw two identical transitions on top of one another.
        String renderedKey = parentNode.entry.id() + "->" + child.entry.id();
        // Set.add returns false on a repeat, which skips the second copy.
        if (!renderedTransitions.add(renderedKey)) continue;
        // The role is looked up with the real parent and child ids, not the anchor ids, so a
        // connector redirected to an anchor keeps its true role; a missing key counts as LINEAGE.
        LineageEdgeRole role = graph.edgeRoles().getOrDefault(
            FamilyResolver.edgeKey(parentId, childEntry.id()),
            LineageEdgeRole.LINEAGE);
        // A parent missing from the scan never counts as crossing a family.
        final boolean crossesFamily = parentEntry != null
            && parentEntry.family().primary() != childEntry.family().primary();
        // Cross-family, collapsed-lane and non-lineage connectors are drawn dotted.
        edges.add(new MapEdge(parentNode, child, null,
            crossesFamily || hiddenParent || hiddenChild || role != LineageEdgeRole.LINEAGE, false, role));
      }
    }
    // Mark true isolates: nodes with no parents and no children in the full graph.
    markTrueIsolates();
  }

   /**
    * Considers only nodes in the band layout, so races in collapsed families are never marked and
    * get no trunk.
    */
   private void markTrueIsolates() {
     for (MapNode node : nodes) {
       RaceCatalogEntry entry = node.entry;
       if (entry.parents().isEmpty() && entry.children().isEmpty())
         isolatedRoots.add(entry.id());
     }
   }

  // ----- Constellation view -----

  private void buildConstellation() {
    // Builds the radial view. Every non-excluded race is laid out, then only the ids allowed by
    // the scope are turned into nodes and edges.
    nodes.clear();
    edges.clear();
    familyBands.clear();
    nodesById.clear();
    nativeTree.clear();
    if (graph == null) {
      constellation = null;
      return;
    }
    // The pool also drops ids that do not parse as resource locations.
    final Map<String, RaceCatalogEntry> pool = new HashMap<>();
    for (final RaceCatalogEntry entry : graph.entries().values()) {
      final ResourceLocation id = ResourceLocation.tryParse(entry.id());
      if (id != null && !CrossEvolutionConfig.isRaceExcluded(id)) pool.put(entry.id(), entry);
    }
    final String currentId = current == null ? null : current.getRaceId().toString();
    computeNativeTree(pool, currentId);
    // The layout is computed over the full pool rather than the visible ids, so switching scope
    // shows or hides orbs without moving the others.
    constellation = ConstellationLayout.layout(pool); // layout of the whole pool
    final Set<String> visibleIds = new HashSet<>();
    // CONNECTED shows the current race, its full native tree, its native next steps and every
    // trackable race. ALL shows the whole pool.
    if (constellationScope == ConstellationLayout.Scope.CONNECTED) {
      for (final String id : pool.keySet()) {
        if (id.equals(currentId) || nativeTree.contains(id) || natural.contains(id)
            || trackable.contains(id)) visibleIds.add(id);
      }
    } else {
      visibleIds.addAll(pool.keySet());
    }
    // Layout positions whose id has no catalog entry are dropped silently.
    for (final ConstellationLayout.NodePos pos : constellation.nodes().values()) {
      if (!visibleIds.contains(pos.id())) continue;
      final RaceCatalogEntry entry = graph.entries().get(pos.id());
      if (entry == null) continue;
      final MapNode node = new MapNode(entry, pos.x(), pos.y());
      nodes.add(node);
      nodesById.put(entry.id(), node);
    }
    // An edge is shown only when both of its ends are visible.
    for (ConstellationLayout.Edge edge : constellation.edges()) {
      if (!visibleIds.contains(edge.from()) || !visibleIds.contains(edge.to())) continue;
      final MapNode from = nodesById.get(edge.from());
      final MapNode to = nodesById.get(edge.to());
      if (from != null && to != null) edges.add(new MapEdge(from, to, edge));
    }
  }

  /** Fill {@link #nativeTree}: every race reachable from the current one through
   * the full evolution DAG (parents and children), walking outward as far as
   * connections lead. */
  private void computeNativeTree(final Map<String, RaceCatalogEntry> pool, final String currentId) {
    // Does nothing without a current race or when that race is outside the pool, which leaves
    // nativeTree empty.
    if (currentId == null || !pool.containsKey(currentId)) return;
    final ArrayDeque<String> queue = new ArrayDeque<>();
    nativeTree.add(currentId);
    queue.add(currentId);
    while (!queue.isEmpty()) {
      final RaceCatalogEntry entry = pool.get(queue.poll());
      if (entry == null) continue;
      final List<String> neighbours = new ArrayList<>(entry.parents());
      if (entry.children() != null) neighbours.addAll(entry.children());
      for (final String neighbour : neighbours) {
        // Set.add doubles as the visited check, so each race is queued once even where the graph
        // has cycles or shared parents.
        if (neighbour != null && pool.containsKey(neighbour) && nativeTree.add(neighbour)) {
          queue.add(neighbour);
        }
      }
    }
  }

  /**
   * Fits the visible orbs into the panel. For example, orbs spanning x -200..200 and y -150..150
   * give a 460 by 360 extent; in a 400 by 300 view fitZoom is min(0.870, 0.833), so zoom becomes
   * 0.792 and panX becomes 0 - 400 / 1.583 = -252.6.
   */
  private void fitConstellation() {
    if (constellation == null || nodes.isEmpty()) return;
    // The 30 pixels removed from the height match the constellation viewport, which starts 24
    // pixels down to clear the button row.
    final double viewW = Math.max(1, mapW - 8);
    final double viewH = Math.max(1, mapH - 30);
    // Fit the extent of the visible nodes into the panel.
    double minX = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;
    for (final MapNode n : nodes) {
      minX = Math.min(minX, n.x);
      maxX = Math.max(maxX, n.x);
      minY = Math.min(minY, n.y);
      maxY = Math.max(maxY, n.y);
    }
    final double w = Math.max(10.0D, (maxX - minX) + 60.0D);
    final double h = Math.max(10.0D, (maxY - minY) + 60.0D);
    // The smaller ratio wins so both axes fit; the 60-unit padding keeps edge orbs and their
    // labels off the panel border.
    final double fitZoom = Math.min(viewW / w, viewH / h);
    // The 0.95 factor adds a margin, and the result is clamped to the constellation's 0.15..4.0
    // zoom range.
    zoom = Math.max(0.15D, Math.min(4.0D, fitZoom * 0.95D));
    // Pan so the middle of the node extent sits at the middle of the view. Pan is the top-left
    // corner in world units, so half the view size divided by zoom is subtracted.
    panX = (minX + maxX) / 2.0D - viewW / (2.0D * zoom);
    panY = (minY + maxY) / 2.0D - viewH / (2.0D * zoom);
  }

  /**
   * Switches views. Every control whose visibility depends on the view is updated before the
   * rebuild, and a constellation is refitted because band pan values mean nothing in it.
   */
  private void toggleView() {
    constellationView = !constellationView;
    if (scopeButton != null) scopeButton.visible = constellationView;
    if (nameFilterButton != null) nameFilterButton.visible = constellationView;
    final boolean showFilters = constellationView
        && (nameFilter == NameFilter.FAMILY || nameFilter == NameFilter.TIER);
    if (familyDropdownButton != null) familyDropdownButton.visible = showFilters;
    if (tierDropdownButton != null) tierDropdownButton.visible = showFilters;
    if (collapseAllButton != null) collapseAllButton.visible = !constellationView;
    if (viewButton != null) viewButton.setMessage(Component.translatable(constellationView
        ? "cross_evolution.map.view_constellation" : "cross_evolution.map.view_bands"));
    // A rebuild is required because the two views share the node and edge collections but fill
    // them differently.
    buildNetwork();
    computeNameVisible();
    if (constellationView) fitConstellation();
    savePrefs();
  }

  /**
   * Changing scope changes the visible orb set, so the view is rebuilt and refitted to the new
   * extent.
   */
  private void toggleScope() {
    constellationScope = constellationScope == ConstellationLayout.Scope.CONNECTED
        ? ConstellationLayout.Scope.ALL : ConstellationLayout.Scope.CONNECTED;
    if (scopeButton != null) scopeButton.setMessage(Component.translatable(
        constellationScope == ConstellationLayout.Scope.CONNECTED
            ? "cross_evolution.map.scope_connected" : "cross_evolution.map.scope_all"));
    buildNetwork();
    computeNameVisible();
    fitConstellation();
    savePrefs();
  }

  /**
   * Wraps to ALL after FULL_TREE. The family and tier buttons appear only for FAMILY or TIER and
   * only in the constellation.
   */
  private void cycleNameFilter() {
    final NameFilter[] values = NameFilter.values();
    nameFilter = values[(nameFilter.ordinal() + 1) % values.length];
    updateNameFilterButton();
    // Show/hide dropdowns based on filter mode.
    final boolean showFilters = constellationView
        && (nameFilter == NameFilter.FAMILY || nameFilter == NameFilter.TIER);
    familyDropdownButton.visible = showFilters;
    tierDropdownButton.visible = showFilters;
    computeNameVisible();
    savePrefs();
  }

  private void updateNameFilterButton() {
    if (nameFilterButton != null) {
      nameFilterButton.setMessage(Component.translatable(
          "cross_evolution.map.names", nameFilterLabel(nameFilter)));
    }
  }

  private static Component nameFilterLabel(final NameFilter f) {
    return switch (f) {
      case ALL -> Component.translatable("cross_evolution.map.filter.all");
      case MY_LINEAGE -> Component.translatable("cross_evolution.map.filter.lineage");
      case FAMILY -> Component.translatable("cross_evolution.map.filter.family");
      case TIER -> Component.translatable("cross_evolution.map.filter.tier");
      case MY_TIER_RANGE -> Component.translatable("cross_evolution.map.filter.tier_range");
      case TRACKABLE -> Component.translatable("cross_evolution.map.filter.trackable");
      case DIRECT -> Component.translatable("cross_evolution.map.filter.direct");
      case FULL_TREE -> Component.translatable("cross_evolution.map.filter.tree");
    };
  }

  /**
   * Cycles only through families present among the current nodes, in enum ordinal order. A filter
   * family that is not present gives index -1, so the cycle restarts at the first present family.
   */
  private void cycleFamilyFilter() {
    final List<RaceFamily> present = nodes.stream()
        .map(n -> n.entry.family().primary()).distinct()
        .sorted(Comparator.comparing(Enum::ordinal)).toList();
    // With no nodes, the filter keeps its old value.
    if (present.isEmpty()) return;
    final int idx = present.indexOf(familyFilter);
    familyFilter = present.get((idx + 1) % present.size());
    if (familyDropdownButton != null)
      familyDropdownButton.setMessage(Component.translatable(
          "cross_evolution.map.family_filter", familyLabel(familyFilter)));
    computeNameVisible();
    savePrefs();
  }

  /**
   * Steps 1 to 7 and wraps back to 1.
   */
  private void cycleTierFilter() {
    tierFilter = tierFilter >= 7 ? 1 : tierFilter + 1;
    if (tierDropdownButton != null)
      tierDropdownButton.setMessage(Component.translatable(
          "cross_evolution.map.tier_filter", roman(tierFilter)));
    computeNameVisible();
    savePrefs();
  }

  /**
   * Returns false when there are no bands, so the button then offers collapsing.
   */
  private boolean allFamiliesCollapsed() {
    return !familyBands.isEmpty()
        && familyBands.stream().allMatch(b -> collapsedFamilies.contains(b.family()));
  }

  /**
   * Expands everything when all bands are collapsed; otherwise collapses every band except the
   * selected race's family, so the selection keeps its node.
   */
  private void toggleCollapseAll() {
    if (allFamiliesCollapsed()) {
      collapsedFamilies.clear();
    } else {
      for (final FamilyBand band : familyBands) collapsedFamilies.add(band.family());
      // Keep the selected race's family expanded.
      if (selected != null) collapsedFamilies.remove(selected.family().primary());
    }
    buildNetwork();
    computeNameVisible();
    updateCollapseButton();
    savePrefs();
  }

  private void updateCollapseButton() {
    if (collapseAllButton != null) {
      collapseAllButton.setMessage(Component.translatable(
          allFamiliesCollapsed()
              ? "cross_evolution.map.expand_all" : "cross_evolution.map.collapse_all"));
    }
  }

  /**
   * Fills nameVisible for the active filter. With no scan or no nodes it stays empty, and
   * shouldShowLabel still lets current and selected through.
   */
  private void computeNameVisible() {
    nameVisible.clear();
    if (graph == null || nodes.isEmpty()) return;
    switch (nameFilter) {
      case ALL -> nameVisible.addAll(nodesById.keySet());
      case MY_LINEAGE -> computeLineageVisible();
      case FAMILY -> {
        for (final MapNode node : nodes) {
          if (node.entry.family().primary() == familyFilter)
            nameVisible.add(node.entry.id());
        }
      }
      case TIER -> {
        for (final MapNode node : nodes) {
          if (node.entry.resolved().stage().tier() == tierFilter)
            nameVisible.add(node.entry.id());
        }
      }
      case MY_TIER_RANGE -> {
        // Keeps races within two tiers of the current race. For example, current tier 3 keeps
        // tiers 1 through 5.
        final int ct = currentTier();
        for (final MapNode node : nodes) {
          if (Math.abs(node.entry.resolved().stage().tier() - ct) <= 2)
            nameVisible.add(node.entry.id());
        }
      }
      case TRACKABLE -> nameVisible.addAll(trackable);
      // Uses the selection, or the current race when nothing is selected, plus its direct parents
      // and children. Those neighbours are added even when they have no node.
      case DIRECT -> {
        RaceCatalogEntry focus = selected;
        if (focus == null && current != null && graph != null) {
          focus = graph.entries().get(current.getRaceId().toString());
        }
        if (focus != null) {
          nameVisible.add(focus.id());
          for (final String pid : focus.parents()) nameVisible.add(pid);
          if (focus.children() != null) nameVisible.addAll(focus.children());
        }
      }
      // Reuses nativeTree, which is filled only by buildConstellation.
      case FULL_TREE -> nameVisible.addAll(nativeTree);
    }
  }

  /**
   * Collects the current race's ancestors and descendants in two separate walks. The visited set
   * is reset between them, so sibling branches reached only through a shared parent are not
   * included.
   */
  private void computeLineageVisible() {
    final String currentId = current == null ? null : current.getRaceId().toString();
    if (currentId == null || graph == null) return;

    // BFS toward root via parents.
    final ArrayDeque<String> queue = new ArrayDeque<>();
    final Set<String> visited = new HashSet<>();
    queue.add(currentId);
    while (!queue.isEmpty()) {
      final String id = queue.poll();
      // Skipping ids already seen keeps the walk finite when the parent links form cycles.
      if (!visited.add(id)) continue;
      nameVisible.add(id);
      final RaceCatalogEntry entry = graph.entries().get(id);
      if (entry == null) continue;
      for (final String pid : entry.parents()) {
        if (graph.entries().containsKey(pid)) queue.add(pid);
      }
    }
    // BFS downward via children.
    queue.clear();
    visited.clear();
    queue.add(currentId);
    while (!queue.isEmpty()) {
      final String id = queue.poll();
      if (!visited.add(id)) continue;
      nameVisible.add(id);
      final RaceCatalogEntry entry = graph.entries().get(id);
      if (entry == null || entry.children() == null) continue;
      for (final String cid : entry.children()) {
        if (graph.entries().containsKey(cid)) queue.add(cid);
      }
    }
  }

  /**
   * Falls back to tier 1 when the race or scan is unknown, which centres MY_TIER_RANGE on tiers
   * 1..3.
   */
  private int currentTier() {
    if (current == null || graph == null) return 1;
    final RaceCatalogEntry cur = graph.entries().get(current.getRaceId().toString());
    return cur == null ? 1 : cur.resolved().stage().tier();
  }

  /**
   * Band view always labels every node that is wide enough; filtering applies only to the
   * constellation.
   */
  private boolean shouldShowLabel(final String id) {
    if (!constellationView) return true;
    if (nameFilter == NameFilter.ALL) return true;
    if (nameVisible.contains(id)) return true;
    // Always show current and selected.
    if (id.equals(current == null ? "" : current.getRaceId().toString())) return true;
    if (selected != null && selected.id().equals(id)) return true;
    return false;
  }

  /**
   * Rebuilds the list on every keystroke through the responder. An empty or blank normalised query
   * matches every non-excluded race.
   */
  private void updateSearch(final String query) {
    searchResults.clear();
    if (graph == null) return;
    final String normalized = normalize(query);
    // The sort puts trackable races first, then named families before UNKNOWN, then family name,
    // lineage root, tier, display name ignoring case, and id. Only the first 200 are kept.
    graph.entries().values().stream()
        .filter(entry -> !CrossEvolutionConfig.isRaceExcluded(ResourceLocation.tryParse(entry.id())))
        .filter(entry -> normalized.isBlank() || searchable(entry).contains(normalized))
        .sorted(Comparator.comparing((RaceCatalogEntry entry) -> !trackable.contains(entry.id()))
            .thenComparing(entry -> entry.family().primary() == RaceFamily.UNKNOWN)
            .thenComparing(entry -> entry.family().primary().name())
            .thenComparing(entry -> entry.lineage().primaryRoot())
            .thenComparing(entry -> entry.resolved().stage().tier())
            .thenComparing(RaceCatalogEntry::displayName, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(RaceCatalogEntry::id))
        .limit(200)
        .forEach(searchResults::add);
  }

  /**
   * The haystack joins name, id, namespace, family, stage and lineage root, so a query can match
   * any of them.
   */
  private static String searchable(final RaceCatalogEntry entry) {
    return normalize(String.join(" ", entry.displayName(), entry.id(), entry.namespace(),
        entry.family().primary().name(), entry.resolved().stage().name(), entry.lineage().primaryRoot()));
  }

  /**
   * Lower-cases and turns underscores and hyphens into spaces on both sides of the match, so
   * "high_orc" and "high-orc" both match "High Orc". Null becomes an empty string.
   */
  private static String normalize(final String value) {
    return value == null ? "" : value.toLowerCase(Locale.ROOT).replace('_', ' ').replace('-', ' ').trim();
  }

  /**
   * Polls the race and refreshes button state every frame, then draws back to front: backdrop,
   * map, drawers over the map, buttons, and the tooltip last so it sits on top.
   */
  @Override
  public void render(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
    // The cooldown is ticked before refreshActionButtons so the buttons re-enable on the frame it
    // reaches zero.
    if (actionCooldown > 0) actionCooldown--;
    // Detects an evolution completed while the screen is open and rebuilds before anything is
    // drawn from stale data.
    refreshCurrentRace();
    refreshActionButtons();
    renderBackground(graphics, mouseX, mouseY, partialTick);
    CrossEvolutionTheme.drawBackdrop(graphics, width, height);
    CrossEvolutionTheme.drawGlassPanel(graphics, mapX, mapY, mapW, mapH);
    if (uiLayout.mode() == EvolutionMapUiLayout.Mode.WIDE) {
      drawPanel(graphics, leftX, headerY, leftW, uiLayout.search().height());
      drawPanel(graphics, rightX, headerY, rightW, uiLayout.details().height());
    }
    graphics.drawCenteredString(font, AnimatedEvolutionText.mapTitle(title), width / 2, headerY + 6, TEXT);
    renderMap(graphics, mouseX, mouseY);
    // In the narrower modes the drawer panel is painted after the map so it covers it; in WIDE
    // mode it was already painted beside the map.
    if (searchPanelVisible()) {
      if (uiLayout.mode() != EvolutionMapUiLayout.Mode.WIDE) {
        drawPanel(graphics, leftX, headerY, leftW, uiLayout.search().height());
      }
      renderSearchResults(graphics, mouseX, mouseY);
      CrossEvolutionTheme.drawInset(graphics,
          search.getX() - 2, search.getY() - 2, search.getWidth() + 4, search.getHeight() + 4);
      search.render(graphics, mouseX, mouseY, partialTick);
    }
    if (detailsPanelVisible()) {
      if (uiLayout.mode() != EvolutionMapUiLayout.Mode.WIDE) {
        drawPanel(graphics, rightX, headerY, rightW, uiLayout.details().height());
      }
      renderDetails(graphics);
    }
    // Buttons are drawn here by hand after the panels, so narrow drawers cannot hide them.
    backButton.render(graphics, mouseX, mouseY, partialTick);
    trackButton.render(graphics, mouseX, mouseY, partialTick);
    evolveButton.render(graphics, mouseX, mouseY, partialTick);
    viewButton.render(graphics, mouseX, mouseY, partialTick);
    if (constellationView) scopeButton.render(graphics, mouseX, mouseY, partialTick);
    nameFilterButton.render(graphics, mouseX, mouseY, partialTick);
    if (familyDropdownButton.visible) familyDropdownButton.render(graphics, mouseX, mouseY, partialTick);
    if (tierDropdownButton.visible) tierDropdownButton.render(graphics, mouseX, mouseY, partialTick);
    if (!constellationView) collapseAllButton.render(graphics, mouseX, mouseY, partialTick);
    if (searchDrawerButton.visible) searchDrawerButton.render(graphics, mouseX, mouseY, partialTick);
    if (detailsDrawerButton.visible) detailsDrawerButton.render(graphics, mouseX, mouseY, partialTick);
    renderHoveredTooltip(graphics, mouseX, mouseY);
  }

  private void drawPanel(final GuiGraphics graphics, final int x, final int y, final int w, final int h) {
    CrossEvolutionTheme.drawGlassPanel(graphics, x, y, w, h);
  }

  /**
   * Rows are 19 pixels apart, starting 48 below the header. The count is the panel height minus
   * 70, divided by 19, and at least 1; for example, a 300-pixel panel shows 12 rows.
   */
  private void renderSearchResults(final GuiGraphics graphics, final int mouseX, final int mouseY) {
    graphics.drawString(font, AnimatedEvolutionText.sectionTitle(Component.translatable("cross_evolution.map.races")),
        leftX + 7, headerY + 7, TEXT, false);
    int y = headerY + 48;
    final int max = Math.max(1, (headerY + uiLayout.search().height() - y - 22) / 19);
    for (int index = 0; index < searchResults.size() && index < max; index++, y += 19) {
      final RaceCatalogEntry entry = searchResults.get(index);
      final boolean hovered = mouseX >= leftX + 5 && mouseX < leftX + leftW - 5
          && mouseY >= y && mouseY < y + 17;
      final boolean isSelected = selected != null && selected.id().equals(entry.id());
      int familyColor = familyColor(entry);
      CrossEvolutionTheme.drawCard(graphics, leftX + 5, y, leftW - 10, 17, familyColor, hovered, isSelected);
      // A small square in the family colour marks each row.
      graphics.fill(leftX + 9, y + 6, leftX + 13, y + 10, CrossEvolutionTheme.withAlpha(familyColor, 0xf0));
      drawSearchMatch(graphics, entry.displayName(), leftX + 17, y + 3, leftW - 55);
      String tier = roman(entry.resolved().stage().tier());
      // The tier numeral is right-aligned and coloured by race state, so trackable or natural
      // results stand out.
      graphics.drawString(font, tier, leftX + leftW - 8 - font.width(tier),
          y + 4, stateOutline(entry.id()), false);
    }
    graphics.drawString(font, Component.translatable("cross_evolution.map.result_count", searchResults.size()),
        leftX + 7, headerY + uiLayout.search().height() - 15, MUTED, false);
  }

  /**
   * The band view is drawn inside a scissor inset 4 pixels from the panel, and the help line is
   * drawn after the scissor is lifted.
   */
  private void renderMap(final GuiGraphics graphics, final int mouseX, final int mouseY) {
    if (constellationView) {
      renderConstellation(graphics, mouseX, mouseY);
      return;
    }
    int vx = mapX + 4, vy = mapY + 4, vw = mapW - 8, vh = mapH - 8;
    MapNode hovered = hoveredNode(mouseX, mouseY);
    // Headers are hit-tested only when no node is hovered, and either one sets the family the
    // others are dimmed against.
    BandHit hoveredBand = hovered == null ? bandHeaderHit(mouseX, mouseY) : null;
    hoveredFamily = hovered != null ? hovered.entry.family().primary()
        : hoveredBand == null ? null : hoveredBand.family();
    graphics.enableScissor(vx, vy, vx + vw, vy + vh);
    renderFamilyBands(graphics, vx, vy, vw, vh);
    for (MapEdge edge : edges) {
      drawEdge(graphics, edge, CrossEvolutionTheme.withAlpha(familyColor(edge.from.entry),
          familyOpacity(edge.from.entry.family().primary(), 0x5c)), vx, vy, vw, vh);
    }
    // Layering: band washes, edges, isolate trunks, then the selected route over normal edges,
    // anchor dots, and finally nodes on top.
    drawIsolatedRootTrunks(graphics, vx, vy, vw, vh);
    drawSelectedRoute(graphics, vx, vy);
    drawCollapsedAnchors(graphics, vx, vy, vw, vh);
    for (MapNode node : nodes) drawNode(graphics, node, vx, vy, vw, vh);
    graphics.disableScissor();
    graphics.drawString(font, Component.translatable("cross_evolution.map.help"),
        mapX + 8, mapY + mapH - 13, MUTED, false);
  }

  /**
   * Draws the radial chart in passes: guides, connections, halos, orbs, outline rings, then labels
   * placed without overlap. The later passes are drawn on top.
   */
  private void renderConstellation(final GuiGraphics graphics, final int mouseX, final int mouseY) {
    final int vx = mapX + 4;
    // The viewport starts 24 pixels down so the view, scope and filter buttons at mapY + 4 do not
    // overlap orbs.
    final int vy = mapY + 24;
    final int vw = mapW - 8;
    final int vh = mapH - 30;
    graphics.enableScissor(vx, vy, vx + vw, vy + vh);
    final MapNode hovered = hoveredNode(mouseX, mouseY);
    hoveredFamily = hovered == null ? null : hovered.entry.family().primary();
    renderConstellationGuides(graphics);
    renderConstellationConnections(graphics);
    final String currentId = current == null ? "" : current.getRaceId().toString();
    final Set<String> routeIds = new HashSet<>();
    if (selectedRoute != null) {
      // Route steps are collected as strings to match node ids when drawing rings.
      for (final ResourceLocation step : selectedRoute.preview()) {
        if (step != null) routeIds.add(step.toString());
      }
    }
    final List<ConstellationRenderer.Orb> halos = new ArrayList<>();
    final List<ConstellationRenderer.Orb> orbs = new ArrayList<>(nodes.size());
    for (final MapNode node : nodes) {
      final String id = node.entry.id();
      final boolean isCurrent = id.equals(currentId);
      final boolean isSelected = selected != null && selected.id().equals(id);
      final boolean isHovered = node == hovered;
      final int base = familyColor(node.entry);
      // Locked races use a lower alpha, and a hovered family dims every other family through
      // familyOpacity.
      final int alpha = familyOpacity(node.entry.family().primary(), isLocked(id) ? 0xa8 : 0xf2);
      final double x = screenX(node.x);
      final double y = screenY(node.y);
      final double radius = orbScreenRadius(node);
      if (isCurrent || isSelected || isHovered) {
        final int haloColor = isCurrent ? CURRENT : isSelected ? SELECTED : BORDER_BRIGHT;
        // Halos are 1.9 times the orb radius at a fifth of its alpha, floored at 0x12; for
        // example, alpha 0xf2 (242) gives 48.
        halos.add(new ConstellationRenderer.Orb(
            x, y, radius * 1.9D, CrossEvolutionTheme.withAlpha(haloColor, Math.max(0x12, alpha / 5))));
      }
      orbs.add(new ConstellationRenderer.Orb(
          x, y, radius, CrossEvolutionTheme.withAlpha(base, alpha)));
    }
    ConstellationRenderer.drawOrbs(graphics, halos);
    ConstellationRenderer.drawOrbs(graphics, orbs);
    final List<ConstellationRenderer.Line> ring = new ArrayList<>();
    for (final MapNode node : nodes) {
      final boolean isCurrent = node.entry.id().equals(currentId);
      final boolean isSelected = selected != null && selected.id().equals(node.entry.id());
      final boolean isHovered = node == hovered;
      final boolean isRoute = routeIds.contains(node.entry.id());
      if (!isCurrent && !isSelected && !isHovered && !isRoute) continue;
      final double x = screenX(node.x);
      final double y = screenY(node.y);
      // Rings sit just outside the orb: 2.2 pixels for current and selected races, 1.4 for hovered
      // or route races.
      final double radius = orbScreenRadius(node) + (isCurrent || isSelected ? 2.2D : 1.4D);
      final int color = isCurrent ? CURRENT
          : isSelected ? SELECTED : isRoute ? AVAILABLE : BORDER_BRIGHT;
      // Twelve chords of 30 degrees each approximate the ring as a polygon made of line segments.
      for (int segment = 0; segment < 12; segment++) {
        final double a1 = 2.0D * Math.PI * segment / 12.0D;
        final double a2 = 2.0D * Math.PI * (segment + 1) / 12.0D;
        ring.add(new ConstellationRenderer.Line(
            x + Math.cos(a1) * radius, y + Math.sin(a1) * radius,
            x + Math.cos(a2) * radius, y + Math.sin(a2) * radius,
            isCurrent || isSelected ? 1.05D : isRoute ? 0.75D : 0.65D, color));
      }
    }
    ConstellationRenderer.drawLines(graphics, ring);
    // Label priority: current, selected, hovered and route races first, then the
    // others passing the name filter (with all names shown, only when zoomed in).
    final List<MapNode> labelOrder = new ArrayList<>();
    // Keyed by object identity, so each node object is queued once whichever priority step reaches
    // it first.
    final Set<MapNode> labelQueued = Collections.newSetFromMap(new IdentityHashMap<>());
    final MapNode currentNode = currentId != null && !currentId.isEmpty() ? nodesById.get(currentId) : null;
    if (currentNode != null && labelQueued.add(currentNode)) labelOrder.add(currentNode);
    if (selected != null) {
      final MapNode selectedNode = nodesById.get(selected.id());
      if (selectedNode != null && labelQueued.add(selectedNode)) labelOrder.add(selectedNode);
    }
    if (hovered != null && labelQueued.add(hovered)) labelOrder.add(hovered);
    if (selectedRoute != null) {
      for (final ResourceLocation step : selectedRoute.preview()) {
        final MapNode node = step == null ? null : nodesById.get(step.toString());
        if (node != null && labelQueued.add(node)) labelOrder.add(node);
      }
    }
    // With the ALL filter, non-priority names appear only from zoom 1.25 up; other filters apply
    // at any zoom through shouldShowLabel.
    if (nameFilter != NameFilter.ALL || zoom >= 1.25D) {
      for (final MapNode node : nodes) {
        if (!labelQueued.contains(node) && shouldShowLabel(node.entry.id()) && labelQueued.add(node)) {
          labelOrder.add(node);
        }
      }
    }
    // Every orb's box (radius + 1) is reserved before placing labels, so no label is drawn over
    // any orb, including its own.
    final List<double[]> taken = new ArrayList<>();
    for (final MapNode node : nodes) {
      final double radius = orbScreenRadius(node) + 1.0D;
      final double x = screenX(node.x);
      final double y = screenY(node.y);
      taken.add(new double[] {x - radius, y - radius, x + radius, y + radius});
    }
    int drawnLabels = 0;
    for (final MapNode node : labelOrder) {
      // Only drawn labels count toward the cap of 48; skipped ones do not.
      if (drawnLabels >= 48) break;  // cap total label count
      final String label = node.entry.displayName();
      final int width = font.width(label);
      final double x = screenX(node.x) - width / 2.0D;
      final double y = screenY(node.y) + orbScreenRadius(node) + 4.0D;
      // The label box reaches 2 pixels left and right, 1 above and 9 below the text's top, and the
      // label is centred under the orb 4 pixels below its edge.
      final double[] r = {x - 2.0D, y - 1.0D, x + width + 2.0D, y + 9.0D};
      // Labels that would be cut by the viewport edge are dropped rather than clipped.
      if (r[0] < vx || r[2] > vx + vw || r[1] < vy || r[3] > vy + vh) continue;
      if (overlapsAny(taken, r)) continue;
      taken.add(r);
      graphics.fill((int) r[0], (int) r[1], (int) r[2], (int) r[3], -2012604380);
      graphics.drawString(font, label, (int) x, (int) y,
          stateOutline(node.entry.id()), false);
      drawnLabels++;
    }
    graphics.disableScissor();
    graphics.drawString(font, Component.translatable("cross_evolution.map.help"),
        mapX + 8, mapY + mapH - 13, MUTED, false);
  }

  /**
   * For each family with visible orbs, draws one arc per occupied ring across the family's angular
   * sector plus one radial spine line. The world origin is the chart centre.
   */
  private void renderConstellationGuides(final GuiGraphics graphics) {
    if (constellation == null) return;
    final double centerX = screenX(0.0D);
    final double centerY = screenY(0.0D);
    final Map<String, Set<Integer>> occupied = new LinkedHashMap<>();
    final Map<String, Double> outer = new HashMap<>();
    for (final MapNode node : nodes) {
      final ConstellationLayout.NodePos pos = constellation.nodes().get(node.entry.id());
      if (pos == null) continue;
      occupied.computeIfAbsent(pos.family(), ignored -> new LinkedHashSet<>())
          .add(pos.ringIndex());
      // Tracks the largest orb radius per family so the spine reaches just past the outermost
      // visible orb.
      outer.merge(pos.family(), pos.radius(), Math::max);
    }
    final List<ConstellationRenderer.Arc> arcs = new ArrayList<>();
    final List<ConstellationRenderer.Line> spines = new ArrayList<>();
    for (final Map.Entry<String, Set<Integer>> family : occupied.entrySet()) {
      // Families without a sector or spine in the layout get no guides.
      final ConstellationLayout.Sector sector = constellation.familySectors().get(family.getKey());
      final Double spine = constellation.familySpines().get(family.getKey());
      if (sector == null || spine == null) continue;
      final RaceFamily raceFamily = parseFamily(family.getKey());
      final int guideAlpha = familyOpacity(raceFamily, 0x22);
      for (final int ringIndex : family.getValue()) {
        // Ring indices outside the layout's ring list are skipped.
        if (ringIndex < 0 || ringIndex >= constellation.ringRadii().size()) continue;
        arcs.add(new ConstellationRenderer.Arc(centerX, centerY,
            constellation.ringRadii().get(ringIndex) * zoom,
            sector.center() - sector.width() / 2.0D,
            sector.center() + sector.width() / 2.0D,
            0.42D, CrossEvolutionTheme.withAlpha(CrossEvolutionTheme.EDGE, guideAlpha), false));
      }
      // The spine runs from world radius 66 to 14 units beyond the family's outermost visible orb,
      // or beyond BASE_RADIUS when none was recorded.
      final double innerRadius = 66.0D;
      final double outerRadius = outer.getOrDefault(family.getKey(), ConstellationLayout.BASE_RADIUS) + 14.0D;
      addPolarLine(spines, centerX, centerY, spine, innerRadius, outerRadius, 0.52D,
          CrossEvolutionTheme.withAlpha(CrossEvolutionTheme.EDGE, familyOpacity(raceFamily, 0x34)));
    }
    ConstellationRenderer.drawArcs(graphics, arcs);
    ConstellationRenderer.drawLines(graphics, spines);
  }

  /**
   * Draws each edge as circular arcs and radial segments around the chart centre, with colour and
   * width set by route, family emphasis and whether the edge crosses families.
   */
  private void renderConstellationConnections(final GuiGraphics graphics) {
    if (constellation == null) return;
    final double centerX = screenX(0.0D);
    final double centerY = screenY(0.0D);
    final List<ConstellationRenderer.Line> lines = new ArrayList<>(edges.size() * 2);
    final List<ConstellationRenderer.Arc> arcs = new ArrayList<>(edges.size() * 2);
    for (final MapEdge edge : edges) {
      if (edge.route == null) continue;
      // An edge counts as active when its two races are consecutive steps of the selected route,
      // in either direction.
      final boolean active = routeContains(edge.from.entry.id(), edge.to.entry.id());
      if (!shouldRenderConstellationEdge(edge, active)) continue;
      final boolean emphasized = active || edgeWithinSelectedFamily(edge)
          || edgeWithinFamily(edge, hoveredFamily);
      final boolean crossFamily = edge.route.crossFamily();
      // Alpha priority: active 0xe6, then emphasised 0x80, then faint cross-family 0x0f, then
      // ordinary 0x2f.
      final int alpha = active ? 0xe6 : emphasized ? 0x80 : crossFamily ? 0x0f : 0x2f;
      final int color = active ? AVAILABLE
          : emphasized ? CrossEvolutionTheme.withAlpha(CrossEvolutionTheme.familyColor(edge.route.fromFamily()), alpha)
              : CrossEvolutionTheme.withAlpha(CrossEvolutionTheme.EDGE, alpha);
      final double width = active ? 1.12D : emphasized ? 0.76D : crossFamily ? 0.38D : 0.48D;
      final ConstellationLayout.NodePos from = constellation.nodes().get(edge.route.from());
      final ConstellationLayout.NodePos to = constellation.nodes().get(edge.route.to());
      if (from == null || to == null) continue;
      // Cross-family edges leave radially to a routing ring at least BASE_RADIUS out, follow that
      // ring between the two angles and come back in.
      if (crossFamily) {
        final double routeRadius = Math.max(ConstellationLayout.BASE_RADIUS, edge.route.routeRadius());
        addPolarLine(lines, centerX, centerY, from.angle(), from.radius(), routeRadius, width, color);
        addPolarLine(lines, centerX, centerY, to.angle(), routeRadius, to.radius(), width, color);
        arcs.add(new ConstellationRenderer.Arc(centerX, centerY, routeRadius * zoom,
            from.angle(), to.angle(), width, color, false));
      } else {
        // Same-family edges run along the source's ring to the family spine, along the spine
        // between the two radii, then along the target's ring. Without a stored spine the mean of
        // the two angles is used.
        final double spine = constellation.familySpines().getOrDefault(from.family(),
            (from.angle() + to.angle()) / 2.0D);
        arcs.add(new ConstellationRenderer.Arc(centerX, centerY, from.radius() * zoom,
            from.angle(), spine, width, color, false));
        addPolarLine(lines, centerX, centerY, spine, from.radius(), to.radius(), width, color);
        arcs.add(new ConstellationRenderer.Arc(centerX, centerY, to.radius() * zoom,
            spine, to.angle(), width, color, false));
      }
    }
    ConstellationRenderer.drawArcs(graphics, arcs);
    ConstellationRenderer.drawLines(graphics, lines);
  }

  /**
   * Converts a radial segment at a fixed angle from world radii to screen points; the radii are
   * scaled by zoom around the given centre.
   */
  private void addPolarLine(final List<ConstellationRenderer.Line> lines,
      final double centerX, final double centerY, final double angle,
      final double fromRadius, final double toRadius, final double width, final int color) {
    lines.add(new ConstellationRenderer.Line(
        centerX + Math.cos(angle) * fromRadius * zoom,
        centerY + Math.sin(angle) * fromRadius * zoom,
        centerX + Math.cos(angle) * toRadius * zoom,
        centerY + Math.sin(angle) * toRadius * zoom, width, color));
  }

  /**
   * Active edges, edges inside the selected or hovered family, and any edge with a route are all
   * drawn.
   */
  private boolean shouldRenderConstellationEdge(final MapEdge edge, final boolean active) {
    if (active) return true;
    final boolean selectedEdge = edgeWithinSelectedFamily(edge);
    final boolean hoveredEdge = edgeWithinFamily(edge, hoveredFamily);
    if (selectedEdge || hoveredEdge) return true;
    return edge.route != null;
  }

  private boolean edgeWithinSelectedFamily(final MapEdge edge) {
    if (selected == null) return false;
    final RaceFamily selectedFamily = selected.family().primary();
    return edge.from.entry.family().primary() == selectedFamily
        && edge.to.entry.family().primary() == selectedFamily;
  }

  private static boolean edgeWithinFamily(final MapEdge edge, final RaceFamily family) {
    if (family == null) return false;
    return edge.from.entry.family().primary() == family
        && edge.to.entry.family().primary() == family;
  }

  /**
   * Standard open-interval rectangle test on [x1, y1, x2, y2] arrays, so boxes that only touch at
   * an edge do not overlap.
   */
  private static boolean overlapsAny(final List<double[]> taken, final double[] r) {
    for (final double[] other : taken) {
      if (r[0] < other[2] && other[0] < r[2] && r[1] < other[3] && other[1] < r[3]) return true;
    }
    return false;
  }

  /**
   * The first match wins, so a natural race that is also trackable takes the NATURAL colour.
   */
  private int stateOutline(final String id) {
    if (id.equals(current == null ? "" : current.getRaceId().toString())) return CURRENT;
    if (selected != null && selected.id().equals(id)) return SELECTED;
    if (natural.contains(id)) return NATURAL;
    if (nativeTree.contains(id)) return ORIGINAL;
    if (trackable.contains(id)) return AVAILABLE;
    return MUTED;
  }

  private static int familyColor(final RaceCatalogEntry entry) {
    return CrossEvolutionTheme.familyColor(entry.family().primary());
  }

  /**
   * A race is locked when it is not the current race and is in none of natural, nativeTree or
   * trackable.
   */
  private boolean isLocked(final String id) {
    return !id.equals(current == null ? "" : current.getRaceId().toString())
        && !natural.contains(id) && !nativeTree.contains(id) && !trackable.contains(id);
  }

  /**
   * Dims every family except the hovered one to 15%, with a floor of 0x0a. For example, 0xeb (235)
   * becomes 35 and 0x22 (34) becomes 5, raised to 10.
   */
  private int familyOpacity(final RaceFamily family, final int normalAlpha) {
    if (hoveredFamily == null || hoveredFamily == family) return normalAlpha;
    return Math.max(0x0a, (int) Math.round(normalAlpha * 0.15D));
  }

  /**
   * Compares route steps as strings against the node ids, checking each consecutive pair both
   * ways.
   */
  private boolean routeContains(final String from, final String to) {
    if (selectedRoute == null) return false;
    for (int index = 0; index + 1 < selectedRoute.preview().size(); index++) {
      String a = selectedRoute.preview().get(index).toString();
      String b = selectedRoute.preview().get(index + 1).toString();
      if ((a.equals(from) && b.equals(to)) || (a.equals(to) && b.equals(from))) return true;
    }
    return false;
  }

  /**
   * Layout family keys that are not enum names fall back to UNKNOWN, which sets their dimming.
   */
  private static RaceFamily parseFamily(final String name) {
    try {
      return RaceFamily.valueOf(name);
    } catch (IllegalArgumentException ignored) {
      return RaceFamily.UNKNOWN;
    }
  }

  /**
   * A missing resolution is treated as tier 1. The screen radius never drops below 1.15 pixels, so
   * orbs stay visible when zoomed far out.
   */
  private double orbScreenRadius(final MapNode node) {
    int tier = node.entry.resolved() == null ? 1 : node.entry.resolved().stage().tier();
    return Math.max(1.15D, ConstellationLayout.orbRadius(tier) * zoom);
  }

  /**
   * Paints one wash and top line per family band and records header hit-boxes for clicks. The hit
   * list is rebuilt each frame, so clicks always use the last drawn positions.
   */
  private void renderFamilyBands(final GuiGraphics graphics, final int vx, final int vy, final int vw, final int vh) {
    bandHeaderHits.clear();
    // The wash extends to world x 1064, past the end of the last tier column at 22 + 6 * 152 + 108
    // = 1042.
    int worldWidth = 1064;
    int lastLabelBottom = Integer.MIN_VALUE;
    for (final FamilyBand band : familyBands) {
      // The strip covers 17 units above the band's first row down to 5 units below its last.
      int top = screenY(band.startY() - 17.0D);
      int bottom = screenY(band.endY() + 5.0D);
      // Vertical culling: skip rows entirely outside the viewport.
      if (bottom < vy || top > vy + vh) continue;
      // Faint themed wash with a single accent line along the top.
      int left = screenX(3.0D);
      int right = screenX(worldWidth);
      // Clip horizontal extent to viewport.
      int clippedLeft = Math.max(vx, left);
      int clippedRight = Math.min(vx + vw, right);
      if (clippedRight <= clippedLeft) continue;
      int familyColor = CrossEvolutionTheme.familyColor(band.family());
      int alpha = familyOpacity(band.family(), 0xff);
      // The wash uses a sixteenth of the family alpha, so 255 gives 15 and a dimmed 38 gives 2.
      graphics.fill(clippedLeft, Math.max(vy, top), clippedRight, Math.min(vy + vh, bottom),
          CrossEvolutionTheme.withAlpha(familyColor, alpha / 16));
      graphics.hLine(clippedLeft, clippedRight, Math.max(vy, top),
          CrossEvolutionTheme.withAlpha(familyColor, Math.max(0x1c, alpha / 2)));
      // Only show the label if it won't overlap the previous one.
      if (top >= vy && top + 13 <= vy + vh - 16
          && top >= lastLabelBottom) {
        // Headers start with an arrow marking collapsed or expanded state, and collapsed headers
        // also show their race count.
        String arrow = band.collapsed() ? "> " : "v ";
        String label = arrow + familyLabel(band.family())
            + (band.collapsed() ? "  (" + band.races() + ")" : "");
        int labelX = Math.max(vx + 4, left + 5);
        graphics.drawString(font, label, labelX, top + 4,
            CrossEvolutionTheme.withAlpha(CrossEvolutionTheme.familyColor(band.family()), familyOpacity(band.family(), 0xff)), false);
        lastLabelBottom = top + 13;
        // The hit-box is 6 pixels wider than the label text, which gives the click target a small
        // margin.
        bandHeaderHits.add(new BandHit(band.family(), labelX, labelX + font.width(label) + 6, top, top + 13));
      }
    }
  }

  /**
   * Turns an enum name into title case with spaces, so A_B becomes "A B"; each letter after a
   * space is upper-cased.
   */
  private static String familyLabel(final RaceFamily family) {
    final String raw = family.name().toLowerCase(Locale.ROOT).replace('_', ' ');
    final StringBuilder label = new StringBuilder(raw.length());
    boolean upper = true;
    for (final char character : raw.toCharArray()) {
      label.append(upper ? Character.toUpperCase(character) : character);
      upper = character == ' ';
    }
    return label.toString();
  }

  /**
   * Draws an elbow from the parent's right edge middle to the child's left edge middle, bending at
   * the horizontal midpoint. For example, at zoom 1, pan 0 and mapX 0, a parent at x 22 and a
   * child at x 174 give x1 134, x2 178 and a bend at 156.
   */
  private void drawEdge(final GuiGraphics graphics, final MapEdge edge, final int color,
      final int vx, final int vy, final int vw, final int vh) {
    int x1 = screenX(edge.from.x + NODE_W);
    int y1 = screenY(edge.from.y + NODE_H / 2.0D);
    int x2 = screenX(edge.to.x);
    int y2 = screenY(edge.to.y + NODE_H / 2.0D);
    // Visibility culling: skip edges where both endpoints are off-screen same side.
    if ((x1 < vx && x2 < vx) || (x1 > vx + vw && x2 > vx + vw)
        || (y1 < vy && y2 < vy) || (y1 > vy + vh && y2 > vy + vh)) return;
    int mid = (x1 + x2) / 2;
    // Dotted edges use the same three segments as solid ones, only dashed.
    if (edge.dotted()) {
      drawDashedHLine(graphics, Math.min(x1, mid), Math.max(x1, mid), y1, color);
      drawDashedVLine(graphics, mid, Math.min(y1, y2), Math.max(y1, y2), color);
      drawDashedHLine(graphics, Math.min(mid, x2), Math.max(mid, x2), y2, color);
    } else {
      graphics.hLine(Math.min(x1, mid), Math.max(x1, mid), y1, color);
      graphics.vLine(mid, Math.min(y1, y2), Math.max(y1, y2), color);
      graphics.hLine(Math.min(mid, x2), Math.max(mid, x2), y2, color);
    }
  }

  /**
   * Dashes start every 6 pixels and end 2 pixels later, cut short at the end of the line.
   */
  private static void drawDashedHLine(final GuiGraphics graphics, final int from, final int to, final int y, final int color) {
    for (int x = from; x <= to; x += 6) graphics.hLine(x, Math.min(to, x + 2), y, color);
  }

  private static void drawDashedVLine(final GuiGraphics graphics, final int x, final int from, final int to, final int color) {
    for (int y = from; y <= to; y += 6) graphics.vLine(x, y, Math.min(to, y + 2), color);
  }

  /**
   * Overlays the selected route in AVAILABLE on consecutive steps that both have nodes; steps
   * inside collapsed families have none and are skipped.
   */
  private void drawSelectedRoute(final GuiGraphics graphics, final int vx, final int vy) {
    if (selectedRoute == null || selectedRoute.preview().size() < 2) return;
    for (int index = 0; index + 1 < selectedRoute.preview().size(); index++) {
      MapNode from = nodesById.get(selectedRoute.preview().get(index).toString());
      MapNode to = nodesById.get(selectedRoute.preview().get(index + 1).toString());
      if (from != null && to != null)
        drawEdge(graphics, new MapEdge(from, to), AVAILABLE, vx, vy, mapW - 8, mapH - 8);
    }
  }

  /**
   * Draws a band-view node box at its zoomed size, with a family-coloured stripe and a state
   * outline; the label is clipped to the box.
   */
  private void drawNode(final GuiGraphics graphics, final MapNode node,
      final int vx, final int vy, final int vw, final int vh) {
    int x = screenX(node.x);
    int y = screenY(node.y);
    // Sizes scale with zoom but never fall below 3 pixels; at zoom 1.2 a node is 130 by 19.
    int w = Math.max(3, (int) Math.round(NODE_W * zoom));
    int h = Math.max(3, (int) Math.round(NODE_H * zoom));
    // Viewport culling.
    if (x + w < vx || x > vx + vw || y + h < vy || y > vy + vh) return;

    RaceFamily family = node.entry.family().primary();
    int base = familyColor(node.entry);
    int alpha = familyOpacity(family, isLocked(node.entry.id()) ? 0x7d : 0xeb);
    boolean isSelected = selected != null && selected.id().equals(node.entry.id());
    graphics.fill(x, y, x + w, y + h, CrossEvolutionTheme.withAlpha(-16248034, alpha));
    // The family stripe is ceil(2 * zoom) pixels wide, at least 2, so 3 at zoom 1.2.
    graphics.fill(x, y, x + Math.max(2, (int) Math.ceil(2.0D * zoom)), y + h, CrossEvolutionTheme.withAlpha(base, alpha));
    graphics.renderOutline(x, y, w, h, CrossEvolutionTheme.withAlpha(stateOutline(node.entry.id()), alpha));
    // Names are drawn only when the box is at least 20 pixels wide and shouldShowLabel allows it.
    if (shouldShowLabel(node.entry.id()) && w >= 20) {
      int textY = y + Math.max(2, (h - 8) / 2);
      drawClippedString(graphics, node.entry.displayName(),
          x + 4, textY, w - 8, CrossEvolutionTheme.withAlpha(TEXT, alpha));
    }
  }

  /** Draw a dashed trunk line linking a family's isolated roots to its lane header.
   * Skips families without true isolates or that are collapsed. */
  private void drawIsolatedRootTrunks(final GuiGraphics graphics,
      final int vx, final int vy, final int vw, final int vh) {
    // Families without isolated roots, or without a band entry, get no trunk.
    if (isolatedRoots.isEmpty()) return;
    final Map<RaceFamily, FamilyBand> bands = new EnumMap<>(RaceFamily.class);
    for (final FamilyBand band : familyBands) bands.put(band.family(), band);
    final Map<RaceFamily, List<MapNode>> rootsByFamily = new EnumMap<>(RaceFamily.class);
    for (final MapNode node : nodes) {
      if (isolatedRoots.contains(node.entry.id())) {
        rootsByFamily.computeIfAbsent(node.entry.family().primary(), ignored -> new ArrayList<>())
            .add(node);
      }
    }
    for (final Map.Entry<RaceFamily, List<MapNode>> entry : rootsByFamily.entrySet()) {
      final FamilyBand band = bands.get(entry.getKey());
      if (band == null || band.collapsed()) continue;
      // The trunk runs at world x 16, 6 units left of the node column at 22, from the header strip
      // down to the lowest isolated root.
      final int trunkX = screenX(16.0D);
      final int headerY = screenY(band.startY() - 8.0D);
      int minY = headerY, maxY = headerY;
      for (final MapNode node : entry.getValue()) {
        final int centerY = screenY(node.y + NODE_H / 2.0D);
        minY = Math.min(minY, centerY);
        maxY = Math.max(maxY, centerY);
      }
      // A trunk is culled only when it lies wholly outside the viewport; horizontal stubs are then
      // drawn to each root's left edge.
      if (trunkX < vx || trunkX > vx + vw || maxY < vy || minY > vy + vh) continue;
      final int color = CrossEvolutionTheme.withAlpha(
          CrossEvolutionTheme.familyColor(entry.getKey()), familyOpacity(entry.getKey(), 0x5a));
      drawDashedVLine(graphics, trunkX, minY, maxY, color);
      for (final MapNode node : entry.getValue()) {
        final int nodeX = screenX(node.x);
        final int centerY = screenY(node.y + NODE_H / 2.0D);
        drawDashedHLine(graphics, trunkX, nodeX, centerY, color);
      }
    }
  }

  /** Draw a small dot where an edge leaves or enters a collapsed family's anchor. */
  private void drawCollapsedAnchors(final GuiGraphics graphics,
      final int vx, final int vy, final int vw, final int vh) {
    // Outgoing edges get the dot on the anchor's right side, incoming ones on its left.
    for (final MapEdge edge : edges) {
      // Only edges with exactly one anchor end get a dot; buildNetwork already drops edges with
      // anchors at both ends.
      if (isCollapsedAnchor(edge.from) && !isCollapsedAnchor(edge.to)) {
        drawCollapsedAnchorDot(graphics, edge.from, true, vx, vy, vw, vh);
      }
      if (isCollapsedAnchor(edge.to) && !isCollapsedAnchor(edge.from)) {
        drawCollapsedAnchorDot(graphics, edge.to, false, vx, vy, vw, vh);
      }
    }
  }

  /**
   * containsValue uses record equality, so any MapNode with the same entry and coordinates as an
   * anchor counts as one.
   */
  private boolean isCollapsedAnchor(final MapNode node) {
    return collapsedAnchors.containsValue(node);
  }

  /**
   * Draws a 5-pixel square centred on the anchor's right edge for outgoing edges and on its left
   * edge for incoming ones, skipped when that point is outside the viewport.
   */
  private void drawCollapsedAnchorDot(final GuiGraphics graphics, final MapNode anchor,
      final boolean source, final int vx, final int vy, final int vw, final int vh) {
    int x = screenX(anchor.x + (source ? NODE_W : 0));
    int y = screenY(anchor.y + NODE_H / 2.0D);
    if (x < vx || x > vx + vw || y < vy || y > vy + vh) return;
    RaceFamily family = anchor.entry.family().primary();
    int color = CrossEvolutionTheme.withAlpha(CrossEvolutionTheme.familyColor(family), familyOpacity(family, 0xdc));
    graphics.fill(x - 2, y - 2, x + 3, y + 3, color);
  }

  /**
   * Lays out the selected race's header card, then scrollable sections inside a scissor. The
   * content height is measured while drawing, which clamps the scroll and sizes the scrollbar.
   */
  private void renderDetails(final GuiGraphics graphics) {
    int x = rightX + 8;
    int y = headerY + 8;
    int textW = rightW - 16;
    graphics.drawString(font, AnimatedEvolutionText.sectionTitle(Component.translatable("cross_evolution.map.details")), x, y, TEXT, false);
    y += 15;
    // Without a selection or a current race, only the hint is drawn and the scroll state is left
    // alone.
    if (selected == null || current == null) {
      drawWrapped(graphics, Component.translatable("cross_evolution.map.select_hint"), x, y, textW, MUTED);
      return;
    }

    int familyColor = familyColor(selected);
    CrossEvolutionTheme.drawCard(graphics, x - 2, y - 2, textW + 4, 38, familyColor, false, true);
    graphics.drawString(font, AnimatedEvolutionText.raceName(selected.race().getName(), selected.resolved().stage().tier()), x + 4, y + 2, familyColor, false);
    y += 12;
    graphics.drawString(font, Component.literal(selected.id()), x + 4, y + 2, MUTED, false);
    y += 12;
    graphics.drawString(font, Component.translatable("cross_evolution.map.meta",
            roman(selected.resolved().stage().tier()), selected.resolved().stage().name(),
            selected.family().primary().name(), selected.namespace()),
        x + 4, y + 2, TEXT, false);
    y += 19;

    RaceDetails details = details();
    int contentTop = y;
    // The scroll area stops 34 pixels above the screen's bottom margin, leaving room for the
    // action buttons.
    int visibleBottom = height - margin - 34;
    graphics.enableScissor(this.rightX + 4, contentTop, this.rightX + this.rightW - 4, visibleBottom);
    // Shifting the start by the scroll offset moves every section; the clip checks in drawSection
    // hide what scrolls out.
    y -= detailsScroll;
    // Optional sections are omitted when isEmptySection says so; stats, ranking and requirements
    // are always drawn.
    if (!isEmptySection(details.mutationPerk())) {
      y += drawSection(graphics, Component.translatable("cross_evolution.map.perk_section"),
          details.mutationPerk(), x, y, textW, contentTop, visibleBottom);
    }
    if (details.description() != null) {
      y += drawSection(graphics, Component.translatable("cross_evolution.map.description"),
          List.of(AnimatedEvolutionText.description(details.description())),
          x, y, textW, contentTop, visibleBottom);
    }
    y += drawSection(graphics, Component.translatable("cross_evolution.map.stats"),
      details.stats(), x, y, textW, contentTop, visibleBottom);
    y += drawSection(graphics, Component.translatable("cross_evolution.map.ranking"),
        details.ranking(), x, y, textW, contentTop, visibleBottom);
    if (!isEmptySection(details.racialSkills())) {
      y += drawSection(graphics, Component.translatable("cross_evolution.map.racial_skills"),
          details.racialSkills(), x, y, textW, contentTop, visibleBottom);
    }
    if (!isEmptySection(details.learnableAbilities())) {
      y += drawSection(graphics, Component.translatable("cross_evolution.map.learnable_abilities"),
          details.learnableAbilities(), x, y, textW, contentTop, visibleBottom);
    }
    if (!isEmptySection(details.bodyModifiers())) {
      y += drawSection(graphics, Component.translatable("cross_evolution.map.body_modifiers"),
          details.bodyModifiers(), x, y, textW, contentTop, visibleBottom);
    }
    if (!isEmptySection(details.elementalAffinity())) {
      y += drawSection(graphics, Component.translatable("cross_evolution.map.elemental_affinity"),
          details.elementalAffinity(), x, y, textW, contentTop, visibleBottom);
    }
    y += drawSection(graphics, Component.translatable("tensura.evolution_menu.requirements"),
      details.requirements(), x, y, textW, contentTop, visibleBottom);
    // The route section appears only when the preview has more than two steps, that is, when there
    // is at least one intermediate race.
    if (selectedRoute != null && selectedRoute.preview().size() > 2) {
      List<Component> routeLines = selectedRoute.preview().stream()
          .<Component>map(id -> Component.literal("→ " + displayName(id))).toList();
      y += drawSection(graphics, Component.translatable("cross_evolution.map.route"),
          routeLines, x, y, textW, contentTop, visibleBottom);
    }

    // Show which details categories failed to compute.
    if (details.categoryErrors() != null && !details.categoryErrors().isEmpty()) {
      // Error lines are drawn only when the running y is inside the clip area, and they stop 10
      // pixels before the bottom.
      if (y >= contentTop && y < visibleBottom) {
        for (var entry : details.categoryErrors().entrySet()) {
          if (y >= visibleBottom - 10) break;
          // Unknown category keys are shown as their raw string.
          Component categoryName = switch (entry.getKey()) {
            case "description" -> Component.translatable("cross_evolution.map.category.description");
            case "stats" -> Component.translatable("cross_evolution.map.category.stats");
            case "skills" -> Component.translatable("cross_evolution.map.category.racial_skills");
            case "body_modifiers" -> Component.translatable("cross_evolution.map.category.body_modifiers");
            case "elemental_affinity" -> Component.translatable("cross_evolution.map.category.elemental_affinity");
            case "learnable" -> Component.translatable("cross_evolution.map.category.learnable_abilities");
            case "requirements" -> Component.translatable("cross_evolution.map.category.requirements");
            case "ranking" -> Component.translatable("cross_evolution.map.ranking");
            default -> Component.literal(entry.getKey());
          };
          graphics.drawString(font,
              Component.translatable("cross_evolution.map.category_unavailable", categoryName).withColor(-21931),
              x, y, -21931, false);
          y += 10;
        }
      }
    }
    graphics.disableScissor();

    // Scrollbar with clamping
    detailsContentHeight = Math.max(0, y + detailsScroll - contentTop);
    int visibleHeight = Math.max(1, visibleBottom - contentTop);
    int maxScroll = Math.max(0, detailsContentHeight - visibleHeight);
    // The clamp runs after measuring, so an overshoot from mouseScrolled is corrected on the next
    // frame.
    detailsScroll = Math.min(detailsScroll, maxScroll);
    if (maxScroll > 0) {
      int trackX = this.rightX + this.rightW - 5;
      graphics.fill(trackX, contentTop, trackX + 2, visibleBottom, CrossEvolutionTheme.BORDER_SOFT);
      // Thumb length is proportional to the visible share and at least 12. For example, 100
      // visible of 400 gives 25; maxScroll 300 at scroll 150 puts it 37 pixels down.
      int thumb = Math.max(12, visibleHeight * visibleHeight / detailsContentHeight);
      int thumbY = contentTop + (visibleHeight - thumb) * detailsScroll / maxScroll;
      graphics.fill(trackX, thumbY, trackX + 2, thumbY + thumb, CrossEvolutionTheme.withAlpha(familyColor, 0xd2));
    }

    if (!status.isBlank()) {
      drawClippedString(graphics, status, this.rightX + 8, height - margin - 38,
          this.rightW - 16, -8461656);
    }
  }

  /**
   * Draws a titled card and its wrapped lines, drawing only rows that fall inside the clip. It
   * returns the height used, with an 8-pixel gap after.
   */
  private int drawSection(final GuiGraphics graphics, final Component title, final List<Component> lines,
      final int x, int y, final int width, final int clipTop, final int clipBottom) {
    int start = y;
    // Pre-compute wrapped lines so we know the exact pixel height.
    final List<List<FormattedCharSequence>> wrappedLines = new ArrayList<>();
    int bodyHeight = 0;
    for (final Component line : lines) {
      final List<FormattedCharSequence> wrapped = font.split(line, width);
      wrappedLines.add(wrapped);
      bodyHeight += wrapped.size() * 10;
    }
    // The card is 11 for the title plus 10 per wrapped line plus 7; three wrapped lines give 48,
    // and the method returns 49.
    int cardHeight = 11 + bodyHeight + 7;
    // Skip card if entirely outside viewport.
    if (start + cardHeight >= clipTop && start < clipBottom) {
      CrossEvolutionTheme.drawCard(graphics, x - 3, start - 3, width + 4, cardHeight, SELECTED, false, false);
    }
    // The title is allowed up to 10 pixels above the clip top, so it stays visible while partly
    // scrolled.
    if (y >= clipTop - 10 && y < clipBottom) {
      graphics.drawString(font, AnimatedEvolutionText.sectionTitle(title), x + 2, y, BORDER_BRIGHT, false);
    }
    y += 11;
    for (final List<FormattedCharSequence> wrapped : wrappedLines) {
      for (final FormattedCharSequence sequence : wrapped) {
        // A body line is drawn only when it fits fully inside the clip, with 8 pixels spare at the
        // bottom.
        if (y >= clipTop && y < clipBottom - 8) {
          graphics.drawString(font, sequence, x + 2, y, TEXT, false);
        }
        y += 10;
      }
    }
    return y - start + 8;
  }

  /**
   * Returns the height used, 10 pixels per wrapped line.
   */
  private int drawWrapped(final GuiGraphics graphics, final Component component, final int x, final int y, final int width, final int color) {
    int height = 0;
    for (final FormattedCharSequence sequence : font.split(component, width)) {
      graphics.drawString(font, sequence, x, y + height, color, false);
      height += 10;
    }
    return height;
  }

  /**
   * Returns true when a section should be omitted from the details panel as noise.
   * Null or empty lists and explicit "None"/"Unavailable" fallback
   * components fall into this category.
   */
  private static boolean isEmptySection(List<Component> lines) {
    // Any non-blank line equal to None or Unavailable, ignoring case, hides the whole section. A
    // list of only blank lines still counts as content.
    if (lines == null || lines.isEmpty()) return true;
    for (Component line : lines) {
      String text = line.getString();
      if (text.isBlank()) continue;
      if (text.equalsIgnoreCase("None") || text.equalsIgnoreCase("Unavailable")) {
        return true;
      }
    }
    return false;
  }

  /**
   * Plans a route and builds the tooltip every frame while a node is hovered. Each section is
   * limited to 4 lines.
   */
  private void renderHoveredTooltip(final GuiGraphics graphics, final int mouseX, final int mouseY) {
    MapNode hovered = hoveredNode(mouseX, mouseY);
    if (hovered == null || current == null) return;
    RaceCatalogEntry entry = hovered.entry;
    CrossEvolutionEngine.RoutePlan route = CrossEvolutionEngine.planRoute(current, player,
        ResourceLocation.tryParse(entry.id()));
    // The cached inspection is built with the route of the first hover, so later route plans do
    // not change it until the cache is cleared.
    RaceDetails details = detailsCache.computeIfAbsent(entry.id(), ignored -> inspectSafely(entry, route));
    List<Component> tooltip = new ArrayList<>();
    tooltip.add(entry.race().getName().copy().withColor(-2821377));
    tooltip.add(Component.translatable("cross_evolution.map.meta",
        roman(entry.resolved().stage().tier()), entry.resolved().stage().name(),
        entry.family().primary().name(), entry.namespace()).withColor(6982298));
    if (details.description() != null) tooltip.add(details.description());
    tooltip.add(Component.translatable("cross_evolution.map.stats").withColor(9358054));
    tooltip.addAll(details.stats().stream().limit(4).toList());
    tooltip.add(Component.translatable("cross_evolution.map.ranking").withColor(9358054));
    tooltip.addAll(details.ranking().stream().limit(4).toList());
    tooltip.add(Component.translatable("cross_evolution.map.racial_skills").withColor(9358054));
    tooltip.addAll(details.racialSkills().stream().limit(4).toList());
    tooltip.add(Component.translatable("tensura.evolution_menu.requirements").withColor(9358054));
    tooltip.addAll(details.requirements().stream().limit(4).toList());
    graphics.renderComponentTooltip(font, tooltip, mouseX, mouseY);
  }


  /**
   * The caller must ensure selected is not null; renderDetails checks this before calling.
   */
  private RaceDetails details() {
    return detailsCache.computeIfAbsent(selected.id(), ignored -> inspectSafely(selected, selectedRoute));
  }

  /**
   * On any throwable, returns a placeholder whose text sections say unavailable, with a marker
   * naming the exception's simple class name.
   */
  private RaceDetails inspectSafely(final RaceCatalogEntry entry, final CrossEvolutionEngine.RoutePlan route) {
    try {
      return SafeRaceInspector.inspect(current, player, entry, route);
    } catch (Throwable t) {
      List<Component> unavailable = List.of(Component.translatable("cross_evolution.map.unavailable"));
      return new RaceDetails(null, unavailable, unavailable, unavailable, unavailable, unavailable, unavailable,
          unavailable, true, RaceGrantProfile.unknown(),
          Set.of("inspect:" + t.getClass().getSimpleName()), Map.of(), List.of());
    }
  }

  private void select(final RaceCatalogEntry entry) {
    select(entry, true);
  }

   /**
    * Selecting optionally expands the race's family, which may rebuild the graph. It then opens
    * the details drawer in narrow layouts, plans a route, sets the status, centres the race and
    * saves.
    */
   private void select(final RaceCatalogEntry entry, final boolean expandFamily) {
     if (expandFamily) {
       ensureFamilyVisible(entry.family().primary());
     }
     selected = entry;
     // In the narrower modes selection opens the details drawer, and in NARROW it also closes
     // search, since only one drawer fits.
     if (uiLayout != null && uiLayout.mode() != EvolutionMapUiLayout.Mode.WIDE) {
       detailsDrawerOpen = true;
       if (uiLayout.mode() == EvolutionMapUiLayout.Mode.NARROW) searchDrawerOpen = false;
       updatePanelVisibility();
     }
     detailsScroll = 0;
    // The cached entry is dropped before the new route is planned, so the next details() call
    // inspects the race with that route.
    detailsCache.remove(entry.id());
    ResourceLocation id = ResourceLocation.tryParse(entry.id());
    // An id that does not parse leaves no route, which shows the path-locked status.
    selectedRoute = id == null ? null : CrossEvolutionEngine.planRoute(current, player, id);
    refreshActionButtons();
    // Status choice: an indirect route names its next step; a direct one shows the progress
    // percentage as ready at 100 or locked below; no next step means locked.
    if (selectedRoute != null && selectedRoute.nextStep() != null) {
      if (!selectedRoute.direct()) {
        status = Component.translatable("cross_evolution.map.route_next", displayName(selectedRoute.nextStep())).getString();
      } else {
        int progress = evolutionProgress(selectedRoute.nextStep());
        status = Component.translatable(progress >= 100
            ? "cross_evolution.map.evolve_ready" : "cross_evolution.map.evolve_locked", progress).getString();
      }
    } else {
      status = Component.translatable("cross_evolution.map.path_locked").getString();
    }
    focus(id);
    savePrefs();
  }

  /**
   * Runs every frame from render as well as after actions, so button state follows progress and
   * cooldown.
   */
  private void refreshActionButtons() {
    if (trackButton == null || evolveButton == null) return;
    boolean hasStep = selectedRoute != null && selectedRoute.nextStep() != null;
    // Evolve needs a direct route whose next step is at 100% progress; track needs only a next
    // step.
    boolean ready = hasStep && selectedRoute.direct() && evolutionProgress(selectedRoute.nextStep()) >= 100;
    boolean idle = actionCooldown == 0;
    trackButton.active = hasStep && idle;
    evolveButton.active = ready && idle;
    trackButton.setMessage(Component.translatable(
        hasStep && !selectedRoute.direct() ? "cross_evolution.map.track_route" : "cross_evolution.map.track"));
  }

  /**
   * Returns 0 when the player, race or target is missing, when the target is not registered, or
   * when the engine throws. Otherwise the engine value is rounded and clamped to 0..100.
   */
  private int evolutionProgress(final ResourceLocation target) {
    if (player == null || current == null || target == null) return 0;
    ManasRace race = RaceAPI.getRaceRegistry().get(target);
    if (race == null) return 0;
    try {
      return Math.max(0, Math.min(100, Math.round(
          CrossEvolutionEngine.evolutionProgress(current, player, race))));
    } catch (Throwable ignored) {
      return 0;
    }
  }

  /**
   * Tracks the route's next step, not necessarily the selected race, so an indirect route tracks
   * its first intermediate race.
   */
  private void trackSelected() {
    if (player == null || current == null || selectedRoute == null) return;
    ResourceLocation next = selectedRoute.nextStep();
    ManasRace race = next == null ? null : RaceAPI.getRaceRegistry().get(next);
    if (race == null) return;
    try {
      // The request goes to the server first, then the local tracked evolution and stored
      // selection are updated. A throw at any point sets the failure status, and steps already
      // done stay done.
      NetworkManager.sendToServer(RequestMapEvolutionPacket.track(next));
      TensuraStorages.getPlayerDataFrom(player).setTrackedEvolution(race);
      CrossEvolutionData.setSelected(current, next);
      status = Component.translatable("cross_evolution.map.tracked", displayName(next)).getString();
      actionCooldown = 10;
    } catch (Throwable throwable) {
      status = Component.translatable("cross_evolution.map.track_failed").getString();
    }
  }

  /**
   * Repeats the button's enable rules, since the click handler runs whatever state holds at that
   * moment.
   */
  private void evolveSelected() {
    if (player == null || current == null || selectedRoute == null || !selectedRoute.direct() || actionCooldown > 0) return;
    ResourceLocation next = selectedRoute.nextStep();
    ManasRace race = next == null ? null : RaceAPI.getRaceRegistry().get(next);
    if (race == null || evolutionProgress(next) < 100) return;
    try {
      NetworkManager.sendToServer(RequestMapEvolutionPacket.evolve(next));
      TensuraStorages.getPlayerDataFrom(player).setTrackedEvolution(race);
      CrossEvolutionData.setSelected(current, next);
      status = Component.translatable("cross_evolution.map.evolving", displayName(next)).getString();
      // Forty frames of cooldown, applied at once through refreshActionButtons so a double click
      // cannot send twice.
      actionCooldown = 40;
      refreshActionButtons();
    } catch (Throwable throwable) {
      status = Component.translatable("cross_evolution.map.evolve_failed").getString();
    }
  }

  /**
   * Polls the player's race each frame and, when it changes, rescans and rebuilds everything
   * around the new race.
   */
  private void refreshCurrentRace() {
    if (player == null) return;
    ManasRaceInstance latest;
    try {
      latest = RaceAPI.getRaceFrom(player).getRace().orElse(null);
    } catch (Throwable ignored) {
      return;
    }
    // Reacts only to a change between two known races; if the screen opened without a race, it
    // never switches to one here.
    if (latest == null || current == null || latest.getRaceId().equals(current.getRaceId())) return;
    current = latest;
    graph = CrossEvolutionServices.scan(player);
    selected = null;
    selectedRoute = null;
    status = "";
    detailsScroll = 0;
    buildNetwork();
      computeNameVisible();
    updateSearch(search == null ? "" : search.getValue());
    RaceCatalogEntry currentEntry = graph.entries().get(current.getRaceId().toString());
    if (currentEntry != null) ensureFamilyVisible(currentEntry.family().primary());
    focus(current.getRaceId());
    // Remembers the new race as the selection so the next opening focuses on it.
    savedSelected = current.getRaceId().toString();
    savePrefs();
  }

  /**
   * Click order: widgets, search result rows, band headers, nodes, then starting a pan drag on
   * empty map space.
   */
  @Override
  public boolean mouseClicked(final double mouseX, final double mouseY, final int button) {
    if (super.mouseClicked(mouseX, mouseY, button)) return true;
    if (button == 0) {
      if (searchPanelVisible()) {
        // This row geometry must match renderSearchResults exactly, or clicks would land on the
        // wrong result.
        int y = headerY + 48;
        final int max = Math.max(1, (headerY + uiLayout.search().height() - y - 22) / 19);
        for (int index = 0; index < searchResults.size() && index < max; index++, y += 19) {
          if (mouseX >= leftX + 5 && mouseX < leftX + leftW - 5 && mouseY >= y && mouseY < y + 17) {
            select(searchResults.get(index));
            return true;
          }
        }
      }
      BandHit bandHit = bandHeaderHit(mouseX, mouseY);
      if (bandHit != null) {
        toggleFamily(bandHit.family());
        return true;
      }
      MapNode hovered = hoveredNode(mouseX, mouseY);
      if (hovered != null) {
        select(hovered.entry);
        return true;
      }
      // Drags start only inside the map and not under an open drawer.
      if (insideMap(mouseX, mouseY) && !drawerObscuresMap(mouseX, mouseY)) {
        dragging = true;
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean mouseDragged(final double mouseX, final double mouseY, final int button, final double dragX, final double dragY) {
    if (dragging && button == 0) {
      // The screen delta is divided by zoom to move the pan in world units; a 30-pixel drag at
      // zoom 1.5 moves 20 units.
      panX -= (mouseX - lastMouseX) / zoom;
      panY -= (mouseY - lastMouseY) / zoom;
      lastMouseX = mouseX;
      lastMouseY = mouseY;
      return true;
    }
    return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
  }

  @Override
  public boolean mouseReleased(final double mouseX, final double mouseY, final int button) {
    dragging = false;
    return super.mouseReleased(mouseX, mouseY, button);
  }

  /**
   * Zooms about the cursor over the map. Otherwise scrolls the details panel by 18 pixels per
   * wheel step.
   */
  @Override
  public boolean mouseScrolled(final double mouseX, final double mouseY, final double deltaX, final double deltaY) {
    if (insideMap(mouseX, mouseY) && !drawerObscuresMap(mouseX, mouseY)) {
      final double old = zoom;
      // Constellation view allows a wider zoom range.
      double minZ = constellationView ? 0.15D : 0.20D;
      double maxZ = constellationView ? 4.00D : 2.50D;
      // Each wheel step multiplies zoom by 1.15, so zoom 1.2 becomes 1.38. The range is 0.15..4.0
      // in the constellation and 0.20..2.50 in bands.
      zoom = Math.max(minZ, Math.min(maxZ, zoom * Math.pow(1.15D, deltaY)));
      // The world point under the cursor is computed with the old zoom, then the pan is solved so
      // the same point stays under the cursor at the new zoom.
      double worldX = panX + (mouseX - mapX - 4.0D) / old;
      double worldY = panY + (mouseY - mapY - 4.0D) / old;
      panX = worldX - (mouseX - mapX - 4.0D) / zoom;
      panY = worldY - (mouseY - mapY - 4.0D) / zoom;
      return true;
    }
    if (detailsPanelVisible() && mouseX >= this.rightX && mouseX < this.rightX + this.rightW) {
      detailsScroll = Math.max(0, detailsScroll - (int) Math.round(deltaY * 18));
      return true;
    }
    return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
  }

  /**
   * Returns nothing outside the map or under a drawer, so drawers block hover and clicks on the
   * map.
   */
  private MapNode hoveredNode(final double mouseX, final double mouseY) {
    if (!insideMap(mouseX, mouseY) || drawerObscuresMap(mouseX, mouseY)) return null;
    if (constellationView) {
      // Nearest orb within a few pixels of the cursor (and at least its own radius).
      double best = Double.MAX_VALUE;
      MapNode hit = null;
      for (final MapNode node : nodes) {
        final double dx = mouseX - screenX(node.x);
        final double dy = mouseY - screenY(node.y);
        final double distance = Math.hypot(dx, dy);
        // An orb is hit within its radius plus 3 pixels, but never less than 5, and the nearest
        // hit wins where orbs crowd together.
        if (distance > Math.max(5.0D, orbScreenRadius(node) + 3.0D)) continue;
        if (distance < best) {
          best = distance;
          hit = node;
        }
      }
      return hit;
    }
    // Band nodes are hit-tested in world space with the same 4-pixel inset screenX uses; the first
    // containing node wins.
    double worldX = panX + (mouseX - mapX - 4.0D) / zoom;
    double worldY = panY + (mouseY - mapY - 4.0D) / zoom;
    for (MapNode node : nodes) {
      if (worldX >= node.x && worldX < node.x + NODE_W && worldY >= node.y && worldY < node.y + NODE_H) {
        return node;
      }
    }
    return null;
  }

  /** Header hit-box of the family band containing the point, if any (band view). */
  private BandHit bandHeaderHit(final double mouseX, final double mouseY) {
    for (final BandHit hit : bandHeaderHits) {
      if (mouseX >= hit.x1() && mouseX < hit.x2() && mouseY >= hit.y1() && mouseY < hit.y2()) {
        return hit;
      }
    }
    return null;
  }

  /**
   * Rebuilds only when the family was actually collapsed.
   */
  private void ensureFamilyVisible(final RaceFamily family) {
    if (family != null && collapsedFamilies.remove(family)) buildNetwork();
  }

  /**
   * Toggles one family, rebuilds, and restores the selection only if its race still has a node;
   * collapsing the selected family clears the selection.
   */
  private void toggleFamily(final RaceFamily family) {
    if (!collapsedFamilies.remove(family)) collapsedFamilies.add(family);
    RaceCatalogEntry keep = selected;
    buildNetwork();
      computeNameVisible();
    selected = null;
    selectedRoute = null;
    detailsScroll = 0;
    status = "";
    if (keep != null) {
      MapNode node = nodesById.get(keep.id());
      if (node != null) select(node.entry, false);
    }
    savePrefs();
  }


  /**
   * Reads the file once per screen instance. A missing file or missing collapsed key collapses
   * every family except the current race's.
   */
  private void loadPrefs() {
    if (prefsLoaded) return;
    prefsLoaded = true;
    try {
      final Properties props = new Properties();
      if (Files.exists(PREFS_FILE)) {
        try (InputStream in = Files.newInputStream(PREFS_FILE)) {
          props.load(in);
        }
        savedSelected = props.getProperty("selected", "");
        // A malformed number throws here into the outer catch, and the fields read after it keep
        // their previous values.
        savedPanX = Double.parseDouble(props.getProperty("panX", "NaN"));
        savedPanY = Double.parseDouble(props.getProperty("panY", "NaN"));
        savedZoom = Double.parseDouble(props.getProperty("zoom", "NaN"));
        // Only the exact value "constellation" selects that view; anything else means bands.
        savedConstellation = "constellation".equals(props.getProperty("view", "bands"));
        savedScope = "all".equalsIgnoreCase(props.getProperty("scope", "connected"))
            ? ConstellationLayout.Scope.ALL : ConstellationLayout.Scope.CONNECTED;
        constellationView = savedConstellation;
        constellationScope = savedScope;
        try {
          nameFilter = NameFilter.valueOf(props.getProperty("nameFilter", "ALL"));
        } catch (IllegalArgumentException e) {
          nameFilter = NameFilter.ALL;
        }
        try {
          familyFilter = RaceFamily.valueOf(props.getProperty("familyFilter", "UNKNOWN"));
        } catch (IllegalArgumentException e) {
          familyFilter = RaceFamily.UNKNOWN;
        }
        // The tier is clamped to 1..7 whatever number is stored.
        tierFilter = Math.max(1, Math.min(7, Integer.parseInt(props.getProperty("tierFilter", "1"))));

        final String collapsedProp = props.getProperty("collapsed", "");
        collapsedFamilies.clear();
        // A present but empty collapsed key leaves every family expanded, which differs from the
        // absent-key default.
        if (props.containsKey("collapsed")) {
          for (final String name : collapsedProp.split(",")) {
            final String trimmed = name.trim();
            if (!trimmed.isEmpty()) {
              try { collapsedFamilies.add(RaceFamily.valueOf(trimmed)); }
              catch (IllegalArgumentException ignored) { }
            }
          }
        } else {
          // No saved state: collapse every family except the player's own.
          for (final RaceFamily family : RaceFamily.values()) collapsedFamilies.add(family);
          if (current != null && graph != null) {
            final RaceCatalogEntry cur = graph.entries().get(current.getRaceId().toString());
            if (cur != null) collapsedFamilies.remove(cur.family().primary());
          }
        }
      } else {
        // First open: all families collapsed except the player's own.
        for (final RaceFamily family : RaceFamily.values()) collapsedFamilies.add(family);
        if (current != null && graph != null) {
          final RaceCatalogEntry cur = graph.entries().get(current.getRaceId().toString());
          if (cur != null) collapsedFamilies.remove(cur.family().primary());
        }
      }
    } catch (Exception ignored) { }
  }

  /**
   * Rewrites the whole file from current state; any I/O failure is swallowed so saving never
   * interrupts the screen.
   */
  private void savePrefs() {
    try {
      final Properties props = new Properties();
      // Falls back to the remembered id, so closing without a selection keeps the last saved race.
      props.setProperty("selected", selected == null ? savedSelected : selected.id());
      props.setProperty("panX", Double.toString(panX));
      props.setProperty("panY", Double.toString(panY));
      props.setProperty("zoom", Double.toString(zoom));
      props.setProperty("view", constellationView ? "constellation" : "bands");
      props.setProperty("scope", constellationScope.name());
      props.setProperty("nameFilter", nameFilter.name());
      props.setProperty("familyFilter", familyFilter.name());
      props.setProperty("tierFilter", Integer.toString(tierFilter));
      // Families are written in the set's iteration order, comma-separated without spaces,
      // matching the split and trim in loadPrefs.
      final StringBuilder collapsed = new StringBuilder();
      for (final RaceFamily family : collapsedFamilies) {
        if (!collapsed.isEmpty()) collapsed.append(',');
        collapsed.append(family.name());
      }
      props.setProperty("collapsed", collapsed.toString());
      Files.createDirectories(PREFS_FILE.getParent());
      try (OutputStream out = Files.newOutputStream(PREFS_FILE)) {
        props.store(out, "Cross Evolution map view state");
      }
    } catch (Exception ignored) { }
  }

  /**
   * The map area is the panel inset by 4 pixels on every side, the same origin screenX and screenY
   * use.
   */
  private boolean insideMap(final double mouseX, final double mouseY) {
    return mouseX >= mapX + 4 && mouseX < mapX + mapW - 4
        && mouseY >= mapY + 4 && mouseY < mapY + mapH - 4;
  }

  /**
   * In WIDE mode panels sit beside the map, so only the narrower modes can cover it.
   */
  private boolean drawerObscuresMap(final double mouseX, final double mouseY) {
    if (uiLayout == null || uiLayout.mode() == EvolutionMapUiLayout.Mode.WIDE) return false;
    return (searchPanelVisible() && uiLayout.search().contains(mouseX, mouseY))
        || (detailsPanelVisible() && uiLayout.details().contains(mouseX, mouseY));
  }

  /**
   * Centres the node in the viewport at the current zoom. For example, a band node at (326, 80) in
   * a 400 by 300 panel at zoom 1.2 gives panX = 380 - 392 / 2.4 = 216.7.
   */
  private void focus(final ResourceLocation id) {
    if (id == null) return;
    MapNode node = nodesById.get(id.toString());
    if (node == null) return;
    // Band nodes store their top-left corner and constellation nodes their centre, so only bands
    // add the half-size offset.
    final double offsetX = constellationView ? 0.0D : NODE_W / 2.0D;
    final double offsetY = constellationView ? 0.0D : NODE_H / 2.0D;
    panX = node.x + offsetX - Math.max(1, mapW - 8) / (2.0D * zoom);
    panY = node.y + offsetY - Math.max(1, mapH - 8) / (2.0D * zoom);
  }

  /**
   * Rounds to whole pixels after scaling, so screen positions snap to the pixel grid.
   */
  private int screenX(final double worldX) {
    return mapX + 4 + (int) Math.round((worldX - panX) * zoom);
  }

  private int screenY(final double worldY) {
    return mapY + 4 + (int) Math.round((worldY - panY) * zoom);
  }

  /**
   * When text is cut, clipping is redone with room for an ellipsis, which is appended; a clip of 0
   * or 1 characters gets no ellipsis.
   */
  private void drawClippedString(final GuiGraphics graphics, final String value, final int x, final int y,
      final int maxWidth, final int color) {
    String clipped = font.plainSubstrByWidth(value, Math.max(0, maxWidth));
    if (!clipped.equals(value) && clipped.length() > 1) {
      clipped = font.plainSubstrByWidth(value, Math.max(0, maxWidth - font.width("…"))) + "…";
    }
    graphics.drawString(font, clipped, x, y, color, false);
  }

  /**
   * Highlights the first occurrence of the trimmed query in the name in CURRENT. If the prefix or
   * the match is cut off, the later parts are not drawn.
   */
  private void drawSearchMatch(final GuiGraphics graphics, final String value, final int x,
      final int y, final int maxWidth) {
    String query = search == null ? "" : search.getValue().trim();
    // This compares against the raw lower-cased query, not normalize, so an underscore query that
    // matched through normalisation gets no highlight.
    int match = query.isEmpty() ? -1 : value.toLowerCase(Locale.ROOT)
        .indexOf(query.toLowerCase(Locale.ROOT));
    if (match < 0) {
      drawClippedString(graphics, value, x, y, maxWidth, TEXT);
      return;
    }
    String prefix = value.substring(0, match);
    String hit = value.substring(match, Math.min(value.length(), match + query.length()));
    String suffix = value.substring(Math.min(value.length(), match + query.length()));
    int used = 0;
    String clippedPrefix = font.plainSubstrByWidth(prefix, maxWidth);
    graphics.drawString(font, clippedPrefix, x, y, TEXT, false);
    used += font.width(clippedPrefix);
    if (used < maxWidth && clippedPrefix.length() >= prefix.length()) {
      String clippedHit = font.plainSubstrByWidth(hit, maxWidth - used);
      graphics.drawString(font, clippedHit, x + used, y, CURRENT, false);
      used += font.width(clippedHit);
      if (used < maxWidth && clippedHit.length() >= hit.length()) {
        String clippedSuffix = font.plainSubstrByWidth(suffix, maxWidth - used);
        graphics.drawString(font, clippedSuffix, x + used, y, TEXT, false);
      }
    }
  }

  /**
   * Prefers the node's display name, and falls back to the raw id, or "?" for null, for races
   * without a node.
   */
  private String displayName(final ResourceLocation id) {
    MapNode node = id == null ? null : nodesById.get(id.toString());
    return node == null ? (id == null ? "?" : id.toString()) : node.entry.displayName();
  }

  /**
   * Any tier outside 1..6, including 0 and negatives, is shown as VII.
   */
  private static String roman(final int tier) {
    return switch (tier) {
      case 1 -> "I";
      case 2 -> "II";
      case 3 -> "III";
      case 4 -> "IV";
      case 5 -> "V";
      case 6 -> "VI";
      default -> "VII";
    };
  }

  /**
   * Returns to a new EvolutionScreen when the parent was one, otherwise to the parent itself.
   */
  @Override
  public void onClose() {
    savePrefs();
    if (minecraft == null) return;
    minecraft.setScreen(parent instanceof EvolutionScreen ? new EvolutionScreen() : parent);
  }

  /**
   * Also saves here so view state persists when another screen replaces this one without onClose.
   */
  @Override
  public void removed() {
    super.removed();
    savePrefs();
  }

  /**
   * World position of a node: the top-left corner in the band view, the orb centre in the
   * constellation.
   */
  private record MapNode(RaceCatalogEntry entry, double x, double y) {}

  /**
   * route is set only for constellation edges. dotted selects the dashed band drawing, and role
   * keeps the edge's lineage role.
   */
  private record MapEdge(MapNode from, MapNode to, ConstellationLayout.Edge route, boolean dotted,
      boolean visualAnchor, LineageEdgeRole role) {
    /**
     * Used for the selected-route overlay: a solid lineage edge with no route.
     */
    private MapEdge(final MapNode from, final MapNode to) {
      this(from, to, null, false, false, LineageEdgeRole.LINEAGE);
    }
    /**
     * Constellation edges are dotted exactly when the layout marks them as crossing families.
     */
    private MapEdge(final MapNode from, final MapNode to, final ConstellationLayout.Edge route) {
      this(from, to, route, route != null && route.crossFamily(), false, LineageEdgeRole.LINEAGE);
    }
  }

  /** Band for one family with its world-y range, race count and collapsed state. */
  private record FamilyBand(RaceFamily family, double startY, double endY, int races, boolean collapsed) {}

  /** Clickable family-header hit-box from a render pass. */
  private record BandHit(RaceFamily family, int x1, int x2, int y1, int y2) {}
}

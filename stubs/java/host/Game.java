// Stand-in for the game and its mod loader in one process (a single-player world): loaded through the transforming loader, it
// loads the mod as NeoForge does, starts the server with one player and the client, and turns each input line into an action.
package host;

import com.mojang.authlib.GameProfile;

import dev.architectury.networking.NetworkManager;
import dev.jaldevik.crossevolution.client.MutationSyncData;
import dev.jaldevik.crossevolution.network.RequestMapEvolutionPacket;

import host.mixin.TransformingClassLoader;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.Tensura;
import io.github.manasmods.tensura.handler.AttributeHandler;
import io.github.manasmods.tensura.network.c2s.RequestEvolutionPacket;
import io.github.manasmods.tensura.race.RaceUtils;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

public final class Game {
    /** One input line's action; args are the words after the line's first word. */
    @FunctionalInterface
    public interface Line {
        void run(Game game, String[] args) throws Exception;
    }

    private record Entry(String usage, Line line) {
    }

    /** Thrown for a line with missing or malformed words; the runner prints the line's usage. */
    static final class Usage extends RuntimeException {
        Usage() {
            super(null, null, false, false);
        }
    }

    private static final String MOD_ROOT = "dev/jaldevik/crossevolution";
    private static final Map<String, Entry> LINES = new LinkedHashMap<>();
    /** The lines that work while the player is logged out; every other line needs the player in the world. */
    private static final java.util.Set<String> OFFLINE = java.util.Set.of("console", "op", "login", "tick", "time", "weather", "show",
            "mixins", "help");
    private static Game instance;

    /** Where the lines' results go (the log goes to slf4j). */
    public PrintStream out;
    public final MinecraftServer server;
    public final ServerPlayer player;
    public final Minecraft client;
    public final ModContainer container;
    private final Map<ResourceLocation, LivingEntity> attackers = new LinkedHashMap<>();

    /** Adds (or replaces) the line that starts with the given word. */
    public static void define(String word, String usage, Line line) {
        LINES.put(word, new Entry(usage, line));
    }

    public static void main(String[] args) throws IOException {
        Game game = start(System.out);
        try (BufferedReader in = args.length > 0 ? Files.newBufferedReader(Path.of(args[0]))
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                game.run(line);
            }
        }
    }

    /** Starts the game once per JVM (the mod's constructor registers on global buses); later calls return the same game. */
    public static synchronized Game start(PrintStream out) {
        if (instance == null) {
            try {
                instance = new Game(out);
            } catch (ReflectiveOperationException | IOException e) {
                throw new IllegalStateException("The game could not start", e);
            }
        }
        return instance;
    }

    private Game(PrintStream out) throws ReflectiveOperationException, IOException {
        this.out = out;
        // Tensura loads before the mod (the mod's dependency ordering): its races, attribute hooks and packets.
        Tensura.init();
        Map<String, List<String>> annotated = scanModClasses();
        String modClass = annotated.get("Lnet/neoforged/fml/common/Mod;").getFirst();
        Class<?> mod = Class.forName(modClass, true, Game.class.getClassLoader());
        String modId = mod.getAnnotation(net.neoforged.fml.common.Mod.class).value();
        IEventBus modBus = new EventBus();
        container = new ModContainer(modId, modVersion(modId), modBus);
        try {
            // Only a constructor taking exactly (IEventBus, ModContainer) is tried, whereas
            // NeoForge also accepts other parameter combinations, such as one that includes the
            // Dist.
            mod.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("The mod failed to construct", e.getCause());
        }
        for (ModConfig config : container.getConfigs()) {
            out.println("[host] " + modId + " registered a " + config.getType() + " config: " + config.getFileName());
        }
        // Physical client with an integrated server: the client-only subscribers are registered too.
        for (String subscriber : annotated.getOrDefault("Lnet/neoforged/fml/common/EventBusSubscriber;", List.of())) {
            // Each subscriber goes onto NeoForge.EVENT_BUS whatever bus, side or mod id its
            // annotation names, whereas NeoForge sends a subscriber that names the mod bus to the
            // mod's own bus.
            NeoForge.EVENT_BUS.register(Class.forName(subscriber, true, Game.class.getClassLoader()));
        }
        server = new MinecraftServer();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        ServerLevel overworld = server.overworld();
        overworld.setDayTime(1000L);
        overworld.setBlockAndUpdate(new BlockPos(0, 63, 0), Blocks.GRASS_BLOCK.defaultBlockState());
        UUID id = UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8));
        player = new ServerPlayer(server, overworld, new GameProfile(id, "Dev"));
        player.setPos(0.5, 64.0, 0.5);
        player.setPermissionLevel(4);
        client = Minecraft.getInstance();
        NetworkManager.clientPlayer = () -> client.player;
        NetworkManager.sendObserver = (to, payload) -> this.out.println("  [packet to " + (to == null ? "server" : "client") + "] " + payload);
        login();
        flush();
    }

    /** The @Mod class and the @EventBusSubscriber classes under the mod's package on the class path (read, not loaded; mixins skipped). */
    private static Map<String, List<String>> scanModClasses() throws IOException {
        Map<String, List<String>> found = new TreeMap<>();
        List<String> names = new ArrayList<>();
        Enumeration<URL> roots = Game.class.getClassLoader().getResources(MOD_ROOT);
        while (roots.hasMoreElements()) {
            URL root = roots.nextElement();
            if (root.getProtocol().equals("jar")) {
                try (Stream<JarEntry> entries = ((JarURLConnection) root.openConnection()).getJarFile().stream()) {
                    entries.map(JarEntry::getName).filter(name -> name.startsWith(MOD_ROOT + "/")).forEach(names::add);
                }
            } else {
                Path base = Path.of(toUri(root));
                try (Stream<Path> files = Files.walk(base)) {
                    files.map(file -> MOD_ROOT + "/" + base.relativize(file).toString().replace('\\', '/')).forEach(names::add);
                }
            }
        }
        names.sort(null);
        for (String name : names) {
            if (!name.endsWith(".class") || name.startsWith(MOD_ROOT + "/mixin/")) {
                continue;
            }
            ClassNode node = new ClassNode();
            try (InputStream in = Game.class.getClassLoader().getResourceAsStream(name)) {
                new ClassReader(in).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            }
            if (node.visibleAnnotations != null) {
                for (AnnotationNode annotation : node.visibleAnnotations) {
                    found.computeIfAbsent(annotation.desc, desc -> new ArrayList<>()).add(node.name.replace('/', '.'));
                }
            }
        }
        return found;
    }

    private static java.net.URI toUri(URL url) throws IOException {
        try {
            return url.toURI();
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /** The version in the [[mods]] entry of META-INF/neoforge.mods.toml that names the mod id. */
    private static String modVersion(String modId) throws IOException {
        Enumeration<URL> files = Game.class.getClassLoader().getResources("META-INF/neoforge.mods.toml");
        while (files.hasMoreElements()) {
            String id = null;
            String version = null;
            try (InputStream in = files.nextElement().openStream()) {
                for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                    line = line.strip();
                    if (line.startsWith("[")) {
                        if (modId.equals(id) && version != null) {
                            return version;
                        }
                        id = null;
                        version = null;
                    } else if (line.matches("(modId|version)\\s*=\\s*\".*\"")) {
                        String value = line.substring(line.indexOf('"') + 1, line.lastIndexOf('"'));
                        if (line.startsWith("modId")) {
                            id = value;
                        } else {
                            version = value;
                        }
                    }
                }
            }
            if (modId.equals(id) && version != null) {
                return version;
            }
        }
        throw new IOException("No version for " + modId + " in META-INF/neoforge.mods.toml");
    }

    // ── Running lines ─────────────────────────────────────────────────────────

    /** Runs one line (echoed after "> "); every line but "tick" then lets one game tick pass. */
    public void run(String raw) {
        String line = raw.strip();
        if (line.isEmpty()) {
            return;
        }
        out.println("> " + line);
        if (line.startsWith("#")) {
            return;
        }
        // A chat command keeps its text whole; other lines are split into words.
        String[] words = line.startsWith("/") ? new String[] {"/", line.substring(1)} : line.split("\\s+");
        String word = words[0];
        Entry entry = LINES.get(word);
        try {
            if (entry == null) {
                out.println("  Unknown line '" + word + "' (help lists the lines)");
            } else if (!OFFLINE.contains(word) && !loggedIn()) {
                out.println("  Dev is not logged in (login)");
            } else {
                entry.line().run(this, Arrays.copyOfRange(words, 1, words.length));
            }
        } catch (Usage e) {
            out.println("  usage: " + word + (entry.usage().startsWith(":") ? "" : " ") + entry.usage());
        } catch (Exception e) {
            out.println("  error: " + e);
            e.printStackTrace();
        }
        if (!word.equals("tick")) {
            // Game time moves only here and in the tick line, since no clock drives this server,
            // unlike the game, which ticks twenty times a second on its own.
            tick(1);
        }
        flush();
    }

    /** Prints and clears the chat, action bar and sounds each side's player received. */
    public void flush() {
        for (Player p : client.player == null ? List.<Player>of(player) : List.of(player, client.player)) {
            for (Component message : p.getReceivedMessages()) {
                out.println("  [chat] " + message.getString().replaceAll("§.", ""));
            }
            p.getReceivedMessages().clear();
            for (SoundEvent sound : p.getPlayedSounds()) {
                out.println("  [sound] " + sound.getLocation());
            }
            p.getPlayedSounds().clear();
        }
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
        }
    }

    public boolean loggedIn() {
        return server.getPlayerList().getPlayers().contains(player);
    }

    /** The same player object comes back (its saved data, loaded from its file), then the client joins. */
    public void login() {
        if (loggedIn()) {
            out.println("  Dev is already logged in");
            return;
        }
        server.getPlayerList().placeNewPlayer(player);
        ClientLevel level = new ClientLevel();
        level.setDayTime(server.overworld().getDayTime());
        client.login(new LocalPlayer(level, player));
        client.player.setPos(player.getX(), player.getY(), player.getZ());
        out.println("  Dev joined the game");
    }

    public void logout() {
        client.logout();
        server.getPlayerList().remove(player);
        out.println("  Dev left the game");
    }

    static String arg(String[] args, int index) {
        if (index >= args.length) {
            throw new Usage();
        }
        return args[index];
    }

    private static String rest(String[] args, int from) {
        if (from >= args.length) {
            throw new Usage();
        }
        return String.join(" ", Arrays.copyOfRange(args, from, args.length));
    }

    private static double number(String[] args, int index) {
        return number(args, index, Double.NaN);
    }

    /** The number at the index, or the fallback when the line ends before it (NaN: the number is required). */
    private static double number(String[] args, int index, double fallback) {
        if (index >= args.length) {
            if (Double.isNaN(fallback)) {
                throw new Usage();
            }
            return fallback;
        }
        try {
            return Double.parseDouble(args[index]);
        } catch (NumberFormatException e) {
            throw new Usage();
        }
    }

    private static ResourceLocation id(String[] args, int index) {
        ResourceLocation id = ResourceLocation.tryParse(arg(args, index));
        if (id == null) {
            throw new Usage();
        }
        return id;
    }

    private static boolean onOff(String[] args, int index) {
        return switch (arg(args, index)) {
            case "on" -> true;
            case "off" -> false;
            default -> throw new Usage();
        };
    }

    /** The game knows every item and entity id it is asked for: an id not yet in the registry is added to it. */
    private static <T> T known(Registry<T> registry, ResourceLocation id, java.util.function.Supplier<T> create) {
        T value = registry.get(id);
        // In the game, the built-in registries are frozen after startup and refuse new entries,
        // while here an unknown id is added to the registry when it is first asked for.
        return value != null ? value : Registry.register(registry, id, create.get());
    }

    private static String health(LivingEntity entity) {
        return String.format(Locale.ROOT, "%.1f/%.1f", entity.getHealth(), entity.getMaxHealth());
    }

    private static String amount(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /** A mob of the given entity type in the player's level, at full health. */
    @SuppressWarnings("unchecked")
    Mob mob(ResourceLocation type, double maxHealth) {
        return new Mob((EntityType<Mob>) known(BuiltInRegistries.ENTITY_TYPE, type, EntityType::new), player.level(), maxHealth);
    }

    /** A mob the game stands in with: a living entity of a registered type. */
    static final class Mob extends LivingEntity {
        Mob(EntityType<Mob> type, Level level, double maxHealth) {
            super(type, level);
            getAttribute(Attributes.MAX_HEALTH).setBaseValue(maxHealth);
            setHealth((float) maxHealth);
        }
    }

    /** A damage source of the named type; entities (attacker, projectile) are given where the type has them. */
    private DamageSource source(String type, Entity attacker) {
        DamageSources sources = player.level().damageSources();
        Holder<DamageType> holder = switch (type) {
            case "generic" -> sources.generic().typeHolder();
            case "drown" -> sources.drown().typeHolder();
            case "magic" -> sources.magic().typeHolder();
            case "out_of_world" -> sources.fellOutOfWorld().typeHolder();
            case "mob_attack" -> sources.mobAttack(player).typeHolder();
            case "player_attack" -> sources.playerAttack(player).typeHolder();
            case "arrow" -> sources.arrow(player, player).typeHolder();
            default -> throw new Usage();
        };
        if (attacker == null) {
            return new DamageSource(holder);
        }
        if (type.equals("arrow")) {
            Entity arrow = new Entity(known(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace("arrow"), EntityType::new),
                    attacker.level()) {
            };
            return new DamageSource(holder, arrow, attacker);
        }
        return new DamageSource(holder, attacker);
    }

    private ManasRaceInstance race() {
        return RaceAPI.getRaceFrom(player).getRace().orElse(null);
    }

    // ── The lines ─────────────────────────────────────────────────────────────

    static {
        define("/", "<command>: a command typed in chat by the player", (game, args) ->
                game.server.getCommands().performPrefixedCommand(game.player.createCommandSourceStack(), "/" + args[0]));
        define("console", "/<command>: a command run by the server console", (game, args) ->
                game.server.getCommands().performPrefixedCommand(game.server.createCommandSourceStack(), rest(args, 0)));
        define("op", "on|off: the player's operator status (level 4, or 0)", (game, args) -> {
            game.player.setPermissionLevel(onOff(args, 0) ? 4 : 0);
            game.out.println("  Dev is " + (game.player.getPermissionLevel() > 0 ? "an operator" : "not an operator"));
        });
        define("race", "<race>: sets the player's race (not an evolution)", (game, args) -> {
            ManasRace race = RaceAPI.getRaceRegistry().get(id(args, 0));
            if (race == null) {
                game.out.println("  Unknown race " + args[0]);
            } else if (RaceAPI.getRaceFrom(game.player).setRace(race.createDefaultInstance(), false)) {
                game.out.println("  Dev is now " + race.getName().getString() + " (" + args[0] + ")");
            } else {
                game.out.println("  The race change was refused");
            }
        });
        define("give", "<item> [count]: puts items into the player's inventory", (game, args) -> {
            ResourceLocation id = id(args, 0);
            Item item = known(BuiltInRegistries.ITEM, id, Item::new);
            int count = (int) number(args, 1, 1);
            Inventory inventory = game.player.getInventory();
            inventory.add(new ItemStack(item, count));
            game.out.println("  Dev has " + inventory.countItem(item) + " " + id);
        });
        define("evolve", "<race>: Tensura's evolution request (its packet, client to server)", (game, args) -> {
            NetworkManager.sendToServer(new RequestEvolutionPacket(id(args, 0)));
        });
        define("map", "track|evolve <race>: the Evolution Map's request (its packet, client to server)", (game, args) -> {
            ResourceLocation target = id(args, 1);
            NetworkManager.sendToServer(switch (args[0]) {
                case "track" -> RequestMapEvolutionPacket.track(target);
                case "evolve" -> RequestMapEvolutionPacket.evolve(target);
                default -> throw new Usage();
            });
        });
        define("kill", "<mob> [maxHealth]: the player kills a mob (default max health 20)", (game, args) -> {
            Mob mob = game.mob(id(args, 0), number(args, 1, 20));
            mob.hurt(game.source("player_attack", game.player), mob.getMaxHealth());
            game.out.println("  " + args[0] + (mob.isDead() ? " (max health " + amount(mob.getMaxHealth()) + ") was killed by Dev"
                    : " survived with health " + health(mob)));
        });
        define("hit", "<amount> [player_attack|arrow|magic]: the player hits a mob (max health 1000)", (game, args) -> {
            Mob target = game.mob(ResourceLocation.withDefaultNamespace("zombie"), 1000);
            target.hurt(game.source(args.length > 1 ? args[1] : "player_attack", game.player), (float) number(args, 0));
            game.out.println("  Dev dealt " + amount(1000 - target.getHealth()) + " damage");
        });
        define("damage", "<type> <amount>: the player takes damage (generic, drown, magic, out_of_world, mob_attack, arrow)",
                (game, args) -> {
                    String type = arg(args, 0);
                    Entity attacker = switch (type) {
                        case "mob_attack" -> game.attackers.computeIfAbsent(ResourceLocation.withDefaultNamespace("zombie"), z -> game.mob(z, 20));
                        case "arrow" -> game.attackers.computeIfAbsent(ResourceLocation.withDefaultNamespace("skeleton"), s -> game.mob(s, 20));
                        default -> null;
                    };
                    float before = game.player.getHealth();
                    game.player.hurt(game.source(type, attacker), (float) number(args, 1));
                    game.out.println("  Dev took " + amount(before - game.player.getHealth()) + " damage, health " + health(game.player)
                            + (game.player.isDeadOrDying() ? " (Dev died)" : ""));
                });
        define("heal", "<amount>: the player heals", (game, args) -> {
            float before = game.player.getHealth();
            game.player.heal((float) number(args, 0));
            game.out.println("  Dev healed " + amount(game.player.getHealth() - before) + ", health " + health(game.player));
        });
        define("effect", "<effect> [ticks] [amplifier]: gives the player an effect", (game, args) -> {
            Holder<MobEffect> effect = BuiltInRegistries.MOB_EFFECT.getHolder(id(args, 0)).orElse(null);
            if (effect == null) {
                game.out.println("  Unknown effect " + args[0]);
                return;
            }
            boolean applied = game.player.addEffect(new MobEffectInstance(effect, (int) number(args, 1, 600), (int) number(args, 2, 0)));
            game.out.println("  " + args[0] + (applied ? " applied" : " not applied"));
        });
        define("tick", "[count]: lets game ticks pass (default 1)", (game, args) -> game.tick((int) number(args, 0, 1)));
        define("time", "day|night|<ticks>: the time of day", (game, args) -> {
            long time = switch (arg(args, 0)) {
                case "day" -> 1000L;
                case "night" -> 18000L;
                default -> (long) number(args, 0, 0);
            };
            game.server.overworld().setDayTime(time);
            if (game.client.player != null) {
                game.client.player.level().setDayTime(time);
            }
            game.out.println("  Time is " + time + (game.server.overworld().isNight() ? " (night)" : " (day)"));
        });
        define("weather", "clear|rain: the weather", (game, args) -> game.server.overworld().setRaining(switch (arg(args, 0)) {
            case "clear" -> false;
            case "rain" -> true;
            default -> throw new Usage();
        }));
        define("dimension", "<dimension>: moves the player (minecraft:overworld, minecraft:the_nether, minecraft:the_end)", (game, args) -> {
            ServerLevel level = game.server.getLevel(ResourceKey.create(Registries.DIMENSION, id(args, 0)));
            if (level == null) {
                game.out.println("  Unknown dimension " + args[0]);
                return;
            }
            game.player.setLevel(level);
            game.out.println("  Dev is in " + args[0]);
        });
        define("block", "below|above <block>: the block under the player's feet or over its head", (game, args) -> {
            Block block = BuiltInRegistries.BLOCK.get(id(args, 1));
            if (block == null) {
                game.out.println("  Unknown block " + args[1]);
                return;
            }
            BlockPos feet = game.player.blockPosition();
            game.player.level().setBlockAndUpdate(switch (args[0]) {
                case "below" -> feet.below();
                case "above" -> feet.above().above();
                default -> throw new Usage();
            }, block.defaultBlockState());
        });
        define("pose", "stand|fall|swim|sneak: how the player moves", (game, args) -> {
            String pose = arg(args, 0);
            if (!List.of("stand", "fall", "swim", "sneak").contains(pose)) {
                throw new Usage();
            }
            game.player.setOnGround(pose.equals("stand") || pose.equals("sneak"));
            game.player.setDeltaMovement(pose.equals("fall") ? new Vec3(0, -0.5, 0) : Vec3.ZERO);
            game.player.setInWater(pose.equals("swim"));
            game.player.setShiftKeyDown(pose.equals("sneak"));
        });
        define("login", ": the player joins the world", (game, args) -> game.login());
        define("logout", ": the player leaves the world", (game, args) -> game.logout());
        define("respawn", ": the player respawns (after dying, or as if it had)", (game, args) -> {
            game.server.getPlayerList().respawn(game.player, false);
            game.out.println("  Dev respawned, health " + health(game.player));
        });
        define("fly", ": whether the player's race still lets it fly (creative flight) and glide", (game, args) -> game.out.println(
                "  can still fly: " + RaceUtils.canStillFly(game.player)
                        + ", can glide: " + AttributeHandler.apply(AttributeHandler.CAN_GLIDE, game.player, false)));
        define("ability", "[ticks]: presses the race ability key (R), held for the ticks given", (game, args) -> {
            ManasRaceInstance race = game.race();
            if (race == null) {
                game.out.println("  Dev has no race");
                return;
            }
            IExistence existence = TensuraStorages.getExistenceFrom(game.player);
            double before = existence.getMagicule();
            if (!race.canActivateAbility(game.player)) {
                game.out.println("  The race ability cannot be activated");
                return;
            }
            race.onActivateAbility(game.player);
            int held = (int) number(args, 0, 0);
            for (int tick = 1; tick <= held && race.onHeldAbility(game.player, tick); tick++) {
                game.tick(1);
            }
            if (held > 0) {
                race.onReleaseAbility(game.player, held);
            }
            game.out.println("  Race ability used, magicule " + amount(before) + " -> " + amount(existence.getMagicule()));
        });
        define("show", ": the player's race (and the data kept on it), energy, health, effects, inventory and client state", (game, args) -> {
            ServerPlayer p = game.player;
            ManasRaceInstance race = game.race();
            IExistence existence = TensuraStorages.getExistenceFrom(p);
            game.out.println("  race: " + (race == null ? "none" : race.getRaceId() + " (" + race.getDisplayName().getString() + ")")
                    + ", EP " + amount(EnergyHelper.getBaseMaxEP(p)) + ", magicule " + amount(existence.getMagicule()) + "/"
                    + amount(EnergyHelper.getMaxMagicule(p)) + ", aura " + amount(existence.getAura()) + "/" + amount(EnergyHelper.getMaxAura(p))
                    + (existence.isTrueDemonLord() ? ", true demon lord" : "") + (existence.isTrueHero() ? ", true hero" : ""));
            ManasRace tracked = TensuraStorages.getPlayerDataFrom(p).getTrackedEvolution();
            game.out.println("  health " + health(p) + ", effects " + p.getActiveEffects() + ", tracked evolution "
                    + (tracked == null ? "none" : tracked.getRegistryName()) + ", " + p.level().dimension().location()
                    + (game.loggedIn() ? "" : ", logged out") + (p.getPermissionLevel() > 0 ? ", operator" : ""));
            List<String> items = new ArrayList<>();
            for (int slot = 0; slot < p.getInventory().getContainerSize(); slot++) {
                ItemStack stack = p.getInventory().getItem(slot);
                if (!stack.isEmpty()) {
                    items.add(stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()));
                }
            }
            if (race != null) {
                game.out.println("  race data: " + race.getOrCreateTag());
            }
            ResourceLocation mutation = MutationSyncData.originId(p.getUUID());
            game.out.println("  inventory " + items + ", client mutation " + (mutation == null ? "none"
                    : mutation + String.format(Locale.ROOT, " #%06X", MutationSyncData.mutationColor(p.getUUID()) & 0xFFFFFF)));
        });
        define("mixins", ": the mixins applied to each class loaded so far", (game, args) -> {
            ((TransformingClassLoader) Game.class.getClassLoader()).transformedClasses().forEach((name, bytes) -> {
                ClassNode node = new ClassNode();
                new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE);
                java.util.Set<String> mixins = new java.util.TreeSet<>();
                Stream.concat(node.methods.stream().map(m -> m.visibleAnnotations), node.fields.stream().map(f -> f.visibleAnnotations))
                        .filter(java.util.Objects::nonNull).flatMap(List::stream)
                        .filter(a -> a.desc.equals("Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;"))
                        .map(a -> a.values.get(a.values.indexOf("mixin") + 1).toString())
                        .forEach(mixin -> mixins.add(mixin.substring(mixin.lastIndexOf('.') + 1)));
                game.out.println("  " + name + " <- " + mixins);
            });
        });
        ClientLines.define();
        define("help", ": lists the lines", (game, args) -> LINES.forEach((word, entry) ->
                game.out.println("  " + word + (word.equals("/") || entry.usage().startsWith(":") ? "" : " ") + entry.usage())));
    }
}

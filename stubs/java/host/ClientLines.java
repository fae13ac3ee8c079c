// Stand-in for the player at the game's window: launcher lines that open Tensura's screens, move and press the mouse,
// type, press keys, resize the window, show the entity analysis overlay, and save or read back what a frame shows.
package host;

import dev.jaldevik.crossevolution.client.EvolutionMapTabButton;
import dev.jaldevik.crossevolution.mixin.client.SimpleButtonAccessor;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.client.screen.EvolutionScreen;
import io.github.manasmods.tensura.client.screen.MainScreen;
import io.github.manasmods.tensura.client.screen.widgets.SimpleButton;
import io.github.manasmods.tensura.handler.client.OverlayHandler;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphics.Drawn;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Registers the client-side input lines with Game: each one drives the Minecraft client through
 * its screen, click, drag, scroll, type, key and resize calls, then reports whether any widget
 * took the input and which screen is open afterwards. The mouse position set by click, drag,
 * scroll and mouse is kept in static fields and reused by every frame rendered later, so hover
 * effects show only in later frames. Clicks on text first render a frame and aim at the middle of
 * the drawn string. The analyze line keeps a looked-at entity whose analysis overlay is drawn over
 * each later frame until it is turned off.
 */
final class ClientLines {
    private static final Map<String, Integer> KEYS = Map.ofEntries(Map.entry("escape", 256), Map.entry("enter", 257),
            Map.entry("tab", 258), Map.entry("backspace", 259), Map.entry("delete", 261), Map.entry("right", 262),
            Map.entry("left", 263), Map.entry("down", 264), Map.entry("up", 265), Map.entry("home", 268),
            Map.entry("end", 269), Map.entry("space", 32));
    private static int mouseX = -1;
    private static int mouseY = -1;
    /** The entity the player looks at: while set, each frame carries Tensura's entity analysis overlay. */
    private static LivingEntity analyzed;

    private ClientLines() {
    }

    static void define() {
        Game.define("screen", "[status|evolution|none]: opens Tensura's status or evolution screen, or closes the screen;"
                + " alone, prints the open screen and its widgets", (game, args) -> {
            Minecraft client = game.client;
            if (args.length == 0) {
                describe(game);
                return;
            }
            client.setScreen(switch (args[0]) {
                case "status" -> new MainScreen();
                case "evolution" -> new EvolutionScreen();
                case "none" -> null;
                default -> throw new Game.Usage();
            });
            opened(game, null);
        });
        Game.define("tab", "status|evolution|map: clicks that tab of Tensura's menu where it is", (game, args) -> {
            String which = Game.arg(args, 0);
            Screen screen = game.client.screen;
            AbstractWidget tab = screen == null ? null : screen.children().stream()
                    .filter(child -> child instanceof SimpleButton button && isTab(button, which))
                    .map(AbstractWidget.class::cast).findFirst().orElse(null);
            if (tab == null) {
                game.out.println("  The open screen has no " + which + " tab");
                return;
            }
            click(game, tab.getX() + tab.getWidth() / 2, tab.getY() + tab.getHeight() / 2);
        });
        Game.define("select", "<race>: clicks the race's name where the open screen draws it (a list row, a result, a node)",
                (game, args) -> {
                    ManasRace race = RaceAPI.getRaceRegistry().get(ResourceLocation.tryParse(Game.arg(args, 0)));
                    if (race == null) {
                        game.out.println("  Unknown race " + args[0]);
                        return;
                    }
                    clickText(game, race.getName().getString());
                });
        Game.define("click", "<x> <y> [button] | <text>: clicks at a point, or on the text the screen draws", (game, args) -> {
            if (args.length >= 2 && isNumber(args[0]) && isNumber(args[1])) {
                int button = args.length > 2 ? number(args, 2) : 0;
                mouseX = number(args, 0);
                mouseY = number(args, 1);
                Screen before = game.client.screen;
                report(game, game.client.click(mouseX, mouseY, button), before);
            } else {
                clickText(game, String.join(" ", args));
            }
        });
        Game.define("drag", "<x1> <y1> <x2> <y2>: drags with the left button held", (game, args) -> {
            Screen before = game.client.screen;
            boolean handled = game.client.drag(number(args, 0), number(args, 1), number(args, 2), number(args, 3));
            mouseX = number(args, 2);
            mouseY = number(args, 3);
            report(game, handled, before);
        });
        Game.define("scroll", "<x> <y> <amount>: turns the mouse wheel (positive is up)", (game, args) -> {
            mouseX = number(args, 0);
            mouseY = number(args, 1);
            double amount = number(args, 2);
            report(game, game.client.scroll(mouseX, mouseY, amount), game.client.screen);
        });
        Game.define("mouse", "<x> <y>: moves the mouse (what it hovers shows in the next frame)", (game, args) -> {
            mouseX = number(args, 0);
            mouseY = number(args, 1);
        });
        Game.define("type", "<text>: types the text into the focused widget", (game, args) -> {
            if (game.client.screen == null || game.client.screen.getFocused() == null) {
                game.out.println("  No widget is focused (click one first)");
                return;
            }
            game.client.type(String.join(" ", args));
        });
        Game.define("key", "<name|code>: presses a key (" + String.join(", ", new java.util.TreeSet<>(KEYS.keySet())) + ")",
                (game, args) -> {
                    String name = Game.arg(args, 0).toLowerCase(Locale.ROOT);
                    Integer code = KEYS.containsKey(name) ? KEYS.get(name) : isNumber(name) ? Integer.valueOf(name) : null;
                    if (code == null) {
                        throw new Game.Usage();
                    }
                    Screen before = game.client.screen;
                    report(game, game.client.pressKey(code), before);
                });
        Game.define("resize", "<width> <height> [scale]: the window's GUI size, and image pixels per GUI pixel in frames",
                (game, args) -> {
                    game.client.resize(number(args, 0), number(args, 1), args.length > 2 ? number(args, 2) : 1);
                    game.out.println("  window " + game.client.getWidth() + "x" + game.client.getHeight());
                });
        Game.define("analyze", "[player|<mob>|off]: the entity the player looks at, shown by the entity analysis overlay",
                (game, args) -> {
                    String target = args.length == 0 ? "player" : args[0];
                    if (target.equals("off")) {
                        analyzed = null;
                        return;
                    }
                    ResourceLocation type = ResourceLocation.tryParse(target);
                    analyzed = target.equals("player") ? game.client.player : type == null ? null : game.mob(type, 20);
                    if (analyzed == null) {
                        throw new Game.Usage();
                    }
                    GuiGraphics frame = game.client.beginFrame();
                    OverlayHandler.renderEntityAnalysis(frame, analyzed);
                    frame.drawnText().forEach(text -> game.out.println("  overlay: " + text.text()));
                });
        Game.define("frame", "<file.png>: renders the open screen as the mouse rests and saves it as a PNG", (game, args) -> {
            Path file = Path.of(Game.arg(args, 0));
            GuiGraphics frame = render(game);
            frame.save(file);
            game.out.println("  saved " + file + " (" + frame.image().getWidth() + "x" + frame.image().getHeight() + ")");
        });
        Game.define("text", "[filter]: the strings the next frame draws, with their positions", (game, args) -> {
            String filter = String.join(" ", args).toLowerCase(Locale.ROOT);
            for (Drawn text : render(game).drawnText()) {
                if (text.text().toLowerCase(Locale.ROOT).contains(filter)) {
                    game.out.println("  \"" + text.text() + "\" at " + text.x() + "," + text.y());
                }
            }
        });
    }

    /** A frame of the open screen as the mouse rests, with the analysis overlay on top while an entity is looked at. */
    private static GuiGraphics render(Game game) {
        GuiGraphics frame = game.client.renderFrame(mouseX, mouseY);
        if (analyzed != null) {
            OverlayHandler.renderEntityAnalysis(frame, analyzed);
        }
        return frame;
    }

    private static void describe(Game game) {
        Screen screen = game.client.screen;
        if (screen == null) {
            game.out.println("  No screen is open");
            return;
        }
        game.out.println("  " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\" "
                + screen.width + "x" + screen.height);
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget widget && widget.visible) {
                game.out.println("  - " + label(widget) + " at " + widget.getX() + "," + widget.getY() + " size "
                        + widget.getWidth() + "x" + widget.getHeight() + (widget.active ? "" : " (inactive)"));
            }
        }
    }

    private static String label(AbstractWidget widget) {
        if (widget instanceof EditBox box) {
            return "text field \"" + box.getValue() + "\"" + (box.isFocused() ? " (focused)" : "");
        }
        String message = widget.getMessage().getString();
        if (widget instanceof SimpleButton button && message.isEmpty()) {
            Component tooltip = ((SimpleButtonAccessor) button).crossEvolution$getTooltip();
            return "tab \"" + (tooltip == null ? "" : tooltip.getString()) + "\"";
        }
        return "button \"" + message + "\"";
    }

    private static boolean isTab(SimpleButton button, String which) {
        if (which.equals("map")) {
            return button instanceof EvolutionMapTabButton;
        }
        Component tooltip = ((SimpleButtonAccessor) button).crossEvolution$getTooltip();
        String key = switch (which) {
            case "status" -> "tensura.main_menu.status";
            case "evolution" -> "tensura.evolution_menu.title";
            default -> throw new Game.Usage();
        };
        return tooltip != null && tooltip.getString().equals(Component.translatable(key).getString());
    }

    /**
     * Clicks the middle of the first string the frame draws that is the text; failing that, of the first that the text
     * starts with (a label cut to fit its box, the first piece of a search match), or that starts with the text.
     */
    private static void clickText(Game game, String wanted) {
        List<Drawn> drawn = render(game).drawnText();
        List<java.util.function.Predicate<String>> tries = List.of(wanted::equals,
                shown -> shown.length() >= 2 && wanted.startsWith(shown), shown -> shown.startsWith(wanted));
        for (java.util.function.Predicate<String> matches : tries) {
            for (Drawn text : drawn) {
                if (matches.test(text.text().replace("…", "").replaceAll("\\s+", " ").strip())) {
                    click(game, text.x() + text.width() / 2, text.y() + 4);
                    return;
                }
            }
        }
        game.out.println("  The screen does not show \"" + wanted + "\"");
    }

    private static void click(Game game, int x, int y) {
        mouseX = x;
        mouseY = y;
        Screen before = game.client.screen;
        game.out.println("  click at " + x + "," + y);
        report(game, game.client.click(x, y, 0), before);
    }

    /** Says when nothing took the input, and names the screen that opened (or that none is open) when it changed. */
    private static void report(Game game, boolean handled, Screen before) {
        if (!handled) {
            game.out.println("  (nothing took it)");
        }
        opened(game, before);
    }

    private static void opened(Game game, Screen before) {
        Screen now = game.client.screen;
        if (now != before || before == null) {
            game.out.println(now == null ? "  No screen is open"
                    : "  " + now.getClass().getSimpleName() + " \"" + now.getTitle().getString() + "\" is open");
        }
    }

    private static boolean isNumber(String word) {
        return word.matches("-?\\d+(\\.\\d+)?");
    }

    private static int number(String[] args, int index) {
        String word = Game.arg(args, index);
        if (!isNumber(word)) {
            throw new Game.Usage();
        }
        return (int) Math.round(Double.parseDouble(word));
    }
}

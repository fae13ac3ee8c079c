// Stand-in for Mojang's Brigadier CommandDispatcher (not on Maven Central): holds the command tree, parses a typed line and runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.List;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new LiteralCommandNode<>("", null, source -> true, null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses the line and runs the command it names; an unknown, incomplete or malformed line throws as the game reports it. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parse(input, source);
        if (parse.reader.canRead()) {
            if (parse.errors.size() == 1) {
                throw parse.errors.getFirst();
            }
            throw parse.reader.error(parse.matched == 0 ? "Unknown or incomplete command, see below for error"
                    : "Incorrect argument for command");
        }
        if (parse.command == null) {
            throw parse.reader.error("Unknown or incomplete command, see below for error");
        }
        return parse.command.run(parse.context);
    }

    private Parse<S> parse(String input, S source) {
        Parse<S> parse = new Parse<>(new StringReader(input), new CommandContext<>(source));
        CommandNode<S> node = root;
        while (true) {
            int cursor = parse.reader.getCursor();
            parse.errors.clear();
            CommandNode<S> found = null;
            // The first usable child that parses is taken and the rest are not tried, unlike
            // Brigadier, which parses every candidate and keeps the best result.
            for (CommandNode<S> child : relevantNodes(node, parse.reader)) {
                if (!child.canUse(source)) {
                    continue;
                }
                parse.reader.setCursor(cursor);
                try {
                    child.parse(parse.reader, parse.context);
                    if (parse.reader.canRead() && parse.reader.peek() != ' ') {
                        throw parse.reader.error("Expected whitespace to end one argument, but found trailing data");
                    }
                    found = child;
                    break;
                } catch (CommandSyntaxException error) {
                    parse.errors.add(error);
                }
            }
            if (found == null) {
                parse.reader.setCursor(cursor);
                return parse;
            }
            parse.errors.clear();
            parse.matched++;
            parse.command = found.getCommand();
            node = found.getRedirect() != null ? found.getRedirect() : found;
            if (!parse.reader.canRead(found.getRedirect() == null ? 2 : 1)) {
                return parse;
            }
            parse.reader.skip();
        }
    }

    /** A literal matching the next word is the only candidate; otherwise the argument nodes are. */
    private static <S> List<CommandNode<S>> relevantNodes(CommandNode<S> node, StringReader reader) {
        String rest = reader.getRemaining();
        int space = rest.indexOf(' ');
        CommandNode<S> literal = node.getChild(space < 0 ? rest : rest.substring(0, space));
        if (literal instanceof LiteralCommandNode<S>) {
            return List.of(literal);
        }
        return node.getChildren().stream().filter(child -> !(child instanceof LiteralCommandNode<S>)).toList();
    }

    private static final class Parse<S> {
        final StringReader reader;
        final CommandContext<S> context;
        final List<CommandSyntaxException> errors = new ArrayList<>();
        Command<S> command;
        int matched;

        Parse(StringReader reader, CommandContext<S> context) {
            this.reader = reader;
            this.context = context;
        }
    }
}

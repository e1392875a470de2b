/*
 * Stand-in for Brigadier's dispatcher. execute walks the tree word by word from the root: literals
 * are tried before arguments, a node whose requirement the source fails is invisible, and the line
 * must end on a node that has a command. Anything else is a CommandSyntaxException.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> args = new HashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') throw unknown(reader, "Expected whitespace to end one argument");
                reader.setCursor(reader.getCursor() + 1);
            }
            CommandNode<S> next = null;
            int start = reader.getCursor();
            for (CommandNode<S> child : node.getChildren()) {
                if (child.getType() != null || !child.canUse(source)) continue;
                String word = reader.readUnquotedString();
                if (word.equals(child.getName())) { next = child; break; }
                reader.setCursor(start);
            }
            if (next == null) {
                for (CommandNode<S> child : node.getChildren()) {
                    if (child.getType() == null || !child.canUse(source)) continue;
                    reader.setCursor(start);
                    // Only the first usable argument child is tried, and its parse error
                    // propagates. Brigadier tries every argument child and keeps the best parse.
                    args.put(child.getName(), child.getType().parse(reader));
                    next = child;
                    break;
                }
            }
            if (next == null) {
                reader.setCursor(start);
                throw unknown(reader, "Unknown or incomplete command");
            }
            node = next;
        }
        if (node == root || node.getCommand() == null) throw unknown(reader, "Unknown or incomplete command");
        return node.getCommand().run(new CommandContext<>(source, args));
    }

    private static CommandSyntaxException unknown(StringReader reader, String what) {
        return new CommandSyntaxException(what + ", see below for error at position " + reader.getCursor()
                + ": " + reader.getString());
    }
}

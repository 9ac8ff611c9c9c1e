// Host stand-in for Brigadier's CommandDispatcher: holds the command tree, parses a typed line and runs its command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null);

    // Registering a name again merges the new tree into the one already there.
    public void register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
    }

    // The input has no leading slash, e.g. "buddy family puppyname 2 Rex".
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new LinkedHashMap<>();
        Command<S> command = parseBelow(root, new StringReader(input), arguments);
        return command.run(new CommandContext<>(source, arguments));
    }

    // Reads the rest of the line below node. A literal child matching the next word is the only one tried;
    // otherwise the argument children are tried in order until one parses to the end of the line.
    private Command<S> parseBelow(CommandNode<S> node, StringReader reader, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node.getCommand() == null) {
                throw new CommandSyntaxException("Unknown or incomplete command", reader);
            }
            return node.getCommand();
        }
        if (node != root) {
            reader.skip();
            if (!reader.canRead()) {
                throw new CommandSyntaxException("Unknown or incomplete command", reader);
            }
        }
        int start = reader.getCursor();
        String word = reader.readWord();
        reader.setCursor(start);
        boolean literalMatches = node.getChildren().stream().anyMatch(c -> c.isLiteral() && c.getName().equals(word));
        CommandSyntaxException error = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (child.isLiteral() != literalMatches || (literalMatches && !child.getName().equals(word))) {
                continue;
            }
            Map<String, Object> tried = new LinkedHashMap<>(arguments);
            try {
                child.parse(reader, tried);
                Command<S> command = parseBelow(child, reader, tried);
                arguments.putAll(tried);
                return command;
            } catch (CommandSyntaxException e) {
                if (error == null) {
                    error = e;
                }
                reader.setCursor(start);
            }
        }
        if (error != null) {
            throw error;
        }
        throw new CommandSyntaxException(node == root ? "Unknown command" : "Incorrect argument for command", reader);
    }
}

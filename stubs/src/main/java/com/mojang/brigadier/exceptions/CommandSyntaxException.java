// Host stand-in for Brigadier's CommandSyntaxException: a typed line that does not parse, or a command that refuses its source.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }

    public CommandSyntaxException(String message, StringReader reader) {
        super(message + " at position " + reader.getCursor() + ": "
                + reader.getString().substring(Math.max(0, reader.getCursor() - 10), reader.getCursor()) + "<--[HERE]");
    }
}

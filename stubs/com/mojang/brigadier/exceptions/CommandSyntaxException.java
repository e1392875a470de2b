/* Stand-in for Brigadier's syntax exception: a typed line the tree cannot parse. */
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) { super(message, null, false, false); }
}

// Stand-in for Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException: an unknown or malformed command.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}

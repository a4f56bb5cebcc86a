// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: registered literal commands, run by name.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CommandDispatcher<S> {
    private final Map<String, Command<S>> commands = new LinkedHashMap<>();

    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        commands.put(command.getLiteral(), command.getCommand());
        return command;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        // Only the first word picks a command, and arguments are never parsed, unlike Brigadier's
        // node tree.
        String name = input.trim().split("\\s+")[0];
        Command<S> command = commands.get(name);
        if (command == null) {
            throw new CommandSyntaxException("Unknown command: " + name);
        }
        return command.run(new CommandContext<>(source));
    }

    public Set<String> names() {
        return commands.keySet();
    }
}

// Stand-in for Minecraft 1.21.1 net.minecraft.commands.CommandSourceStack: who runs a command.
package net.minecraft.commands;

public class CommandSourceStack {
}

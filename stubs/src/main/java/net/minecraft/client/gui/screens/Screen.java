// Stand-in for Minecraft 1.21.1 net.minecraft.client.gui.screens.Screen: an open menu screen.
package net.minecraft.client.gui.screens;

public class Screen {
}

// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.block.state.properties.Property: a named block state value.
package net.minecraft.world.level.block.state.properties;

public record Property<T>(String name, T defaultValue) {
}

// Stand-in for Moonlight's net.mehvahdjukaar.moonlight.api.util.math.Vec2i: an integer 2D size or position.
package net.mehvahdjukaar.moonlight.api.util.math;

public record Vec2i(int x, int y) {
}

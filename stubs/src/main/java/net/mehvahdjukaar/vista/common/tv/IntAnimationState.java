// Stand-in for Vista's net.mehvahdjukaar.vista.common.tv.IntAnimationState: an animated value of a TV (static, brightness).
package net.mehvahdjukaar.vista.common.tv;

public class IntAnimationState {
    private int value;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}

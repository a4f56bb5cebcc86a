// Stand-in for Minecraft 1.21.1 com.mojang.blaze3d.platform.InputConstants: key types and keys.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {
    }

    public enum Type {
        KEYSYM;

        /**
         * Returns a new Key on every call; Minecraft caches one per value.
         */
        public Key getOrCreate(int value) {
            return new Key(this, value);
        }
    }

    public record Key(Type type, int value) {
    }
}

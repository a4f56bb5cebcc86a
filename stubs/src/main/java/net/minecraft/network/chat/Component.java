// Stand-in for Minecraft 1.21.1 net.minecraft.network.chat.Component: literal and translatable text;
// getString() formats a translation through the lang files (%s and %N$s arguments).
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }
}

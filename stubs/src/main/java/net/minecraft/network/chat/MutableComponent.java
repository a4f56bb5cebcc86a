// Stand-in for Minecraft 1.21.1 net.minecraft.network.chat.MutableComponent: a text with a style (formatting kept).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;


public final class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;
    private ChatFormatting style;

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    /**
     * The new formatting replaces any earlier one; Minecraft merges each format into the existing
     * style.
     */
    public MutableComponent withStyle(ChatFormatting formatting) {
        this.style = formatting;
        return this;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String getString() {
        if (literal != null) {
            return literal;
        }
        String format = Language.getInstance().getOrDefault(key);
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c != '%' || i + 1 >= format.length()) {
                out.append(c);
                continue;
            }
            char d = format.charAt(i + 1);
            if (d == '%') {
                out.append('%');
                i++;
            } else if (d == 's') {
                out.append(argument(next++));
                i++;
            } else {
                int dollar = format.indexOf("$s", i);
                if (dollar > i + 1 && format.substring(i + 1, dollar).chars().allMatch(Character::isDigit)) {
                    out.append(argument(Integer.parseInt(format.substring(i + 1, dollar)) - 1));
                    i = dollar + 1;
                } else {
                    out.append(c);
                }
            }
        }
        return out.toString();
    }

    /**
     * A missing argument gives an empty string here; Minecraft treats it as a format error and
     * shows the translation unformatted.
     */
    private String argument(int index) {
        if (index < 0 || index >= args.length) {
            return "";
        }
        return args[index] instanceof Component component ? component.getString() : String.valueOf(args[index]);
    }

    @Override
    public String toString() {
        return getString();
    }
}

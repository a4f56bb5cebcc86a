// Stand-in for Moonlight's net.mehvahdjukaar.moonlight.api.platform.configs.ConfigBuilder: defines config values in
// sections; each value is read from the built holder's TOML file.
package net.mehvahdjukaar.moonlight.api.platform.configs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class ConfigBuilder {
    private final String modId;
    private final ConfigType type;
    private final List<String> path = new ArrayList<>();
    private final List<ModConfigHolder.Entry<?>> entries = new ArrayList<>();
    private String comment;

    private ConfigBuilder(String modId, ConfigType type) {
        this.modId = modId;
        this.type = type;
    }

    public static ConfigBuilder create(String modId, ConfigType type) {
        return new ConfigBuilder(modId, type);
    }

    public ConfigBuilder push(String category) {
        path.add(category);
        return this;
    }

    public ConfigBuilder pop() {
        path.remove(path.size() - 1);
        return this;
    }

    public ConfigBuilder comment(String comment) {
        this.comment = comment;
        return this;
    }

    public Supplier<Integer> define(String name, int defaultValue, int min, int max) {
        return add(new ModConfigHolder.Entry<>(String.join(".", path), name, comment, defaultValue,
                raw -> Math.max(min, Math.min(max, Integer.parseInt(raw.trim()))), min + " ~ " + max));
    }

    public Supplier<Boolean> define(String name, boolean defaultValue) {
        return add(new ModConfigHolder.Entry<>(String.join(".", path), name, comment, defaultValue, raw -> {
            String value = raw.trim();
            if (!value.equals("true") && !value.equals("false")) {
                throw new IllegalArgumentException("not a boolean: " + value);
            }
            return Boolean.parseBoolean(value);
        }, "true or false"));
    }

    private <T> Supplier<T> add(ModConfigHolder.Entry<T> entry) {
        entries.add(entry);
        comment = null;
        return entry;
    }

    public ModConfigHolder build() {
        return new ModConfigHolder(modId + "-" + type.fileSuffix() + ".toml", List.copyOf(entries));
    }
}

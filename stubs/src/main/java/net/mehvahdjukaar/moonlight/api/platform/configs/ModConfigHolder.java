// Stand-in for Moonlight's net.mehvahdjukaar.moonlight.api.platform.configs.ModConfigHolder: a TOML config file in
// the game's config/ folder; loading writes it with defaults when missing and clamps values to their range.
package net.mehvahdjukaar.moonlight.api.platform.configs;

import net.neoforged.fml.loading.FMLPaths;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public class ModConfigHolder {
    private final String fileName;
    private final List<Entry<?>> entries;

    ModConfigHolder(String fileName, List<Entry<?>> entries) {
        this.fileName = fileName;
        this.entries = entries;
    }

    public Path getFullPath() {
        return FMLPaths.CONFIGDIR.get().resolve(fileName);
    }

    public void forceLoad() {
        Path file = getFullPath();
        try {
            if (!Files.exists(file)) {
                Files.createDirectories(file.getParent());
                Files.writeString(file, defaults());
            }
            Map<String, String> values = parse(Files.readAllLines(file));
            for (Entry<?> entry : entries) {
                entry.load(values.get(entry.section + "." + entry.name));
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to load config " + file, e);
        }
    }

    private String defaults() {
        StringBuilder out = new StringBuilder();
        String section = null;
        for (Entry<?> entry : entries) {
            if (!entry.section.equals(section)) {
                section = entry.section;
                out.append(out.length() == 0 ? "" : "\n").append('[').append(section).append("]\n");
            }
            if (entry.comment != null) {
                out.append("\t#").append(entry.comment).append('\n');
            }
            out.append("\t#Range: ").append(entry.range).append('\n');
            out.append('\t').append(entry.name).append(" = ").append(entry.defaultValue).append('\n');
        }
        return out.toString();
    }

    private static Map<String, String> parse(List<String> lines) {
        Map<String, String> values = new HashMap<>();
        String section = "";
        for (String raw : lines) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim();
            } else if (line.contains("=")) {
                int equals = line.indexOf('=');
                // The value is kept raw after the first equals sign, so quotes and a trailing #
                // comment stay part of it, unlike in a TOML parser.
                values.put(section + "." + line.substring(0, equals).trim(), line.substring(equals + 1).trim());
            }
        }
        return values;
    }

    static final class Entry<T> implements Supplier<T> {
        private final String section;
        private final String name;
        private final String comment;
        private final T defaultValue;
        private final Function<String, T> parser;
        private final String range;
        private T value;

        Entry(String section, String name, String comment, T defaultValue, Function<String, T> parser, String range) {
            this.section = section;
            this.name = name;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.parser = parser;
            this.range = range;
            this.value = defaultValue;
        }

        private void load(String raw) {
            try {
                value = raw == null ? defaultValue : parser.apply(raw);
            } catch (RuntimeException invalid) {
                value = defaultValue;
            }
        }

        @Override
        public T get() {
            return value;
        }
    }
}

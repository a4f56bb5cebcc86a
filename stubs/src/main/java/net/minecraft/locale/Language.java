// Stand-in for Minecraft 1.21.1 net.minecraft.locale.Language: en_us translations from every
// assets/<namespace>/lang/en_us.json on the class path (directories and jars).
package net.minecraft.locale;

import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarFile;

public final class Language {
    private static Language instance;
    private final Map<String, String> translations = new HashMap<>();

    private Language() {
    }

    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
            instance.load();
        }
        return instance;
    }

    public String getOrDefault(String key) {
        return translations.getOrDefault(key, key);
    }

    private void load() {
        ClassLoader loader = Language.class.getClassLoader();
        try {
            TreeSet<String> namespaces = new TreeSet<>();
            for (URL root : java.util.Collections.list(loader.getResources("assets"))) {
                if ("file".equals(root.getProtocol())) {
                    File[] children = new File(root.toURI()).listFiles(File::isDirectory);
                    for (File child : children == null ? new File[0] : children) {
                        namespaces.add(child.getName());
                    }
                } else if (root.openConnection() instanceof JarURLConnection jar) {
                    try (JarFile file = new JarFile(new File(jar.getJarFileURL().toURI()))) {
                        file.stream().map(entry -> entry.getName().split("/"))
                                .filter(parts -> parts.length > 1 && parts[0].equals("assets"))
                                .forEach(parts -> namespaces.add(parts[1]));
                    }
                }
            }
            for (String namespace : namespaces) {
                for (URL file : java.util.Collections.list(loader.getResources("assets/" + namespace + "/lang/en_us.json"))) {
                    try (Reader reader = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
                        JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                                .forEach(entry -> translations.put(entry.getKey(), entry.getValue().getAsString()));
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            // A failed read throws here, where Minecraft logs the error and goes on.
            throw new IllegalStateException("Failed to load translations", e);
        }
    }
}

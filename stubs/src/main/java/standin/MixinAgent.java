// Stand-in for the part of NeoForge's loader (FML and ModLauncher) that runs the real Mixin: a java agent
// (Premain-Class of the stand-in jar, started with -javaagent:vista-camcorders-standin.jar) that reads the
// [[mixins]] configs of every META-INF/neoforge.mods.toml on the class path, boots Mixin with
// standin.MixinService, and weaves each class the system class loader loads.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent {
    private static final String[] SKIPPED = {
            "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "org.objectweb.", "com.google.",
            "standin.Mixin"
    };

    private static volatile boolean active;
    private static final List<String> FAILURES = Collections.synchronizedList(new ArrayList<>());

    private MixinAgent() {
    }

    /** True once the agent has booted Mixin and registered its weaver (the JVM was started with -javaagent). */
    public static boolean active() {
        return active;
    }

    /** Classes Mixin failed to weave so far ("name: error"); they were loaded unwoven. */
    public static List<String> failures() {
        synchronized (FAILURES) {
            return List.copyOf(FAILURES);
        }
    }

    public static void premain(String args, Instrumentation inst) throws Exception {
        Set<String> configs = findMixinConfigs();

        MixinBootstrap.init();
        // The side is fixed to client here, while NeoForge's loader sets Mixin's side from the
        // distribution it is running, client or dedicated server.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (String config : configs) {
            Mixins.addConfiguration(config);
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        IMixinTransformer transformer = MixinService.transformer;
        if (transformer == null) {
            System.err.println("[standin] Mixin offered no transformer; nothing will be woven");
            return;
        }
        if (configs.isEmpty()) {
            System.err.println("[standin] no [[mixins]] config in any META-INF/neoforge.mods.toml");
        }
        inst.addTransformer(new Weaver(transformer));
        active = true;
    }

    /** The config="..." values of the [[mixins]] tables in every META-INF/neoforge.mods.toml. */
    static Set<String> findMixinConfigs() throws IOException {
        Set<String> configs = new LinkedHashSet<>();
        Enumeration<URL> tomls = ClassLoader.getSystemResources("META-INF/neoforge.mods.toml");
        while (tomls.hasMoreElements()) {
            URL url = tomls.nextElement();
            List<String> lines = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    lines.add(line);
                }
            }
            boolean inMixins = false;
            for (String raw : lines) {
                String line = raw.strip();
                // These lines are read one at a time, unlike the full TOML parser that FML uses. A
                // config is taken only when its value is a quoted string on the same line as the
                // key. Escapes, multi-line strings and inline tables are not understood, and a
                // [[mixins]] entry only ends at the next line that starts with a bracket.
                if (line.startsWith("[")) {
                    inMixins = line.replace(" ", "").equals("[[mixins]]");
                } else if (inMixins && line.startsWith("config")) {
                    String value = line.substring("config".length()).strip();
                    if (value.startsWith("=")) {
                        value = value.substring(1).strip();
                        char quote = value.isEmpty() ? 0 : value.charAt(0);
                        int end = quote == '"' || quote == '\'' ? value.indexOf(quote, 1) : -1;
                        if (end > 0) {
                            configs.add(value.substring(1, end));
                        }
                    }
                }
            }
        }
        return configs;
    }

    /** Hands each class of the system class loader to Mixin, as ModLauncher's transformer does in NeoForge. */
    private static final class Weaver implements ClassFileTransformer {
        private final IMixinTransformer transformer;

        Weaver(IMixinTransformer transformer) {
            this.transformer = transformer;
        }

        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                                ProtectionDomain domain, byte[] bytes) {
            if (loader == null || loader != ClassLoader.getSystemClassLoader() || className == null
                    || classBeingRedefined != null) {
                return null;
            }
            String name = className.replace('/', '.');
            for (String prefix : SKIPPED) {
                if (name.startsWith(prefix)) {
                    return null;
                }
            }
            try {
                byte[] woven = transformer.transformClassBytes(name, name, bytes);
                return woven == null || woven == bytes ? null : woven;
            } catch (Throwable t) {
                FAILURES.add(name + ": " + t);
                System.err.println("[standin] Mixin failed to weave " + name + ": " + t);
                t.printStackTrace();
                return null;
            }
        }
    }
}

// Stand-in for NeoForge's mod loader (FML): reads META-INF/neoforge.mods.toml, finds the mod's annotated classes by
// scanning its class files, constructs the @Mod class with the mod bus and a ModContainer, registers the
// @EventBusSubscriber classes for the client, calls the Simple Voice Chat plugins' registerEvents and fires the
// registration events.
package standin;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import net.minecraft.client.KeyMapping;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import com.mojang.brigadier.CommandDispatcher;

import org.objectweb.asm.ClassReader;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class ModLoader {
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);

    public final IEventBus modBus = BusBuilder.builder().build();
    public final List<KeyMapping> keyMappings = new ArrayList<>();
    public final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    public final List<ItemStack> toolsAndUtilities = new ArrayList<>();
    public final Map<Class<?>, List<Consumer<Event>>> voiceListeners = new HashMap<>();
    public String modId;

    /** Loads the mod found through its mods.toml on the class path and fires the registration events. */
    public void load() throws Exception {
        // getResource returns only the first neoforge.mods.toml on the class path, and the pattern
        // takes only its first modId. So this loads a single mod, where FML loads every mod file
        // it discovers.
        URL toml = ModLoader.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
        if (toml == null) {
            throw new IllegalStateException("No META-INF/neoforge.mods.toml on the class path");
        }
        String text;
        try (InputStream in = toml.openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher matcher = MOD_ID.matcher(text);
        if (!matcher.find()) {
            throw new IllegalStateException("mods.toml names no modId");
        }
        modId = matcher.group(1);
        if (!MixinAgent.active()) {
            System.out.println("[standin] warning: started without -javaagent, the mod's mixins are not applied");
        }

        Map<String, List<String>> annotated = scan(toml);
        ModContainer container = new ModContainer() {
            @Override
            public IEventBus getEventBus() {
                return modBus;
            }
        };
        for (String name : annotated.getOrDefault(Mod.class.getName(), List.of())) {
            construct(Class.forName(name), container);
        }
        for (String name : annotated.getOrDefault(EventBusSubscriber.class.getName(), List.of())) {
            Class<?> subscriber = Class.forName(name);
            EventBusSubscriber info = subscriber.getAnnotation(EventBusSubscriber.class);
            if (List.of(info.value()).contains(Dist.CLIENT)) {
                (info.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(subscriber);
            }
        }
        EventRegistration registration = new EventRegistration() {
            @Override
            @SuppressWarnings("unchecked")
            public <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent) {
                voiceListeners.computeIfAbsent(eventClass, ignored -> new ArrayList<>()).add(event -> onEvent.accept((T) event));
            }
        };
        // Only registerEvents is called here. Simple Voice Chat also calls each plugin's
        // initialize with its API before registering events.
        for (String name : annotated.getOrDefault(ForgeVoicechatPlugin.class.getName(), List.of())) {
            ((VoicechatPlugin) Class.forName(name).getDeclaredConstructor().newInstance()).registerEvents(registration);
        }

        DataComponents.CUSTOM_MODEL_DATA.codec();
        // RegisterEvent is posted for just these two registries, while NeoForge posts one for
        // every registry.
        modBus.post(new RegisterEvent(Registries.DATA_COMPONENT_TYPE, BuiltInRegistries.DATA_COMPONENT_TYPE));
        modBus.post(new RegisterEvent(Registries.ITEM, BuiltInRegistries.ITEM));
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterKeyMappingsEvent(keyMappings));
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
        // Contents are built only for the tools and utilities tab, while NeoForge fires this event
        // once for each creative tab.
        BuildCreativeModeTabContentsEvent tab = new BuildCreativeModeTabContentsEvent(CreativeModeTabs.TOOLS_AND_UTILITIES);
        modBus.post(tab);
        toolsAndUtilities.addAll(tab.getEntries());
    }

    /**
     * The first public constructor is used whatever its parameters, and any parameter that is not
     * IEventBus or ModContainer receives null. FML instead matches constructor parameters against
     * the types it can supply and fails on any it cannot.
     */
    private static void construct(Class<?> modClass, ModContainer container) throws Exception {
        for (Constructor<?> constructor : modClass.getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                args[i] = types[i] == IEventBus.class ? container.getEventBus() : types[i] == ModContainer.class ? container : null;
            }
            constructor.newInstance(args);
            return;
        }
        throw new IllegalStateException("No public constructor in " + modClass);
    }

    /** Class names by the descriptor-free names of their class-level annotations, read from the class files. */
    private static Map<String, List<String>> scan(URL toml) throws Exception {
        Map<String, List<String>> annotated = new HashMap<>();
        for (byte[] bytes : classFiles(toml)) {
            ClassReader reader = new ClassReader(bytes);
            reader.accept(new org.objectweb.asm.ClassVisitor(org.objectweb.asm.Opcodes.ASM9) {
                @Override
                public org.objectweb.asm.AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    String annotation = descriptor.substring(1, descriptor.length() - 1).replace('/', '.');
                    annotated.computeIfAbsent(annotation, ignored -> new ArrayList<>()).add(reader.getClassName().replace('/', '.'));
                    return null;
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        }
        return annotated;
    }

    private static List<byte[]> classFiles(URL toml) throws Exception {
        List<byte[]> classes = new ArrayList<>();
        if (toml.openConnection() instanceof JarURLConnection connection) {
            try (JarFile jar = new JarFile(Path.of(connection.getJarFileURL().toURI()).toFile())) {
                for (var entry : java.util.Collections.list(jar.entries())) {
                    if (entry.getName().endsWith(".class")) {
                        try (InputStream in = jar.getInputStream(entry)) {
                            classes.add(in.readAllBytes());
                        }
                    }
                }
            }
        } else {
            Path root = Path.of(toml.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                    classes.add(readAll(file));
                }
            }
        }
        return classes;
    }

    private static byte[] readAll(Path file) {
        try {
            return Files.readAllBytes(file);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}

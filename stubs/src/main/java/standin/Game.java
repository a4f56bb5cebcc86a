// Stand-in for Minecraft's integrated server and client in one process: one player, a tick at a time (server tasks,
// ServerTickEvent, inventory sync through the data components' stream codecs, client tasks, ClientTickEvent, the
// TV tick, then a render of the chosen scene image with the mod's render events), payloads through their stream
// codecs, and one Vista TV on the client.
package standin;

import com.mojang.blaze3d.audio.ListenerTransform;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.VertexConsumer;
import io.netty.buffer.Unpooled;
import net.mehvahdjukaar.moonlight.api.util.math.Vec2i;
import net.mehvahdjukaar.vista.common.tv.TVBlock;
import net.mehvahdjukaar.vista.common.tv.TVBlockEntity;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class Game implements PacketDistributor.Connection {
    public static final int WIDTH = 854;
    public static final int HEIGHT = 480;
    public static final UUID PLAYER_ID = UUID.fromString("380df991-f603-344c-a090-369bad2a924a");

    public final Path gameDirectory;
    public final PrintStream out;
    public final ModLoader loader = new ModLoader();
    public final Minecraft client;
    public final MinecraftServer server;
    public final ServerPlayer serverPlayer;
    private final ArrayDeque<Runnable> serverTasks = new ArrayDeque<>();
    private final java.util.PriorityQueue<TimedVoice> pendingVoice = new java.util.PriorityQueue<>(java.util.Comparator.comparingLong(TimedVoice::due));
    private final ClientLevel clientLevel = new ClientLevel(Level.OVERWORLD);
    public NativeImage scene;
    public NativeImage lastFrame;
    public TVBlockEntity tv;
    public TvScreen lastTvScreen;
    public float fovModifier = 1.0F;
    private boolean loggedIn;
    private boolean stopped;

    public Game(Path gameDirectory, PrintStream out) throws Exception {
        this.gameDirectory = gameDirectory.toAbsolutePath().normalize();
        this.out = out;
        FMLPaths.loadAbsolutePaths(this.gameDirectory);
        client = new Minecraft(this.gameDirectory.toFile(), WIDTH, HEIGHT);
        server = new MinecraftServer(this.gameDirectory.resolve("saves").resolve("world"));
        serverPlayer = new ServerPlayer(server, server.overworld(), PLAYER_ID, "Dev",
                (message, actionBar) -> client.execute(() -> print(message, actionBar)));
        serverPlayer.setPos(0.5D, 64.0D, 0.5D);
        scene = defaultScene();
        PacketDistributor.connect(this);
        loader.load();
        login();
    }

    private void print(Component message, boolean actionBar) {
        out.println((actionBar ? "[action bar] " : "[chat] ") + message.getString());
    }

    public void login() {
        server.getPlayerList().getPlayers().add(serverPlayer);
        LocalPlayer player = new LocalPlayer(clientLevel, PLAYER_ID, "Dev", message -> print(message, false));
        player.setPos(0.5D, 64.0D, 0.5D);
        clientLevel.players().clear();
        clientLevel.players().add(player);
        client.level = clientLevel;
        client.player = player;
        client.setConnection(new ClientPacketListener());
        loggedIn = true;
        // Only the server's logged-in event is posted here; NeoForge's client-side
        // ClientPlayerNetworkEvent.LoggingIn, which Minecraft fires on joining, is not.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(serverPlayer));
        syncInventory();
    }

    public void logout() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        client.player = null;
        client.level = null;
        client.setConnection(null);
        client.runAllTasks();
        loggedIn = false;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(serverPlayer));
        server.getPlayerList().getPlayers().remove(serverPlayer);
        serverTasks.clear();
    }

    public void stop() {
        if (stopped) {
            return;
        }
        if (loggedIn) {
            logout();
        }
        // Only the stopping event is posted; Minecraft with NeoForge also posts ServerStoppedEvent
        // once the server has shut down.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        if (tv != null) {
            tv.setRemoved();
            tv = null;
        }
        stopped = true;
    }

    public boolean stopped() {
        return stopped;
    }

    /** Runs ticks at the pace of the game (standin.tickMillis, 50 ms by default); between ticks the client keeps
     * running its tasks and voice chat keeps delivering its 20 ms frames, as the real client does each frame. */
    public void advance(int ticks) {
        long tickNanos = Long.getLong("standin.tickMillis", 50L) * 1_000_000L;
        for (int i = 0; i < ticks && !stopped; i++) {
            long start = System.nanoTime();
            tick();
            do {
                deliverVoice();
                client.runAllTasks();
                java.util.concurrent.locks.LockSupport.parkNanos(Math.min(5_000_000L, start + tickNanos - System.nanoTime()));
            } while (System.nanoTime() < start + tickNanos);
        }
    }

    /** Queues voice frames, one every 20 ms from now, for the listeners of their voice chat event; frames of every
     * queued stream are delivered side by side, each when it is due. */
    public void queueVoice(java.util.List<de.maxhenkel.voicechat.api.events.Event> frames) {
        long now = System.nanoTime();
        for (int i = 0; i < frames.size(); i++) {
            pendingVoice.add(new TimedVoice(now + i * 20_000_000L, frames.get(i)));
        }
    }

    private void deliverVoice() {
        while (!pendingVoice.isEmpty() && pendingVoice.peek().due() <= System.nanoTime()) {
            de.maxhenkel.voicechat.api.events.Event event = pendingVoice.poll().event();
            loader.voiceListeners.forEach((type, listeners) -> {
                if (type.isInstance(event)) {
                    listeners.forEach(listener -> listener.accept(event));
                }
            });
        }
    }

    private record TimedVoice(long due, de.maxhenkel.voicechat.api.events.Event event) {
    }

    /** One game tick: the server, the inventory sync, the client, the TV, then one rendered frame. */
    public void tick() {
        if (!loggedIn) {
            return;
        }
        for (Runnable task = serverTasks.poll(); task != null; task = serverTasks.poll()) {
            task.run();
        }
        server.overworld().tickTime();
        serverPlayer.tickCount++;
        Inventory inventory = serverPlayer.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty()) {
                // Each stack gets its container index and counts as selected only when that index
                // is the hotbar choice, unlike Minecraft's Inventory.tick, which numbers slots
                // within each of the main, armor and off-hand lists and also runs for the client
                // player.
                stack.getItem().inventoryTick(stack, server.overworld(), serverPlayer, slot, slot == inventory.selected);
            }
        }
        // Only ServerTickEvent.Post is posted; NeoForge also posts ServerTickEvent.Pre before the
        // server's tick work.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        syncInventory();

        client.runAllTasks();
        if (client.player == null) {
            return;
        }
        clientLevel.tickTime();
        client.player.tickCount++;
        // Likewise only ClientTickEvent.Post, without the Pre event that NeoForge posts at the
        // start of each client tick.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        if (tv != null) {
            TVBlockEntity.onTick(clientLevel, tv.getBlockPos(), tv.getBlockState(), tv);
        }
        render();
    }

    /** Draws the scene (cropped by the field of view modifier) into the main render target, then the GUI. */
    public void render() {
        LocalPlayer player = client.player;
        client.getSoundManager().engine().setListenerTransform(new ListenerTransform(player.getEyePosition(),
                player.getViewVector(1.0F), player.getUpVector(1.0F)));
        ComputeFovModifierEvent fov = new ComputeFovModifierEvent(player, 1.0F);
        NeoForge.EVENT_BUS.post(fov);
        fovModifier = fov.getNewFovModifier();
        NativeImage target = client.getMainRenderTarget().colorImage();
        double crop = Math.max(0.05D, Math.min(1.0D, fovModifier));
        double sourceWidth = scene.getWidth() * crop;
        double sourceHeight = scene.getHeight() * crop;
        double left = (scene.getWidth() - sourceWidth) / 2.0D;
        double top = (scene.getHeight() - sourceHeight) / 2.0D;
        for (int y = 0; y < HEIGHT; y++) {
            int sy = (int) Math.min(scene.getHeight() - 1, top + (y + 0.5D) * sourceHeight / HEIGHT);
            for (int x = 0; x < WIDTH; x++) {
                int sx = (int) Math.min(scene.getWidth() - 1, left + (x + 0.5D) * sourceWidth / WIDTH);
                target.setPixelRGBA(x, y, scene.getPixelRGBA(sx, sy));
            }
        }
        // Only the AFTER_LEVEL stage is posted, whereas NeoForge posts a RenderLevelStageEvent for
        // each of its stages as the level is drawn.
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_LEVEL));
        if (tv != null) {
            VertexConsumer screen = tv.renderScreen(null, 0.0F, new Vec2i(16, 16), new Vec2i(400, 400));
            lastTvScreen = screen instanceof net.mehvahdjukaar.vista.client.textures.TvScreenVertexConsumers.ScreenQuad quad
                    ? new TvScreen(quad.texture(), quad.overlay().name()) : null;
        }
        NativeImage gui = new NativeImage(WIDTH, HEIGHT, false);
        gui.copyFrom(target);
        // Only the Post event is posted, without RenderGuiEvent.Pre, which NeoForge fires before
        // the GUI is drawn.
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(new GuiGraphics(gui), DeltaTracker.ONE));
        lastFrame = gui;
    }

    public record TvScreen(ResourceLocation texture, String overlay) {
    }

    public TVBlockEntity placeTv() {
        if (tv == null) {
            tv = new TVBlockEntity(new BlockPos(0, 64, 3), new BlockState(new MapColor(0x1D1D21)).setValue(TVBlock.POWER_STATE, TVBlock.PowerState.ON));
            tv.setLevel(clientLevel);
        }
        return tv;
    }

    /** Copies the server player's stacks to the client player, each data component through its stream codec. */
    public void syncInventory() {
        LocalPlayer player = client.player;
        if (player == null) {
            return;
        }
        Inventory from = serverPlayer.getInventory();
        Inventory to = player.getInventory();
        for (int slot = 0; slot < from.getContainerSize(); slot++) {
            to.setItem(slot, transfer(from.getItem(slot)));
        }
        to.selected = from.selected;
        player.containerMenu.setCarried(transfer(serverPlayer.containerMenu.getCarried()));
    }

    @SuppressWarnings("unchecked")
    private static ItemStack transfer(ItemStack stack) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        Map<DataComponentType<?>, Object> components = stack.getComponents();
        for (Map.Entry<DataComponentType<?>, Object> entry : components.entrySet()) {
            if (entry.getKey().streamCodec() != null) {
                ((StreamCodec<RegistryFriendlyByteBuf, Object>) entry.getKey().streamCodec()).encode(buffer, entry.getValue());
            }
        }
        ItemStack copy = new ItemStack(stack.getItem(), stack.getCount());
        for (DataComponentType<?> type : components.keySet()) {
            if (type.streamCodec() != null) {
                copy.set((DataComponentType<Object>) type, type.streamCodec().decode(buffer));
            }
        }
        return copy;
    }

    public static String describe(ItemStack stack) {
        if (stack.isEmpty()) {
            return "empty";
        }
        return stack.getCount() + "x " + BuiltInRegistries.ITEM.getKey(stack.getItem()) + " (" + stack.getHoverName().getString() + ")";
    }

    @Override
    public void toServer(CustomPacketPayload payload) {
        PayloadRegistrar.Registration<CustomPacketPayload> registration = registration(payload);
        CustomPacketPayload received = send(registration, payload, true);
        serverTasks.add(() -> registration.handler().handle(received, context(PacketFlow.SERVERBOUND, serverPlayer)));
    }

    @Override
    public void toPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PayloadRegistrar.Registration<CustomPacketPayload> registration = registration(payload);
        CustomPacketPayload received = send(registration, payload, false);
        client.execute(() -> registration.handler().handle(received, context(PacketFlow.CLIENTBOUND, client.player)));
    }

    @SuppressWarnings("unchecked")
    private static PayloadRegistrar.Registration<CustomPacketPayload> registration(CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> registration = PayloadRegistrar.registrations().get(payload.type().id());
        if (registration == null) {
            throw new IllegalStateException("Unregistered payload " + payload.type().id());
        }
        return (PayloadRegistrar.Registration<CustomPacketPayload>) registration;
    }

    /** Writes the payload with its registered codec and reads it back, as the connection does. */
    private static CustomPacketPayload send(PayloadRegistrar.Registration<CustomPacketPayload> registration,
            CustomPacketPayload payload, boolean toServer) {
        if (toServer ? !registration.toServer() : !registration.toClient()) {
            throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent " + (toServer ? "to the server" : "to the client"));
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        registration.codec().encode(buffer, payload);
        return registration.codec().decode(new RegistryFriendlyByteBuf(buffer));
    }

    private IPayloadContext context(PacketFlow flow, Player player) {
        return new IPayloadContext() {
            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                CompletableFuture<Void> done = new CompletableFuture<>();
                Runnable run = () -> {
                    task.run();
                    done.complete(null);
                };
                if (flow == PacketFlow.SERVERBOUND) {
                    serverTasks.add(run);
                } else {
                    client.execute(run);
                }
                return done;
            }

            @Override
            public Player player() {
                return player;
            }

            @Override
            public PacketFlow flow() {
                return flow;
            }
        };
    }

    private static NativeImage defaultScene() {
        NativeImage image = new NativeImage(WIDTH, HEIGHT, false);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int argb = y < HEIGHT / 2 ? 0xFF000000 | (0x60 + y / 3) << 8 | 0xE0 : 0xFF3B7D23 + ((x / 40 + y / 40) % 2) * 0x101010;
                image.setPixelRGBA(x, y, NativeImage.swapRedBlue(argb));
            }
        }
        return image;
    }

    public static Vec3 vec(String x, String y, String z) {
        return new Vec3(Double.parseDouble(x), Double.parseDouble(y), Double.parseDouble(z));
    }
}

/*
 * Sets up the mod: it registers the camcorder and cassette data components and items, and routes
 * network payloads and server lifecycle events to CamcorderItem, TapeStorage and
 * ClientTapeSyncBridge. The constructor adds both registers and the content, payload and
 * registration listeners to the mod bus, then adds the player and server listeners to the game
 * bus. Each payload handler hands its work to context.enqueueWork, and server-bound handlers
 * ignore any sender that is not a ServerPlayer. When a player logs in, each entry that
 * TapeStorage.all returns is sent to that player, so clients know of recordings made before they
 * joined.
 */
package com.cysatia;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.DirectionalPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(CysaTia.MOD_ID)
public final class CysaTia {
    /**
     * Namespace for both registers, the logger and every ResourceLocation built by id().
     */
    public static final String MOD_ID = "vista_camcorders";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * These registers only take effect after their register(modBus) calls in the constructor.
     * Until then, the suppliers below cannot resolve.
     */
    public static final DeferredRegister.DataComponents DATA_COMPONENTS = DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, MOD_ID);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);

    /**
     * persistent() saves the value with the item stack through CODEC. networkSynchronized() sends
     * it to clients through STREAM_CODEC.
     */
    public static final Supplier<DataComponentType<CamcorderData>> CAMCORDER_DATA = DATA_COMPONENTS.registerComponentType(
        "camcorder_data",
        builder -> builder.persistent(CamcorderData.CODEC).networkSynchronized(CamcorderData.STREAM_CODEC)
    );
    public static final Supplier<DataComponentType<RecordingData>> RECORDING_DATA = DATA_COMPONENTS.registerComponentType(
        "recording_data",
        builder -> builder.persistent(RecordingData.CODEC).networkSynchronized(RecordingData.STREAM_CODEC)
    );

    /**
     * Blank cassettes stack to 16. The other three items stack to 1.
     */
    public static final Supplier<BlankCassetteItem> BLANK_CASSETTE =
        ITEMS.registerItem("blank_cassette", BlankCassetteItem::new, new Item.Properties().stacksTo(16));
    /**
     * The properties call RECORDING_DATA.get(), so the item is built inside a lambda. That delays
     * the lookup until the register creates the item, rather than running it during class
     * initialisation.
     */
    public static final Supplier<RecordedCassetteItem> RECORDED_CASSETTE = ITEMS.register("recorded_cassette",
        () -> new RecordedCassetteItem(new Item.Properties().stacksTo(1).component(RECORDING_DATA.get(), RecordingData.EMPTY)));
    public static final Supplier<DebugCassetteItem> DEBUG_CASSETTE =
        ITEMS.registerItem("debug_cassette", DebugCassetteItem::new, new Item.Properties().stacksTo(1));
    /**
     * New camcorders start with CamcorderData.DEFAULT, just as recorded cassettes start with
     * RecordingData.EMPTY.
     */
    public static final Supplier<CamcorderItem> CAMCORDER = ITEMS.register("camcorder",
        () -> new CamcorderItem(new Item.Properties().stacksTo(1).component(CAMCORDER_DATA.get(), CamcorderData.DEFAULT)));

    public CysaTia(IEventBus modBus, ModContainer modContainer) {
        // The common config is initialised before anything is registered.
        CysaTiaConfig.initCommon();
        DATA_COMPONENTS.register(modBus);
        ITEMS.register(modBus);

        // Creative tab contents and payload registration are mod-bus events. Login, logout, tick
        // and stopping events come on NeoForge.EVENT_BUS.
        modBus.addListener(this::addCreativeItems);
        modBus.addListener(this::registerPayloads);

        IEventBus gameBus = NeoForge.EVENT_BUS;
        gameBus.addListener(this::onPlayerLoggedIn);
        gameBus.addListener(this::onPlayerLoggedOut);
        gameBus.addListener(this::onServerTick);
        gameBus.addListener(this::onServerStopping);

        LOGGER.info("Vista Camcorders NeoForge initialized");
    }

    private void addCreativeItems(BuildCreativeModeTabContentsEvent event) {
        // Only the Tools and Utilities tab gets these items. Every other tab's build event returns
        // here unchanged.
        if (event.getTabKey() != CreativeModeTabs.TOOLS_AND_UTILITIES) {
            return;
        }
        event.accept(CAMCORDER.get());
        event.accept(BLANK_CASSETTE.get());
        event.accept(recordedCassettePreview());
    }

    private void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The string "1" is the version label for every payload registered below.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(
            CamcorderControlPayload.TYPE,
            CamcorderControlPayload.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> {
                Player sender = context.player();
                // A client-to-server payload should always have a ServerPlayer sender. Anything
                // else is dropped without acting.
                if (!(sender instanceof ServerPlayer player)) {
                    return;
                }
                switch (payload.action()) {
                    case TOGGLE_RECORD -> CamcorderItem.toggleRecording(player);
                    case CYCLE_MODE -> CamcorderItem.cycleMode(player);
                }
            })
        );
        registrar.playToServer(
            CamcorderRecordingPayload.TYPE,
            CamcorderRecordingPayload.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> {
                Player sender = context.player();
                if (!(sender instanceof ServerPlayer player)) {
                    return;
                }
                CamcorderItem.applyUploadedRecording(player, payload);
            })
        );
        // Tape sync is server-to-client only, so the client bridge is its only handler.
        registrar.playToClient(
            TapeSyncPayload.TYPE,
            TapeSyncPayload.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> ClientTapeSyncBridge.handle(payload))
        );
        // Media chunks travel both ways. In DirectionalPayloadHandler, the first handler runs on
        // the client and the second on the server.
        registrar.playBidirectional(
            CassetteMediaChunkPayload.TYPE,
            CassetteMediaChunkPayload.STREAM_CODEC,
            new DirectionalPayloadHandler<>(
                (payload, context) -> context.enqueueWork(() -> ClientTapeSyncBridge.handleChunk(payload)),
                (payload, context) -> context.enqueueWork(() -> {
                    Player sender = context.player();
                    if (!(sender instanceof ServerPlayer player)) {
                        return;
                    }
                    // On the server, a chunk is treated as part of a recording uploaded by that
                    // player.
                    CamcorderItem.applyUploadedRecordingChunk(player, payload);
                })
            )
        );
    }

    private void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The per-server storage is created on first use, which also creates its directories and
        // imports legacy data.
        TapeStorage storage = TapeStorage.get(player.server);
        // all() gives only video bytes, so each tape's sound bytes are fetched separately before
        // syncing.
        storage.all().forEach((id, bytes) -> CamcorderItem.syncTapeToPlayer(player, id, bytes, storage.getSound(id)));
    }

    private void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CamcorderItem.onPlayerDisconnect(player);
        }
    }

    /**
     * Post runs after the rest of the server tick, once per tick.
     */
    private void onServerTick(ServerTickEvent.Post event) {
        CamcorderItem.serverTick(event.getServer());
    }

    private void onServerStopping(ServerStoppingEvent event) {
        // Static camcorder state is cleared when the server stops, so a later server in the same
        // process starts empty.
        CamcorderItem.clearServerState();
    }

    public static ResourceLocation id(String path) {
        // For example, id("tape_sync") gives vista_camcorders:tape_sync.
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    /**
     * Builds the recorded cassette shown in the creative tab. It uses a fixed id, SP mode, two
     * zero values and an empty list, so the preview looks the same every time.
     */
    private static ItemStack recordedCassettePreview() {
        ItemStack stack = new ItemStack(RECORDED_CASSETTE.get());
        RecordingData previewData = new RecordingData(
            UUID.fromString("5c9f20d5-8361-b331-eed8-a921eac80778"),
            RecordingMode.SP,
            0,
            0,
            List.of()
        );
        stack.set(RECORDING_DATA.get(), previewData);
        // Styling runs after the data is set, from the same preview data.
        CassetteAppearance.applyRecordedStyle(stack, previewData);
        return stack;
    }
}

/*
 * Wires the camcorder mod into the client. The static block installs voice capture and the
 * tape-sync handlers into shared bridges, so incoming tape payloads end up in the client tape
 * library. Each client tick resolves the camcorder data in use, drives the preview, frame recorder
 * and view state from it, and turns key presses into control packets for the server. Render hooks
 * capture the preview after the level is drawn and scale the FOV by the viewfinder zoom. On logout
 * every client-side cache and session is reset.
 */
package com.cysatia.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.cysatia.CamcorderControlPayload;
import com.cysatia.CamcorderData;
import com.cysatia.CassetteMediaChunkPayload;
import com.cysatia.ClientTapeSyncBridge;
import com.cysatia.ClientVoiceCaptureBridge;
import com.cysatia.TapeSyncPayload;
import com.cysatia.CysaTia;
import com.cysatia.CysaTiaConfig;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * Receives game-bus events on the client only; key registration happens in the nested ModEvents,
 * which listens on the mod bus.
 */
@EventBusSubscriber(modid = "vista_camcorders", value = Dist.CLIENT)
public final class CysaTiaClient {

    private static final String CATEGORY = "key.categories.vista_camcorders";
    /**
     * Default key R; this mapping and the M mapping below are registered in
     * ModEvents.registerKeyMappings.
     */
    private static final KeyMapping TOGGLE_RECORDING = new KeyMapping(
        "key.vista_camcorders.toggle_recording",
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_R,
        CATEGORY
    );
    private static final KeyMapping CYCLE_MODE = new KeyMapping(
        "key.vista_camcorders.cycle_mode",
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_M,
        CATEGORY
    );

    static {
        // Runs once when the class is first loaded, so each bridge holds exactly these client
        // handlers from then on.
        CysaTiaConfig.initClient();
        ClientVoiceCaptureBridge.install(new SimpleVoiceChatClientCapture());
        ClientTapeSyncBridge.install(CysaTiaClient::handleTapeSync);
        ClientTapeSyncBridge.installChunkHandler(CysaTiaClient::handleTapeSyncChunk);
    }

    private CysaTiaClient() {
    }

    /**
     * Picture and sound data are stored under the same tape id, then playback for that id is
     * invalidated so previously prepared sound for the tape is not reused.
     */
    public static void handleTapeSync(TapeSyncPayload payload) {
        ClientTapeLibrary.put(payload.tapeId(), payload.tapeData());
        ClientTapeLibrary.putSound(payload.tapeId(), payload.soundData());
        TapeSoundPlaybackClient.invalidate(payload.tapeId());
    }

    /**
     * Chunks go to the assembler with handleTapeSync as its callback, so a fully assembled tape
     * takes the same path as a tape sent in one payload.
     */
    public static void handleTapeSyncChunk(CassetteMediaChunkPayload payload) {
        ClientTapeSyncAssembler.accept(payload, CysaTiaClient::handleTapeSync);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        ClientSoundRecorder.ensureRegistered(client);
        TapeSoundPlaybackClient.flushDueSounds();

        // currentData is null when there is no player; resolve may still yield session data, so
        // preview and recording follow activeData while the key controls below require
        // currentData.
        CamcorderData currentData = client.player == null ? null : CamcorderClientHelper.getActiveData(client.player);
        CamcorderData activeData = CamcorderClientSession.resolve(currentData);
        boolean active = activeData != null;

        CapturePreviewManager.tick(activeData);
        FrameRecorderManager.tick(activeData);
        CamcorderViewState.tick(client, active);

        // All queued clicks are drained every tick even when none can be sent, so presses made
        // with a screen open or while disconnected are dropped rather than fired later.
        while (TOGGLE_RECORDING.consumeClick()) {
            if (client.getConnection() != null && currentData != null && client.screen == null) {
                PacketDistributor.sendToServer(new CamcorderControlPayload(CamcorderControlPayload.Action.TOGGLE_RECORD));
            }
        }
        while (CYCLE_MODE.consumeClick()) {
            if (client.getConnection() != null && currentData != null && client.screen == null) {
                PacketDistributor.sendToServer(new CamcorderControlPayload(CamcorderControlPayload.Action.CYCLE_MODE));
            }
        }
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        CamcorderHudOverlay.render(event.getGuiGraphics(), event.getPartialTick());
    }

    @SubscribeEvent
    public static void onComputeFov(ComputeFovModifierEvent event) {
        if (CamcorderClientHelper.isViewfinderActive(event.getPlayer())) {
            // Dividing by the zoom narrows the view, e.g. a modifier of 1.0 at zoom 2.0 becomes
            // 0.5.
            event.setNewFovModifier(event.getNewFovModifier() / (float) CamcorderViewState.zoom());
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires for several stages each frame; without this check the preview would be
        // captured more than once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        CapturePreviewManager.capture();
        // Due sounds are flushed here as well as in the tick, so they are also checked once per
        // rendered frame.
        TapeSoundPlaybackClient.flushDueSounds();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        Minecraft client = Minecraft.getInstance();
        // Clears recorders, previews, stored tapes, half-assembled chunks and the session so
        // nothing carries over to the next connection.
        FrameRecorderManager.reset();
        CapturePreviewManager.reset();
        ClientTapeLibrary.clear();
        ClientTapeSyncAssembler.clear();
        TapeSoundPlaybackClient.clear();
        CamcorderClientSession.reset();
        // A final tick with active set to false returns the view state to normal.
        CamcorderViewState.tick(client, false);
    }

    @SubscribeEvent
    public static void registerClientCommands(RegisterClientCommandsEvent event) {
        TapeExportCommand.register(event);
    }

    @EventBusSubscriber(modid = "vista_camcorders", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModEvents {
        private ModEvents() {
        }

        /**
         * Called once on the mod bus at startup; a mapping only shows in the controls screen and
         * reports clicks after it is registered here.
         */
        @SubscribeEvent
        public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
            event.register(TOGGLE_RECORDING);
            event.register(CYCLE_MODE);
            CysaTia.LOGGER.info("Vista Camcorders NeoForge client controls initialized");
        }
    }
}

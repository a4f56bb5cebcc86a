/*
 * Runs the server side of a camcorder held in the offhand: each tick it advances recording on the
 * item's data component, and it accepts client-uploaded cassette video and sound only against
 * per-player upload authorizations that starting and stopping a recording grant. serverTick drives
 * the steps in a fixed order: expire authorizations, prune upload assemblers, then for each player
 * tick the offhand camcorder, close camcorders left open elsewhere, settle authorizations whose
 * recording ended, and send queued media chunks. Four static maps keyed by player UUID hold the
 * state these steps share with the packet handlers, so onPlayerDisconnect and clearServerState
 * must be called to empty them. Accepted uploads are written to TapeStorage and pushed to every
 * online player, in one packet or as chunks spread across ticks. Right-click overrides in
 * inventory slots load and eject cassettes while the camcorder is not recording.
 */
package com.cysatia;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.tooltip.BundleTooltip;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.component.BundleContents;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Item type for the camcorder; all of its mutable state lives either in the stack's CAMCORDER_DATA
 * component or in the static per-player maps below.
 */
public class CamcorderItem extends Item {
    /**
     * 20 ticks per second times 300, so 6000 ticks; every grant, completion or successful lookup
     * pushes expiry this far ahead.
     */
    private static final long UPLOAD_AUTHORIZATION_TICKS = 20L * 300L;
    /**
     * Extra 2,000,000 microseconds (two seconds) of sound allowed past the authorized video
     * length.
     */
    private static final long SOUND_TIMELINE_GRACE_MICROS = 2_000_000L;
    /**
     * Checked per 20-tick window in resolveUploadAuthorization, so at most 8 whole uploads per
     * player per tape each second.
     */
    private static final int MAX_UPLOAD_ATTEMPTS_PER_SECOND = 8;
    /**
     * Chunk budget per player per tick in flushTapeSyncs.
     */
    private static final int SYNC_CHUNKS_PER_PLAYER_TICK = 4;
    /**
     * A recording whose camcorder has not been ticked in the offhand for more than this many ticks
     * is treated as detached and stopped.
     */
    private static final long OFFHAND_GRACE_TICKS = 5L;
    /**
     * Player UUID to tape UUID to authorization; a player may hold authorizations for several
     * tapes at once.
     */
    private static final Map<UUID, Map<UUID, UploadAuthorization>> UPLOAD_AUTHORIZATIONS = new HashMap<>();
    /**
     * One chunk assembler per uploading player, shared across that player's tapes.
     */
    private static final Map<UUID, MediaTransfer.Assembler> UPLOAD_ASSEMBLERS = new HashMap<>();
    /**
     * Per-player FIFO of outgoing chunked tape transfers, drained by flushTapeSyncs.
     */
    private static final Map<UUID, ArrayDeque<OutgoingTapeSync>> OUTGOING_SYNCS = new HashMap<>();
    /**
     * At most one recording per player; its tape id must match the offhand camcorder's loaded tape
     * for tickHand to keep recording.
     */
    private static final Map<UUID, ActiveRecording> ACTIVE_RECORDINGS = new HashMap<>();

    public CamcorderItem(Properties properties) {
        super(properties);
    }

    /**
     * Cleanup runs before the player loop, so an authorization that expires this tick is already
     * gone when tickHand and reconcile run. tickHand must run before closeInactiveCamcorders
     * because it refreshes lastSeenTick, which decides whether the grace period has run out.
     */
    public static void serverTick(MinecraftServer server) {
        cleanupUploadAuthorizations(server);
        cleanupUploadAssemblers();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ItemStack offhand = player.getOffhandItem();
            if (offhand.getItem() instanceof CamcorderItem) tickHand(player, InteractionHand.OFF_HAND);
            closeInactiveCamcorders(player);
            reconcileUploadAuthorizations(player);
            flushTapeSyncs(player);
        }
    }

    /**
     * Only ever called for the offhand, so a camcorder elsewhere in the inventory never records.
     */
    private static void tickHand(ServerPlayer player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!(stack.getItem() instanceof CamcorderItem)) return;
        CamcorderData data = getData(stack);
        // Holding a camcorder in the offhand opens its viewfinder automatically; the standby
        // message is sent only on the tick it opens, not every tick.
        if (!data.viewfinderOpen()) {
            stack.set(CysaTia.CAMCORDER_DATA.get(), data.openViewfinder());
            // Re-read from the stack so data reflects exactly what was stored.
            data = getData(stack);
            sendStandbyStatus(player, data);
        }
        if (!data.recording()) return;
        ActiveRecording active = ACTIVE_RECORDINGS.get(player.getUUID());
        // The component can still say recording when no matching ActiveRecording exists, for
        // example after onPlayerDisconnect or clearServerState emptied the map, or after another
        // tape became active; the stack is then forced out of recording instead of ticking.
        if (active == null || !active.tapeId.equals(data.loadedTape().id())) {
            stack.set(CysaTia.CAMCORDER_DATA.get(), data.stopRecording());
            CysaTia.LOGGER.warn("Cleared stale recording state for {} on cassette {}",
                    player.getScoreboardName(), data.loadedTape().id());
            return;
        }
        // The world/position/rotation hash from buildSample is folded into the tape's tick; the
        // second argument is always null here.
        CamcorderData next = data.tick(buildSample(player), null);
        stack.set(CysaTia.CAMCORDER_DATA.get(), next);
        // Records the latest tape and the overworld game time so a later detach can be finalized
        // with the right duration.
        active.observe(next.loadedTape(), player.server.overworld().getGameTime());
        updateUploadAuthorization(player, next.loadedTape());
        // Stops as soon as no ticks remain, going through stopRecording so the upload
        // authorization is completed too.
        if (next.remainingTicks() <= 0) {
            stopRecording(player, stack, next, true);
            player.displayClientMessage(Component.translatable("message.vista_camcorders.tape_full").withStyle(ChatFormatting.RED), true);
            return;
        }
        // Shows the remaining time once per 20 recorded ticks, i.e. once a second; at 140
        // remaining ticks it shows "7.0".
        if (next.usedTicks() % 20 == 0) {
            player.displayClientMessage(Component.translatable("message.vista_camcorders.time_remaining", formatSeconds(next.remainingTicks() / 20.0)), true);
        }
    }

    /**
     * Mode can only change on an empty camcorder, because a loaded tape fixes the mode it was
     * created with.
     */
    public static void cycleMode(ServerPlayer player) {
        ItemStack stack = findOffhandCamcorder(player);
        if (stack.isEmpty()) return;
        CamcorderData data = getData(stack);
        if (data.recording() || data.hasLoadedTape()) {
            player.displayClientMessage(Component.translatable("message.vista_camcorders.mode_locked").withStyle(ChatFormatting.RED), true);
            return;
        }
        CamcorderData next = data.withMode(data.mode().next());
        stack.set(CysaTia.CAMCORDER_DATA.get(), next);
        sendModeStatus(player, next.mode());
    }

    /**
     * Refuses an empty tape or one whose duration already reached maxTicks; otherwise switches the
     * component to recording and, on the server, opens an upload authorization and the
     * ActiveRecording entry.
     */
    private static void startRecording(Player player, ItemStack camcorder, CamcorderData data) {
        RecordingData tape = data.loadedTape();
        if (tape.isEmpty()) {
            player.displayClientMessage(Component.translatable("message.vista_camcorders.no_blank_cassette").withStyle(ChatFormatting.RED), true);
            return;
        }
        if (tape.durationTicks() >= tape.maxTicks()) {
            player.displayClientMessage(Component.translatable("message.vista_camcorders.tape_full").withStyle(ChatFormatting.RED), true);
            return;
        }
        CamcorderData next = data.startRecording(tape);
        camcorder.set(CysaTia.CAMCORDER_DATA.get(), next);
        if (player instanceof ServerPlayer serverPlayer) {
            // Must run before the put below: it reads the previous ActiveRecording to close its
            // camcorders and complete its authorization, which would be lost once the map entry is
            // overwritten.
            finishPreviousRecording(serverPlayer, tape.id());
            beginUploadAuthorization(serverPlayer, tape);
            ACTIVE_RECORDINGS.put(serverPlayer.getUUID(), new ActiveRecording(tape, serverPlayer.server.overworld().getGameTime()));
        }
        player.displayClientMessage(Component.translatable(
                "message.vista_camcorders.recording_started",
                tape.mode().id().toUpperCase(Locale.ROOT),
                tape.mode().width(),
                tape.mode().height(),
                tape.frameRate(),
                formatSeconds(next.remainingTicks() / 20.0)
        ), true);
    }

    /**
     * Completes the authorization with the pre-stop data's tape, whose duration is what sets the
     * ready length for uploads.
     */
    private static void stopRecording(Player player, ItemStack camcorder, CamcorderData data, boolean autoStop) {
        CamcorderData next = data.stopRecording();
        camcorder.set(CysaTia.CAMCORDER_DATA.get(), next);
        if (player instanceof ServerPlayer serverPlayer) {
            ACTIVE_RECORDINGS.remove(serverPlayer.getUUID());
            completeUploadAuthorization(serverPlayer, data.loadedTape());
        }
        player.displayClientMessage(Component.translatable(
                autoStop ? "message.vista_camcorders.recording_auto_stopped" : "message.vista_camcorders.recording_stopped",
                formatSeconds(next.usedTicks() / 20.0),
                formatSeconds(next.remainingTicks() / 20.0)
        ), true);
    }

    /**
     * Returns ItemStack.EMPTY rather than null when the offhand holds no camcorder, so callers
     * test isEmpty.
     */
    private static ItemStack findOffhandCamcorder(Player player) {
        ItemStack offhand = player.getOffhandItem();
        if (offhand.getItem() instanceof CamcorderItem) return offhand;
        return ItemStack.EMPTY;
    }

    /**
     * Opens the viewfinder first if needed, then flips between start and stop based on the
     * component's recording flag.
     */
    public static void toggleRecording(ServerPlayer player) {
        ItemStack stack = findOffhandCamcorder(player);
        if (stack.isEmpty()) return;
        CamcorderData data = getData(stack);
        if (!data.viewfinderOpen()) {
            stack.set(CysaTia.CAMCORDER_DATA.get(), data.openViewfinder());
            data = getData(stack);
        }
        if (data.recording()) stopRecording(player, stack, data, false);
        else startRecording(player, stack, data);
    }

    /**
     * A stack without the component behaves as CamcorderData.DEFAULT; nothing is written back
     * here.
     */
    private static CamcorderData getData(ItemStack stack) {
        return stack.getOrDefault(CysaTia.CAMCORDER_DATA.get(), CamcorderData.DEFAULT);
    }

    /**
     * With a tape loaded, mode and frame rate come from the tape; without one they come from the
     * selected mode and the config.
     */
    private static void sendStandbyStatus(Player player, CamcorderData data) {
        RecordingMode mode = data.hasLoadedTape() ? data.loadedTape().mode() : data.mode();
        String tapeState = data.hasLoadedTape()
                ? Component.translatable("message.vista_camcorders.tape_loaded_short").getString()
                : Component.translatable("message.vista_camcorders.no_tape_short").getString();
        int frameRate = data.hasLoadedTape() ? data.loadedTape().frameRate() : CysaTiaConfig.frameRate(mode);
        player.displayClientMessage(Component.translatable(
                "message.vista_camcorders.viewfinder_open",
                mode.id().toUpperCase(Locale.ROOT),
                mode.width(),
                mode.height(),
                frameRate,
                tapeState
        ), true);
    }

    /**
     * Unlike the standby message, always uses config values, since mode changes only happen with
     * no tape loaded.
     */
    private static void sendModeStatus(Player player, RecordingMode mode) {
        player.displayClientMessage(Component.translatable(
                "message.vista_camcorders.mode_changed",
                mode.id().toUpperCase(Locale.ROOT),
                mode.width(),
                mode.height(),
                CysaTiaConfig.frameRate(mode),
                CysaTiaConfig.maxSeconds(mode)
        ), true);
    }

    /**
     * One decimal place with Locale.ROOT so the separator is always a dot; 130 ticks / 20.0 gives
     * "6.5".
     */
    private static String formatSeconds(double seconds) {
        return String.format(Locale.ROOT, "%.1f", seconds);
    }

    /**
     * Combines dimension, block position, rotation to a tenth of a degree, and day time in the
     * usual 31-multiplier hash; overflow just wraps, which is harmless for a hash. Day time is
     * masked to its low 31 bits before the int cast.
     */
    private static int buildSample(ServerPlayer player) {
        int hash = 1;
        hash = 31 * hash + player.level().dimension().location().hashCode();
        hash = 31 * hash + player.blockPosition().getX();
        hash = 31 * hash + player.blockPosition().getY();
        hash = 31 * hash + player.blockPosition().getZ();
        hash = 31 * hash + Math.round(player.getYRot() * 10.0F);
        hash = 31 * hash + Math.round(player.getXRot() * 10.0F);
        hash = 31 * hash + (int) (player.level().getDayTime() & 0x7fffffffL);
        return hash;
    }

    /**
     * Handles a complete upload. The authorization lookup also counts against the per-second
     * attempt limit, so even an upload with no data uses an attempt.
     */
    public static void applyUploadedRecording(ServerPlayer player, CamcorderRecordingPayload payload) {
        UploadAuthorization authorization = resolveUploadAuthorization(player, payload.tapeId());
        if (authorization == null) {
            CysaTia.LOGGER.warn("Rejected unauthorized cassette upload from {} for {}", player.getScoreboardName(), payload.tapeId());
            return;
        }
        byte[] videoData = payload.tapeData();
        byte[] soundDelta = payload.soundData();
        // Nothing to store or sync when both parts are empty.
        if (videoData.length == 0 && soundDelta.length == 0) {
            return;
        }
        if (videoData.length > 0) {
            TapeCodec.DecodedTape decodedVideo = TapeCodec.decode(videoData);
            // Video is checked against the mode and frame rate captured when recording began and
            // the longest duration that has been marked ready.
            if (!TapeCodec.isCompatible(decodedVideo, authorization.mode, authorization.frameRate, authorization.maxReadyDurationTicks)) {
                CysaTia.LOGGER.warn("Rejected invalid cassette video upload from {} for {}", player.getScoreboardName(), payload.tapeId());
                return;
            }
        }
        TapePcmCodec.DecodedPcm decodedSound = TapePcmCodec.EMPTY;
        if (soundDelta.length > 0) {
            decodedSound = TapePcmCodec.decode(soundDelta);
            // Ready duration in microseconds (50 ms per tick) plus grace, converted to 48 kHz sample positions
            long maximumSample = ((long) authorization.maxReadyDurationTicks * 50_000L + SOUND_TIMELINE_GRACE_MICROS)
                    * TapePcmCodec.SAMPLE_RATE / 1_000_000L;
            // With 200 ready ticks: (200 × 50,000 + 2,000,000) × 48,000 / 1,000,000 = 576,000, so
            // sound ending past sample 576,000 is rejected.
            if (decodedSound.isEmpty() || decodedSound.endSample() > maximumSample) {
                CysaTia.LOGGER.warn("Rejected invalid cassette sound upload from {} for {}", player.getScoreboardName(), payload.tapeId());
                return;
            }
        }
        TapeStorage storage = TapeStorage.get(player.server);
        try {
            // Sound arrives as a delta and is merged onto what is stored, while video replaces the
            // stored copy whole. The merge happens before either put, so a failing merge leaves
            // both stored parts unchanged.
            byte[] mergedSound = soundDelta.length == 0
                    ? storage.getSound(payload.tapeId())
                    : TapePcmCodec.merge(storage.getSound(payload.tapeId()), soundDelta);
            if (videoData.length > 0) storage.put(payload.tapeId(), videoData);
            if (soundDelta.length > 0) storage.putSound(payload.tapeId(), mergedSound);
            // Reads back from storage so every player, uploader included, receives the stored
            // result rather than the uploaded bytes.
            byte[] syncedVideoData = storage.get(payload.tapeId());
            byte[] syncedSoundData = storage.getSound(payload.tapeId());
            for (ServerPlayer other : player.server.getPlayerList().getPlayers()) {
                syncTapeToPlayer(other, payload.tapeId(), syncedVideoData, syncedSoundData);
            }
        } catch (IOException | RuntimeException exception) {
            CysaTia.LOGGER.error("Failed to store uploaded cassette media for {}", payload.tapeId(), exception);
        }
    }

    /**
     * Chunks pass only a readiness check, without using upload attempts; only a completed assembly
     * goes through applyUploadedRecording and its rate limit.
     */
    public static void applyUploadedRecordingChunk(ServerPlayer player, CassetteMediaChunkPayload payload) {
        if (!hasReadyUploadAuthorization(player, payload.tapeId())) return;
        MediaTransfer.Assembler assembler = UPLOAD_ASSEMBLERS.computeIfAbsent(player.getUUID(),
                ignored -> new MediaTransfer.Assembler());
        try {
            // accept yields a value only when the final chunk of a transfer arrives.
            assembler.accept(payload).ifPresent(completed -> applyUploadedRecording(player, new CamcorderRecordingPayload(
                    completed.tapeId(), completed.videoData(), completed.soundData())));
        } catch (IOException | RuntimeException exception) {
            // A bad chunk is logged and the assembler is kept, so the player's other partial
            // transfers survive.
            CysaTia.LOGGER.warn("Rejected invalid cassette media upload chunk from {}", player.getScoreboardName(), exception);
        }
    }

    /**
     * Null parts are treated as empty. Media that fits one packet is sent immediately; larger
     * media is queued and sent a few chunks per tick by flushTapeSyncs.
     */
    public static void syncTapeToPlayer(ServerPlayer player, UUID tapeId, byte[] videoData, byte[] soundData) {
        byte[] video = videoData == null ? new byte[0] : videoData;
        byte[] sound = soundData == null ? new byte[0] : soundData;
        if (video.length == 0 && sound.length == 0) return;
        if (MediaTransfer.fitsSinglePacket(video.length, sound.length)) {
            PacketDistributor.sendToPlayer(player, new TapeSyncPayload(tapeId, video, sound));
            return;
        }
        try {
            // Computed once here; chunkCount can throw, in which case nothing is queued.
            int chunkCount = MediaTransfer.chunkCount(video.length, sound.length);
            OUTGOING_SYNCS.computeIfAbsent(player.getUUID(), ignored -> new ArrayDeque<>())
                    .addLast(new OutgoingTapeSync(tapeId, video, sound, chunkCount));
        } catch (IOException | RuntimeException exception) {
            CysaTia.LOGGER.error("Failed to synchronize cassette media {} to {}",
                    tapeId, player.getScoreboardName(), exception);
        }
    }

    /**
     * The maps are static and outlive the player, so every per-player entry must be dropped here.
     */
    public static void onPlayerDisconnect(ServerPlayer player) {
        ACTIVE_RECORDINGS.remove(player.getUUID());
        UPLOAD_AUTHORIZATIONS.remove(player.getUUID());
        UPLOAD_ASSEMBLERS.remove(player.getUUID());
        OUTGOING_SYNCS.remove(player.getUUID());
    }

    /**
     * Empties all four static maps at once.
     */
    public static void clearServerState() {
        ACTIVE_RECORDINGS.clear();
        UPLOAD_AUTHORIZATIONS.clear();
        UPLOAD_ASSEMBLERS.clear();
        OUTGOING_SYNCS.clear();
    }

    /**
     * Closes the viewfinder of camcorders anywhere outside the offhand and on the cursor. The
     * camcorder of the active recording is spared until it has gone more than 5 ticks without
     * being ticked in the offhand; then the recording itself is ended.
     */
    private static void closeInactiveCamcorders(ServerPlayer player) {
        long now = player.server.overworld().getGameTime();
        ActiveRecording active = ACTIVE_RECORDINGS.get(player.getUUID());
        // Example: lastSeenTick 1000 stays unexpired through tick 1005 and expires at 1006.
        boolean detachedExpired = active != null && now - active.lastSeenTick > OFFHAND_GRACE_TICKS;
        // The last inventory slot is the offhand, so the loop skips it; the offhand camcorder is
        // handled by tickHand.
        int offhandSlot = player.getInventory().getContainerSize() - 1;
        for (int slot = 0; slot < offhandSlot; slot++) {
            closeInactiveCamcorder(player, player.getInventory().getItem(slot), active, detachedExpired);
        }
        closeInactiveCamcorder(player, player.containerMenu.getCarried(), active, detachedExpired);
        if (detachedExpired) {
            ACTIVE_RECORDINGS.remove(player.getUUID());
            // Uses lastTape from the final observed tick, since the stack may no longer be
            // reachable.
            completeUploadAuthorization(player, active.lastTape);
            CysaTia.LOGGER.info("Stopped detached camcorder recording for {} on cassette {}",
                    player.getScoreboardName(), active.tapeId);
        }
    }

    /**
     * Called when recording starts on a tape different from the player's current ActiveRecording:
     * every camcorder outside the offhand is closed without grace and the old recording's
     * authorization is completed. Starting again on the same tape leaves everything in place.
     */
    private static void finishPreviousRecording(ServerPlayer player, UUID nextTapeId) {
        ActiveRecording previous = ACTIVE_RECORDINGS.get(player.getUUID());
        if (previous == null || previous.tapeId.equals(nextTapeId)) return;
        int offhandSlot = player.getInventory().getContainerSize() - 1;
        for (int slot = 0; slot < offhandSlot; slot++) {
            closeInactiveCamcorder(player, player.getInventory().getItem(slot), previous, true);
        }
        closeInactiveCamcorder(player, player.containerMenu.getCarried(), previous, true);
        ACTIVE_RECORDINGS.remove(player.getUUID());
        completeUploadAuthorization(player, previous.lastTape);
        CysaTia.LOGGER.info("Finalized previous camcorder recording for {} on cassette {}",
                player.getScoreboardName(), previous.tapeId);
    }

    /**
     * Skips non-camcorders and camcorders that are already fully closed. A camcorder recording the
     * active tape is kept open unless detachedExpired is true.
     */
    private static void closeInactiveCamcorder(ServerPlayer player, ItemStack stack, ActiveRecording active, boolean detachedExpired) {
        if (!(stack.getItem() instanceof CamcorderItem)) return;
        CamcorderData data = getData(stack);
        if (!data.viewfinderOpen() && !data.recording() && !data.paused()) return;
        boolean belongsToActiveRecording = data.recording()
                && data.hasLoadedTape()
                && active != null
                && active.tapeId.equals(data.loadedTape().id());
        if (belongsToActiveRecording && !detachedExpired) return;
        stack.set(CysaTia.CAMCORDER_DATA.get(), data.closeViewfinder());
    }

    /**
     * A tape whose mode, frame rate or max length changed gets a fresh authorization, so earlier
     * ready durations do not carry over. maxReadyDurationTicks is not touched, so a brand-new
     * authorization stays at -1 and rejects uploads until a segment completes or is reconciled.
     */
    private static void beginUploadAuthorization(ServerPlayer player, RecordingData tape) {
        if (tape.isEmpty()) return;
        long now = player.server.overworld().getGameTime();
        Map<UUID, UploadAuthorization> playerAuthorizations = UPLOAD_AUTHORIZATIONS
                .computeIfAbsent(player.getUUID(), ignored -> new HashMap<>());
        UploadAuthorization authorization = playerAuthorizations.get(tape.id());
        if (authorization == null || !authorization.matches(tape)) {
            authorization = new UploadAuthorization(tape);
            playerAuthorizations.put(tape.id(), authorization);
        }
        // Counts open recording segments; reconcileUploadAuthorizations only settles
        // authorizations where this is above zero.
        authorization.activeSegments++;
        authorization.lastObservedDurationTicks = Math.max(authorization.lastObservedDurationTicks,
                Math.max(0, tape.durationTicks()));
        authorization.expiresAt = now + UPLOAD_AUTHORIZATION_TICKS;
    }

    /**
     * Decrements the segment count, clamped at 0 so an extra stop cannot make it negative, and
     * raises the ready duration to the tape's duration capped at maxTicks. With duration 180 and
     * maxTicks 1200 the ready length becomes at least 180. Creates the authorization if it is
     * missing, so a stop can still authorize uploads.
     */
    private static void completeUploadAuthorization(ServerPlayer player, RecordingData tape) {
        if (tape.isEmpty()) return;
        long now = player.server.overworld().getGameTime();
        Map<UUID, UploadAuthorization> playerAuthorizations = UPLOAD_AUTHORIZATIONS
                .computeIfAbsent(player.getUUID(), ignored -> new HashMap<>());
        UploadAuthorization authorization = playerAuthorizations.get(tape.id());
        if (authorization == null || !authorization.matches(tape)) {
            authorization = new UploadAuthorization(tape);
            playerAuthorizations.put(tape.id(), authorization);
        }
        authorization.activeSegments = Math.max(0, authorization.activeSegments - 1);
        authorization.lastObservedDurationTicks = Math.max(authorization.lastObservedDurationTicks,
                Math.max(0, tape.durationTicks()));
        authorization.maxReadyDurationTicks = Math.max(authorization.maxReadyDurationTicks,
                Math.min(tape.maxTicks(), Math.max(0, tape.durationTicks())));
        authorization.expiresAt = now + UPLOAD_AUTHORIZATION_TICKS;
    }

    /**
     * Returns null when the entry is missing, expired, not yet ready, or has used its attempts;
     * only a successful lookup counts an attempt and extends expiry.
     */
    private static UploadAuthorization resolveUploadAuthorization(ServerPlayer player, UUID tapeId) {
        long now = player.server.overworld().getGameTime();
        Map<UUID, UploadAuthorization> playerAuthorizations = UPLOAD_AUTHORIZATIONS.get(player.getUUID());
        if (playerAuthorizations == null) return null;
        UploadAuthorization authorization = playerAuthorizations.get(tapeId);
        if (authorization == null || authorization.expiresAt < now) return null;
        if (authorization.maxReadyDurationTicks < 0) return null;
        // Fixed 20-tick windows: attempts at ticks 100–119 share one window, and tick 120 resets
        // the count.
        if (now - authorization.attemptWindowStart >= 20L) {
            authorization.attemptWindowStart = now;
            authorization.attemptsInWindow = 0;
        }
        if (authorization.attemptsInWindow >= MAX_UPLOAD_ATTEMPTS_PER_SECOND) return null;
        authorization.attemptsInWindow++;
        authorization.expiresAt = now + UPLOAD_AUTHORIZATION_TICKS;
        return authorization;
    }

    /**
     * Same checks as resolveUploadAuthorization except the attempt limit; it still extends expiry,
     * so a long chunked transfer keeps the authorization alive.
     */
    private static boolean hasReadyUploadAuthorization(ServerPlayer player, UUID tapeId) {
        long now = player.server.overworld().getGameTime();
        Map<UUID, UploadAuthorization> playerAuthorizations = UPLOAD_AUTHORIZATIONS.get(player.getUUID());
        if (playerAuthorizations == null) return false;
        UploadAuthorization authorization = playerAuthorizations.get(tapeId);
        if (authorization == null || authorization.expiresAt < now || authorization.maxReadyDurationTicks < 0) return false;
        authorization.expiresAt = now + UPLOAD_AUTHORIZATION_TICKS;
        return true;
    }

    /**
     * Called every recorded tick; tracks the longest duration seen so a recording that ends
     * without stopRecording can still be made ready.
     */
    private static void updateUploadAuthorization(ServerPlayer player, RecordingData tape) {
        Map<UUID, UploadAuthorization> playerAuthorizations = UPLOAD_AUTHORIZATIONS.get(player.getUUID());
        if (playerAuthorizations == null || tape.isEmpty()) return;
        UploadAuthorization authorization = playerAuthorizations.get(tape.id());
        if (authorization != null && authorization.matches(tape)) {
            authorization.lastObservedDurationTicks = Math.max(authorization.lastObservedDurationTicks,
                    Math.max(0, tape.durationTicks()));
        }
    }

    /**
     * An authorization with open segments whose tape is neither recording in the offhand camcorder
     * nor the player's ActiveRecording is settled as ended, with the last observed duration capped
     * at maxTicks as its ready length. During the offhand grace period the ActiveRecording entry
     * keeps it open.
     */
    private static void reconcileUploadAuthorizations(ServerPlayer player) {
        Map<UUID, UploadAuthorization> playerAuthorizations = UPLOAD_AUTHORIZATIONS.get(player.getUUID());
        if (playerAuthorizations == null) return;
        CamcorderData activeData = null;
        ItemStack offhand = player.getOffhandItem();
        if (offhand.getItem() instanceof CamcorderItem) activeData = getData(offhand);
        long now = player.server.overworld().getGameTime();
        for (var entry : playerAuthorizations.entrySet()) {
            UploadAuthorization authorization = entry.getValue();
            // Authorizations with no open segments are left alone here and just wait for expiry.
            if (authorization.activeSegments <= 0) continue;
            boolean stillRecording = activeData != null
                    && activeData.recording()
                    && activeData.hasLoadedTape()
                    && activeData.loadedTape().id().equals(entry.getKey());
            ActiveRecording active = ACTIVE_RECORDINGS.get(player.getUUID());
            stillRecording |= active != null && active.tapeId.equals(entry.getKey());
            if (!stillRecording) {
                authorization.activeSegments = 0;
                authorization.maxReadyDurationTicks = Math.max(authorization.maxReadyDurationTicks,
                        Math.min(authorization.maxTicks, authorization.lastObservedDurationTicks));
                authorization.expiresAt = now + UPLOAD_AUTHORIZATION_TICKS;
            }
        }
    }

    /**
     * Drops expired authorizations, then removes players whose maps became empty, so the maps do
     * not grow with past players.
     */
    private static void cleanupUploadAuthorizations(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        UPLOAD_AUTHORIZATIONS.values().forEach(authorizations ->
                authorizations.entrySet().removeIf(entry -> entry.getValue().expiresAt < now));
        UPLOAD_AUTHORIZATIONS.entrySet().removeIf(entry -> entry.getValue().isEmpty());
    }

    /**
     * Prunes each assembler, then drops assemblers left with nothing in progress.
     */
    private static void cleanupUploadAssemblers() {
        UPLOAD_ASSEMBLERS.values().forEach(MediaTransfer.Assembler::prune);
        UPLOAD_ASSEMBLERS.entrySet().removeIf(entry -> entry.getValue().isEmpty());
    }

    /**
     * Sends at most 4 chunks per player per tick, oldest transfer first, moving to the next queued
     * transfer in the same tick once one finishes. A transfer of 10 chunks takes three ticks: 4,
     * 4, then 2.
     */
    private static void flushTapeSyncs(ServerPlayer player) {
        ArrayDeque<OutgoingTapeSync> queue = OUTGOING_SYNCS.get(player.getUUID());
        if (queue == null) return;
        int remainingBudget = SYNC_CHUNKS_PER_PLAYER_TICK;
        while (remainingBudget-- > 0 && !queue.isEmpty()) {
            OutgoingTapeSync transfer = queue.peekFirst();
            try {
                PacketDistributor.sendToPlayer(player, transfer.nextPayload());
                if (transfer.isComplete()) queue.removeFirst();
            } catch (RuntimeException exception) {
                CysaTia.LOGGER.error("Failed to send cassette media {} to {}",
                        transfer.tapeId, player.getScoreboardName(), exception);
                // A failed send drops the whole transfer, so the player may end up without that
                // tape's media until another sync.
                queue.removeFirst();
            }
        }
        // Removes the empty queue so the map only holds players with pending transfers.
        if (queue.isEmpty()) OUTGOING_SYNCS.remove(player.getUUID());
    }

    /**
     * One chunked send of a tape's media to one player; nextChunkIndex advances by one per payload
     * until it reaches chunkCount.
     */
    private static final class OutgoingTapeSync {
        /**
         * A new random id for each transfer, sent with every chunk, so two queued transfers of the
         * same tape carry different ids.
         */
        private final UUID transferId = UUID.randomUUID();
        private final UUID tapeId;
        private final byte[] videoData;
        private final byte[] soundData;
        private final int chunkCount;
        private int nextChunkIndex;

        private OutgoingTapeSync(UUID tapeId, byte[] videoData, byte[] soundData, int chunkCount) {
            this.tapeId = tapeId;
            this.videoData = videoData;
            this.soundData = soundData;
            this.chunkCount = chunkCount;
        }

        /**
         * Post-increments, so the first payload carries index 0 and the last carries chunkCount -
         * 1.
         */
        private CassetteMediaChunkPayload nextPayload() {
            int chunkIndex = nextChunkIndex++;
            return new CassetteMediaChunkPayload(transferId, tapeId, chunkIndex, chunkCount,
                    videoData.length, soundData.length,
                    MediaTransfer.createChunk(videoData, soundData, chunkIndex));
        }

        private boolean isComplete() {
            return nextChunkIndex >= chunkCount;
        }
    }

    /**
     * Server-side permission to accept uploads for one tape, fixed to the mode, frame rate and max
     * length the tape had when granted.
     */
    private static final class UploadAuthorization {
        private final RecordingMode mode;
        private final int frameRate;
        private final int maxTicks;
        /**
         * -1 means no segment has finished, and both lookup methods reject the tape until this
         * turns non-negative.
         */
        private int maxReadyDurationTicks = -1;
        private int lastObservedDurationTicks;
        private int activeSegments;
        private long expiresAt;
        private long attemptWindowStart;
        private int attemptsInWindow;

        private UploadAuthorization(RecordingData tape) {
            mode = tape.mode();
            frameRate = tape.frameRate();
            maxTicks = tape.maxTicks();
        }

        /**
         * Mode is compared by identity, frame rate and max length by value; any difference makes
         * callers replace the authorization.
         */
        private boolean matches(RecordingData tape) {
            return mode == tape.mode()
                    && frameRate == tape.frameRate()
                    && maxTicks == tape.maxTicks();
        }
    }

    /**
     * The player's current recording; tapeId is fixed while lastTape and lastSeenTick are
     * refreshed by tickHand.
     */
    private static final class ActiveRecording {
        private final UUID tapeId;
        private RecordingData lastTape;
        private long lastSeenTick;

        private ActiveRecording(RecordingData tape, long lastSeenTick) {
            tapeId = tape.id();
            lastTape = tape;
            this.lastSeenTick = lastSeenTick;
        }

        private void observe(RecordingData tape, long tick) {
            lastTape = tape;
            lastSeenTick = tick;
        }
    }

    @Override
    public boolean overrideOtherStackedOnMe(ItemStack stack, ItemStack carriedItem, Slot slot, ClickAction clickAction, Player player, SlotAccess access) {
        if (clickAction != ClickAction.SECONDARY) return false;
        CamcorderData data = getData(stack);
        if (data.recording()) return false;

        if (carriedItem.isEmpty()) {
            if (!data.hasLoadedTape()) return false;
            ItemStack cassette = toCassetteStack(data.loadedTape());
            // The component is changed only after the cursor accepts the cassette, so a refused
            // set leaves the tape loaded.
            if (!access.set(cassette)) return false;
            stack.set(CysaTia.CAMCORDER_DATA.get(), data.ejectTape());
            return true;
        }

        // A blank cassette becomes a new tape here, so the check below must succeed before the
        // cursor stack is shrunk.
        RecordingData tape = tapeFromCassetteStack(carriedItem, data);
        if (tape == null || !canLoadTape(data)) return false;
        loadTape(stack, tape);
        carriedItem.shrink(1);
        return true;
    }

    @Override
    public boolean overrideStackedOnOther(ItemStack stack, Slot slot, ClickAction clickAction, Player player) {
        if (clickAction != ClickAction.SECONDARY) return false;
        CamcorderData data = getData(stack);
        if (data.recording()) return false;

        ItemStack slotStack = slot.getItem();
        if (slotStack.isEmpty()) {
            if (!data.hasLoadedTape()) return false;
            ItemStack cassette = toCassetteStack(data.loadedTape());
            if (!slot.mayPlace(cassette)) return false;
            slot.set(cassette);
            stack.set(CysaTia.CAMCORDER_DATA.get(), data.ejectTape());
            return true;
        }

        RecordingData tape = tapeFromCassetteStack(slotStack, data);
        if (tape == null || !canLoadTape(data)) return false;
        loadTape(stack, tape);
        slotStack.shrink(1);
        // Explicitly empties the slot once the stack count hits 0, then marks it changed.
        if (slotStack.isEmpty()) slot.set(ItemStack.EMPTY);
        slot.setChanged();
        return true;
    }

    /**
     * Loading needs a camcorder that is not recording and holds no tape; a loaded tape must be
     * ejected first.
     */
    private static boolean canLoadTape(CamcorderData data) {
        return !data.recording() && !data.hasLoadedTape();
    }

    /**
     * Replaces the whole component, taking the mode from the tape so the camcorder follows the
     * cassette's mode.
     */
    private static void loadTape(ItemStack camcorder, RecordingData tape) {
        camcorder.set(CysaTia.CAMCORDER_DATA.get(), new CamcorderData(tape.mode(), true, false, false, tape));
    }

    /**
     * A blank cassette yields a fresh tape with a random id in the camcorder's current mode; a
     * recorded cassette yields its stored tape. Anything else, or a recorded cassette without
     * data, yields null.
     */
    private static RecordingData tapeFromCassetteStack(ItemStack cassetteStack, CamcorderData data) {
        if (cassetteStack.is(CysaTia.BLANK_CASSETTE.get())) {
            return RecordingData.newCassette(UUID.randomUUID(), data.mode());
        }
        if (cassetteStack.getItem() instanceof RecordedCassetteItem) {
            RecordingData tape = cassetteStack.getOrDefault(CysaTia.RECORDING_DATA.get(), RecordingData.EMPTY);
            return tape.isEmpty() ? null : tape;
        }
        return null;
    }

    private static ItemStack toCassetteStack(RecordingData tape) {
        // A tape with no recorded ticks is returned as a plain blank cassette, so its random id is
        // dropped on eject.
        if (tape.isEmpty() || tape.durationTicks() <= 0) return new ItemStack(CysaTia.BLANK_CASSETTE.get());
        ItemStack cassette = new ItemStack(CysaTia.RECORDED_CASSETTE.get());
        cassette.set(CysaTia.RECORDING_DATA.get(), tape);
        CassetteAppearance.applyRecordedStyle(cassette, tape);
        return cassette;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        // Shows the spyglass use pose.
        return UseAnim.SPYGLASS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        CamcorderData data = getData(stack);
        RecordingMode mode = data.hasLoadedTape() ? data.loadedTape().mode() : data.mode();
        int frameRate = data.hasLoadedTape() ? data.loadedTape().frameRate() : CysaTiaConfig.frameRate(mode);
        int maxSeconds = data.hasLoadedTape() ? data.loadedTape().maxTicks() / 20 : CysaTiaConfig.maxSeconds(mode);
        tooltip.add(Component.translatable(
                "tooltip.vista_camcorders.camcorder_mode",
                mode.id().toUpperCase(Locale.ROOT),
                mode.width(),
                mode.height(),
                frameRate,
                maxSeconds
        ).withStyle(ChatFormatting.GRAY));

        if (data.hasLoadedTape()) {
            tooltip.add(Component.translatable(
                    "tooltip.vista_camcorders.loaded_tape",
                    formatSeconds(data.usedTicks() / 20.0),
                    formatSeconds(data.remainingTicks() / 20.0)
            ).withStyle(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.translatable("tooltip.vista_camcorders.no_tape").withStyle(ChatFormatting.GRAY));
        }
    }

    @Override
    public Optional<TooltipComponent> getTooltipImage(ItemStack stack) {
        CamcorderData data = getData(stack);
        if (!data.hasLoadedTape()) {
            return Optional.empty();
        }
        return Optional.of(new BundleTooltip(new BundleContents(List.of(toCassetteStack(data.loadedTape())))));
    }
}

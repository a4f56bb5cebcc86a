/*
 * Records what the player's active camcorder sees and hears onto its loaded tape, then sends the
 * result to the server. The render, sound and voice hooks feed one `RecordingSession` per tape,
 * created or resumed by `ensureSession`. When recording stops, the tape is ejected or another tape
 * is loaded, `flushIfComplete` snapshots the session and encodes it on a background chain. It then
 * stores the bytes in the client library back on the main thread and either sends them at once or
 * queues them as chunks that `tick` drains. `reset` bumps `connectionGeneration` so results still
 * in flight from an earlier connection are dropped.
 */
package com.cysatia.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.cysatia.CamcorderData;
import com.cysatia.CamcorderRecordingPayload;
import com.cysatia.CassetteMediaChunkPayload;
import com.cysatia.MediaTransfer;
import com.cysatia.RecordingData;
import com.cysatia.RecordingMode;
import com.cysatia.TapeCodec;
import com.cysatia.CysaTia;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public final class FrameRecorderManager {
    /**
     * 50,000 microseconds per tick at 20 ticks per second; used to place sounds on the tape
     * timeline.
     */
    private static final long MICROS_PER_TICK = 1_000_000L / 20L;
    /**
     * Caps how many chunk payloads one `tick` call sends, so a large upload is spread over several
     * ticks.
     */
    private static final int UPLOAD_CHUNKS_PER_TICK = 4;

    /**
     * Keyed by tape id, this holds the state of a flushed session until its bytes have been sent.
     * A session restarted on the same tape resumes from it rather than from the library copy.
     * Entries are removed with `remove(key, value)`, so a newer snapshot for the same tape is not
     * dropped by an older upload finishing.
     */
    private static final Map<UUID, RecordingSnapshot> PENDING_SNAPSHOTS = new HashMap<>();
    /**
     * Chunked uploads in FIFO order; only the head is sent from, so uploads go out one after
     * another.
     */
    private static final ArrayDeque<OutgoingUpload> OUTGOING_UPLOADS = new ArrayDeque<>();

    private static RecordingSession session;
    /**
     * Each flush appends its encode step here, so recordings are encoded one at a time in flush
     * order.
     */
    private static CompletableFuture<Void> uploadChain = CompletableFuture.completedFuture(null);
    /**
     * Captured by each async flush and compared on completion; `reset` increments it to invalidate
     * work started on an earlier connection.
     */
    private static long connectionGeneration;

    private FrameRecorderManager() {
    }

    /**
     * Called per client tick with the player's active camcorder data. With no player or connection
     * the session is discarded without flushing. Otherwise queued chunks are sent first, and the
     * session is flushed once recording has stopped, the tape was ejected or a different tape id
     * is loaded.
     */
    public static void tick(@Nullable CamcorderData active) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.getConnection() == null) {
            session = null;
            return;
        }

        flushOutgoingUploads(minecraft);

        if (session != null && (active == null || active.loadedTape().isEmpty() || !active.recording()
                || !session.tapeId.equals(active.loadedTape().id()))) {
            flushIfComplete();
        }
    }

    /**
     * Drops all recorder state. Encode jobs already running on the old chain still finish, but the
     * incremented generation makes their completion handlers return without storing or sending
     * anything.
     */
    public static void reset() {
        session = null;
        GameSoundDecoder.clear();
        PENDING_SNAPSHOTS.clear();
        OUTGOING_UPLOADS.clear();
        connectionGeneration++;
        uploadChain = CompletableFuture.completedFuture(null);
    }

    /**
     * Render hook. A non-recording state flushes any open session, so stopping the camcorder
     * finalizes the tape even between ticks.
     */
    public static void captureFrame(NativeImage buffer, @Nullable CamcorderData active) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.getConnection() == null) {
            session = null;
            return;
        }
        if (active == null || active.loadedTape().isEmpty() || !active.recording()) {
            flushIfComplete();
            return;
        }

        ensureSession(active.loadedTape());
        session.capture(buffer, active.usedTicks());
    }

    /**
     * Unlike `captureFrame`, a non-recording state only returns here; finishing the session is
     * left to the frame and tick paths.
     */
    public static void captureSound(@Nullable CamcorderData active, ResourceLocation soundPath, float volume, float pitch) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.getConnection() == null) {
            session = null;
            return;
        }
        if (active == null || active.loadedTape().isEmpty() || !active.recording()) {
            return;
        }
        ensureSession(active.loadedTape());
        session.captureSound(active.usedTicks(), soundPath, volume, pitch);
    }

    /**
     * Reads the active camcorder itself, since the voice source passes only samples and a gain.
     */
    public static void captureVoice(short[] samples, float gain) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.getConnection() == null) {
            return;
        }
        CamcorderData active = CamcorderClientHelper.getActiveData(minecraft.player);
        if (active == null || active.loadedTape().isEmpty() || !active.recording()) {
            return;
        }
        ensureSession(active.loadedTape());
        session.captureVoice(active.usedTicks(), samples, gain);
    }

    /**
     * A session for another tape is flushed before a new one is made, so two tapes never share one
     * session's media.
     */
    private static void ensureSession(RecordingData tape) {
        if (session != null && !session.tapeId.equals(tape.id())) {
            flushIfComplete();
        }

        if (session == null) {
            session = RecordingSession.resumeFrom(tape);
        }
    }

    /**
     * The session is cleared before any check, so a session with no new media, or one flushed
     * while disconnected, is simply discarded. The snapshot is stored before encoding starts, so
     * recording that resumes on this tape during the encode continues from it.
     */
    private static void flushIfComplete() {
        if (session == null) {
            return;
        }

        RecordingSession completed = session;
        session = null;
        if (!completed.hasNewMedia()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        ClientPacketListener connection = minecraft.getConnection();
        if (connection == null) {
            return;
        }

        RecordingSnapshot snapshot = completed.snapshot();
        PENDING_SNAPSHOTS.put(completed.tapeId, snapshot);
        long generation = connectionGeneration;

        // Encoding runs off-thread, one recording after another; results are applied only on the same connection
        uploadChain = uploadChain.handle((ignored, previousFailure) -> null)
                .thenApplyAsync(ignored -> {
                    try {
                        byte[] videoBytes = completed.buildEncodedTape();
                        byte[] soundBytes = completed.buildEncodedSoundTrack();
                        int chunkCount = MediaTransfer.chunkCount(videoBytes.length, soundBytes.length);
                        return new UploadResult(completed.tapeId, videoBytes, soundBytes, chunkCount);
                    } catch (IOException | RuntimeException e) {
                        throw new CompletionException(e);
                    }
                })
                .thenAccept(result -> minecraft.execute(() -> {
                    if (generation != connectionGeneration || minecraft.getConnection() != connection) {
                        return;
                    }
                    ClientTapeLibrary.put(result.tapeId(), result.videoBytes());
                    ClientTapeLibrary.mergeSound(result.tapeId(), result.soundBytes());
                    TapeSoundPlaybackClient.invalidate(result.tapeId());
                    queueRecording(result, snapshot);
                }))
                .exceptionally(error -> {
                    CysaTia.LOGGER.error("Failed to finalize cassette recording", error);
                    minecraft.execute(() -> {
                        if (generation == connectionGeneration && minecraft.player != null) {
                            minecraft.player.displayClientMessage(
                                    Component.translatable("message.vista_camcorders.recording_save_failed"),
                                    false
                            );
                        }
                    });
                    return null;
                });
    }

    private static void queueRecording(UploadResult result, RecordingSnapshot snapshot) {
        // Small recordings go out as one payload and their snapshot is released at once; larger
        // ones are queued for chunked sending in `flushOutgoingUploads`.
        if (MediaTransfer.fitsSinglePacket(result.videoBytes().length, result.soundBytes().length)) {
            PacketDistributor.sendToServer(new CamcorderRecordingPayload(result.tapeId(), result.videoBytes(), result.soundBytes()));
            PENDING_SNAPSHOTS.remove(result.tapeId(), snapshot);
            return;
        }

        OUTGOING_UPLOADS.addLast(new OutgoingUpload(result, snapshot));
    }

    private static void flushOutgoingUploads(Minecraft minecraft) {
        int remainingBudget = UPLOAD_CHUNKS_PER_TICK;
        // The post-decrement runs the body at most `UPLOAD_CHUNKS_PER_TICK` times. Each pass sends
        // one chunk of the head upload; once it is complete the next pass moves on to the
        // following upload.
        while (remainingBudget-- > 0 && !OUTGOING_UPLOADS.isEmpty()) {
            OutgoingUpload upload = OUTGOING_UPLOADS.peekFirst();
            try {
                PacketDistributor.sendToServer(upload.nextPayload());
                if (upload.isComplete()) {
                    OUTGOING_UPLOADS.removeFirst();
                    PENDING_SNAPSHOTS.remove(upload.result.tapeId(), upload.snapshot);
                }
            } catch (RuntimeException e) {
                OUTGOING_UPLOADS.removeFirst();
                PENDING_SNAPSHOTS.remove(upload.result.tapeId(), upload.snapshot);
                CysaTia.LOGGER.error("Failed to upload cassette recording", e);
                if (minecraft.player != null) {
                    minecraft.player.displayClientMessage(
                            Component.translatable("message.vista_camcorders.recording_save_failed"),
                            false
                    );
                }
            }
        }
    }

    /**
     * Holds the media recorded since resuming one tape: packets already on the tape, new video
     * packets, and new game sounds and voice frames. It also keeps the frame-rate state needed to
     * continue encoding.
     */
    private static final class RecordingSession {
        private final UUID tapeId;
        private final RecordingMode mode;
        private final int frameRate;
        private final List<TapeCodec.FramePacket> basePackets;
        private final List<TapeCodec.FramePacket> newPackets = new ArrayList<>();
        /**
         * First tick of this session's sound track; sounds recorded before the resume are not part
         * of the track built here.
         */
        private final int audioStartTick;
        private final List<PcmTrackMixer.GameSound> newGameSounds = new ArrayList<>();
        private final List<PcmTrackMixer.VoiceFrame> newVoiceFrames = new ArrayList<>();

        /**
         * Last encoded frame, used as the reference for the next packet; null means no frame yet,
         * which forces a capture on the next tick.
         */
        private int[] previousPixels;
        private int lastUsedTick;
        /**
         * Frame-rate accumulator in frames-times-ticks; each tick adds `frameRate` and each
         * emitted frame subtracts 20.
         */
        private int accumulator;
        private int nextFrameIndex;
        /**
         * Sentinel that differs from any real tick count, so the first observation always records
         * a start time.
         */
        private int observedTimelineTick = Integer.MIN_VALUE;
        private long observedTickStartNanos;

        private RecordingSession(UUID tapeId, RecordingMode mode, int frameRate, List<TapeCodec.FramePacket> basePackets,
                                 @Nullable int[] previousPixels, int lastUsedTick, int accumulator, int nextFrameIndex) {
            this.tapeId = tapeId;
            this.mode = mode;
            this.frameRate = frameRate;
            this.basePackets = basePackets;
            // One past the last recorded tick, clamped to 0 for a blank tape (lastUsedTick -1).
            this.audioStartTick = Math.max(0, lastUsedTick + 1);
            this.previousPixels = previousPixels;
            this.lastUsedTick = lastUsedTick;
            this.accumulator = accumulator;
            this.nextFrameIndex = nextFrameIndex;
        }

        /**
         * Prefers a pending snapshot when mode and frame rate still match, copying its packet list
         * and pixels. Otherwise it decodes the tape bytes from `ClientTapeLibrary`, and for a
         * non-empty tape seeds `previousPixels` with the image at the last packet's tick. That way
         * the first new frame is encoded against what the tape last showed.
         */
        private static RecordingSession resumeFrom(RecordingData tape) {
            RecordingSnapshot pending = PENDING_SNAPSHOTS.get(tape.id());
            if (pending != null && pending.mode == tape.mode() && pending.frameRate == tape.frameRate()) {
                return new RecordingSession(
                        tape.id(),
                        tape.mode(),
                        tape.frameRate(),
                        new ArrayList<>(pending.packets),
                        pending.previousPixels == null ? null : pending.previousPixels.clone(),
                        pending.lastUsedTick,
                        pending.accumulator,
                        pending.nextFrameIndex
                );
            }

            byte[] existing = ClientTapeLibrary.get(tape.id());
            TapeCodec.DecodedTape decoded = existing == null || existing.length == 0
                    ? TapeCodec.DecodedTape.EMPTY
                    : TapeCodec.decode(existing);
            List<TapeCodec.FramePacket> basePackets = new ArrayList<>(decoded.packets());
            int[] previousPixels = null;
            if (!decoded.isEmpty()) {
                TapeCodec.Playback playback = decoded.newPlayback();
                int lastTick = decoded.packets().get(decoded.packets().size() - 1).tick();
                previousPixels = playback.frameForTick(lastTick).clone();
            }
            // A tape with 0 ticks gives -1, so capture starts at tick 0.
            int lastUsedTick = Math.max(-1, tape.durationTicks() - 1);
            // Restore the frame-rate accumulator as it stood after the tape's recorded ticks
            int initialFrameOffset = tape.frameRate() >= 20 ? 1 : 0;
            // For example, at frame rate 20 the offset is 1 and the result is always 0; at frame
            // rate 10 with 5 recorded ticks it is (5 × 10) % 20 = 10.
            int accumulator = tape.durationTicks() <= 0 ? 0 : ((tape.durationTicks() + initialFrameOffset) * tape.frameRate()) % 20;
            return new RecordingSession(tape.id(), tape.mode(), tape.frameRate(), basePackets, previousPixels, lastUsedTick, accumulator, basePackets.size());
        }

        /**
         * Render frames within a tick already processed are ignored. A call that jumps several
         * ticks walks every missed tick, and all frames produced in one call reuse a single pixel
         * capture taken lazily on first need.
         */
        private void capture(NativeImage buffer, int usedTicks) {
            if (usedTicks <= lastUsedTick) {
                return;
            }

            observeTimelineTick(usedTicks, System.nanoTime());
            int startTick = Math.max(0, lastUsedTick + 1);
            for (int tick = startTick; tick <= usedTicks; tick++) {
                accumulator += frameRate;
                @Nullable int[] pixels = null;
                // The loop can emit several frames in one tick when `frameRate` exceeds 20. At 30
                // fps, tick 0 reaches 30 and emits one frame (leaving 10), and tick 1 reaches 40
                // and emits two.
                while (previousPixels == null || accumulator >= 20) {
                    if (pixels == null) {
                        pixels = CapturePreviewManager.capturePixels(
                                buffer,
                                mode.width(),
                                mode.height(),
                                new CamcorderData(
                                        mode,
                                        true,
                                        true,
                                        false,
                                        new RecordingData(tapeId, mode, tick, 0, List.of(), frameRate, Integer.MAX_VALUE)
                                )
                        );
                    }
                    try {
                        newPackets.add(TapeCodec.encodePacket(nextFrameIndex, nextFrameIndex, mode, previousPixels, pixels));
                    } catch (IOException e) {
                        throw new RuntimeException("Failed to encode camcorder frame", e);
                    }
                    previousPixels = pixels;
                    nextFrameIndex++;
                    // Clamped at zero, so a first forced frame with the accumulator below 20 does
                    // not leave a negative balance.
                    accumulator = Math.max(0, accumulator - 20);
                }
            }

            lastUsedTick = usedTicks;
        }

        private void captureSound(int usedTicks, ResourceLocation soundPath, float volume, float pitch) {
            long timelineMicros = timelineMicros(usedTicks);
            newGameSounds.add(new PcmTrackMixer.GameSound(timelineMicros, GameSoundDecoder.decode(soundPath), volume, pitch));
        }

        private void captureVoice(int usedTicks, short[] samples, float gain) {
            if (samples == null || samples.length == 0 || gain <= 0.0F) {
                return;
            }
            newVoiceFrames.add(new PcmTrackMixer.VoiceFrame(timelineMicros(usedTicks), samples.clone(), gain));
        }

        /**
         * Places an event at its tick plus the real time elapsed since that tick was first seen.
         * The sub-tick part is capped at 49,999 µs so it never spills into the next tick. For
         * example, tick 3 observed 20 ms ago gives 3 × 50,000 + 20,000 = 170,000 µs.
         */
        private long timelineMicros(int usedTicks) {
            long now = System.nanoTime();
            observeTimelineTick(usedTicks, now);
            long elapsedMicros = Math.max(0L, (now - observedTickStartNanos) / 1_000L);
            long subTickMicros = Math.min(MICROS_PER_TICK - 1L, elapsedMicros);
            return Math.max(0, usedTicks) * MICROS_PER_TICK + subTickMicros;
        }

        private void observeTimelineTick(int usedTicks, long now) {
            if (usedTicks != observedTimelineTick) {
                observedTimelineTick = usedTicks;
                observedTickStartNanos = now;
            }
        }

        private boolean hasNewMedia() {
            return !newPackets.isEmpty() || !newGameSounds.isEmpty() || !newVoiceFrames.isEmpty();
        }

        private List<TapeCodec.FramePacket> allPackets() {
            List<TapeCodec.FramePacket> allPackets = new ArrayList<>(basePackets.size() + newPackets.size());
            allPackets.addAll(basePackets);
            allPackets.addAll(newPackets);
            return allPackets;
        }

        /**
         * Freezes the session state so a later session on this tape can resume exactly where this
         * one stopped.
         */
        private RecordingSnapshot snapshot() {
            return new RecordingSnapshot(
                    mode,
                    frameRate,
                    List.copyOf(allPackets()),
                    previousPixels == null ? null : previousPixels.clone(),
                    lastUsedTick,
                    accumulator,
                    nextFrameIndex
            );
        }

        /**
         * The encoded tape holds both the earlier packets and the new ones, so it replaces the
         * whole stored video.
         */
        private byte[] buildEncodedTape() throws IOException {
            return TapeCodec.writeEncodedTape(mode, allPackets());
        }

        /**
         * Only this session's sounds are mixed, over ticks `audioStartTick` to `lastUsedTick + 1`.
         * The main thread merges the result into the existing track with
         * `ClientTapeLibrary.mergeSound`.
         */
        private byte[] buildEncodedSoundTrack() throws IOException {
            return PcmTrackMixer.mix(audioStartTick, Math.max(audioStartTick, lastUsedTick + 1), newGameSounds, newVoiceFrames);
        }
    }

    private record UploadResult(UUID tapeId, byte[] videoBytes, byte[] soundBytes, int chunkCount) {
    }

    private record RecordingSnapshot(RecordingMode mode,
                                     int frameRate,
                                     List<TapeCodec.FramePacket> packets,
                                     @Nullable int[] previousPixels,
                                     int lastUsedTick,
                                     int accumulator,
                                     int nextFrameIndex) {
    }

    /**
     * Tracks sending progress for one chunked recording. The random `transferId` sets apart each
     * upload of the same tape.
     */
    private static final class OutgoingUpload {
        private final UUID transferId = UUID.randomUUID();
        private final UploadResult result;
        private final RecordingSnapshot snapshot;
        private int nextChunkIndex;

        private OutgoingUpload(UploadResult result, RecordingSnapshot snapshot) {
            this.result = result;
            this.snapshot = snapshot;
        }

        /**
         * Each call advances to the next chunk index; `isComplete` turns true after `chunkCount`
         * calls.
         */
        private CassetteMediaChunkPayload nextPayload() {
            int chunkIndex = nextChunkIndex++;
            return new CassetteMediaChunkPayload(
                    transferId,
                    result.tapeId(),
                    chunkIndex,
                    result.chunkCount(),
                    result.videoBytes().length,
                    result.soundBytes().length,
                    MediaTransfer.createChunk(result.videoBytes(), result.soundBytes(), chunkIndex)
            );
        }

        private boolean isComplete() {
            return nextChunkIndex >= result.chunkCount();
        }
    }
}

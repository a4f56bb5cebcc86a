/*
 * Keeps each server's cassette media as files under the world's data/vista_camcorders folder.
 * There are three kinds: video in tapes, voice in voice and sound in sounds, each stored as
 * <uuid><suffix> and mirrored in its own in-memory map. One instance per MinecraftServer is made
 * on demand. Making it creates the directories and imports an older single NBT file once, which a
 * marker file records. Public methods are synchronized on the instance. Reads of a non-null id
 * return an empty array rather than null when nothing is stored.
 */
package com.cysatia;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class TapeStorage {
    private static final String LEGACY_DATA_NAME = CysaTia.MOD_ID + "_tapes.dat";
    private static final String STORAGE_DIR_NAME = CysaTia.MOD_ID;
    /**
     * If this file exists in rootDir, migration is skipped on later startups.
     */
    private static final String LEGACY_MIGRATION_MARKER = ".legacy_import_complete";
    private static final String VIDEO_SUFFIX = ".vtc";
    private static final String VOICE_SUFFIX = ".vca";
    private static final String SOUND_SUFFIX = ".vcs";
    /**
     * Keys are held weakly, so a server's instance can be collected once nothing else refers to
     * that server. Access is guarded by locking the map.
     */
    private static final Map<MinecraftServer, TapeStorage> INSTANCES = new WeakHashMap<>();

    private final Path rootDir;
    private final Path tapeDir;
    private final Path voiceDir;
    private final Path soundDir;
    /**
     * These maps hold copies made by normalize. Nothing in this class removes entries, so each id
     * read or written stays cached.
     */
    private final Map<UUID, byte[]> tapeCache = new HashMap<>();
    private final Map<UUID, byte[]> voiceCache = new HashMap<>();
    private final Map<UUID, byte[]> soundCache = new HashMap<>();

    public static TapeStorage get(MinecraftServer server) {
        synchronized (INSTANCES) {
            // If the constructor throws, for example because directories can't be created, the
            // exception passes through and no instance is stored.
            return INSTANCES.computeIfAbsent(server, TapeStorage::new);
        }
    }

    private TapeStorage(MinecraftServer server) {
        Path worldDataDir = server.getWorldPath(LevelResource.ROOT).resolve("data");
        this.rootDir = worldDataDir.resolve(STORAGE_DIR_NAME);
        this.tapeDir = rootDir.resolve("tapes");
        this.voiceDir = rootDir.resolve("voice");
        this.soundDir = rootDir.resolve("sounds");
        ensureDirectories();
        // Migration runs after ensureDirectories, because importEntries writes into those folders.
        migrateLegacyData(worldDataDir.resolve(LEGACY_DATA_NAME));
    }

    /**
     * normalize copies the caller's array, or turns null into an empty array. The cache is updated
     * before the file is written, so if writeBytes throws, the cache keeps the new bytes.
     */
    public synchronized void put(UUID id, byte[] tapeData) {
        byte[] normalized = normalize(tapeData);
        tapeCache.put(id, normalized);
        writeBytes(tapePath(id), normalized);
    }

    public synchronized byte[] get(UUID id) {
        if (id == null) {
            return null;
        }
        // A missing or unreadable file gives an empty array, which is cached. Later reads won't
        // see a file created by other means. The cached array itself is returned, not a copy.
        return tapeCache.computeIfAbsent(id, ignored -> readBytes(tapePath(id)));
    }

    /**
     * Same scheme as put, for voice data under voice/<uuid>.vca.
     */
    public synchronized void putAudio(UUID id, byte[] audioData) {
        byte[] normalized = normalize(audioData);
        voiceCache.put(id, normalized);
        writeBytes(voicePath(id), normalized);
    }

    public synchronized byte[] getAudio(UUID id) {
        if (id == null) {
            return null;
        }
        return voiceCache.computeIfAbsent(id, ignored -> readBytes(voicePath(id)));
    }

    /**
     * Same scheme as put, for sound data under sounds/<uuid>.vcs.
     */
    public synchronized void putSound(UUID id, byte[] soundData) {
        byte[] normalized = normalize(soundData);
        soundCache.put(id, normalized);
        writeBytes(soundPath(id), normalized);
    }

    public synchronized byte[] getSound(UUID id) {
        if (id == null) {
            return null;
        }
        return soundCache.computeIfAbsent(id, ignored -> readBytes(soundPath(id)));
    }

    /**
     * Builds its id set from the tapes and sounds folders only. The voice folder is not listed. An
     * id with only a .vcs file is still returned, with an empty video array as its value.
     */
    public synchronized Map<UUID, byte[]> all() {
        Set<UUID> mediaIds = new HashSet<>();
        listIds(tapeDir, VIDEO_SUFFIX).forEach(mediaIds::add);
        listIds(soundDir, SOUND_SUFFIX).forEach(mediaIds::add);

        Map<UUID, byte[]> tapes = new HashMap<>();
        for (UUID id : mediaIds) {
            byte[] videoData = get(id);
            byte[] soundData = getSound(id);
            // Neither array is null here, because ids from listIds are non-null and the getters
            // then return empty arrays rather than null.
            if (videoData.length <= 0 && soundData.length <= 0) {
                continue;
            }
            tapes.put(id, videoData);
        }
        // The returned map cannot be changed, but its arrays are the same ones held in tapeCache.
        return Map.copyOf(tapes);
    }

    private void ensureDirectories() {
        try {
            Files.createDirectories(tapeDir);
            Files.createDirectories(voiceDir);
            Files.createDirectories(soundDir);
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to prepare cassette storage directories", exception);
        }
    }

    /**
     * Returns early if the marker exists or there is no legacy file. The marker is written only
     * after all three lists import, so a failure is logged and migration is tried again on the
     * next start.
     */
    private void migrateLegacyData(Path legacyFile) {
        Path marker = rootDir.resolve(LEGACY_MIGRATION_MARKER);
        if (Files.exists(marker) || !Files.exists(legacyFile)) {
            return;
        }

        try {
            CompoundTag root = NbtIo.readCompressed(legacyFile, NbtAccounter.unlimitedHeap());
            // Uses the nested "data" compound if there is one. Otherwise the root compound itself
            // is taken as the data.
            CompoundTag data = root.contains("data", Tag.TAG_COMPOUND) ? root.getCompound("data") : root;
            importEntries(data.getList("tapes", Tag.TAG_COMPOUND), tapeDir, VIDEO_SUFFIX, tapeCache);
            importEntries(data.getList("audio", Tag.TAG_COMPOUND), voiceDir, VOICE_SUFFIX, voiceCache);
            importEntries(data.getList("sound_events", Tag.TAG_COMPOUND), soundDir, SOUND_SUFFIX, soundCache);
            Files.writeString(marker, "ok");
            CysaTia.LOGGER.info("Migrated legacy cassette storage from {}", legacyFile);
        } catch (IOException | RuntimeException exception) {
            CysaTia.LOGGER.error("Failed to migrate legacy cassette storage from {}", legacyFile, exception);
        }
    }

    /**
     * Entries without a UUID "id" are skipped. Existing files are never overwritten, so a repeat
     * migration leaves newer data alone.
     */
    private void importEntries(ListTag list, Path directory, String suffix, Map<UUID, byte[]> cache) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (!entry.hasUUID("id")) {
                continue;
            }
            UUID id = entry.getUUID("id");
            byte[] data = normalize(entry.getByteArray("data"));
            Path target = directory.resolve(id + suffix);
            if (!Files.exists(target)) {
                writeBytes(target, data);
                cache.put(id, data);
            }
        }
    }

    private static byte[] normalize(byte[] data) {
        // Copying keeps later changes by the caller out of the cache and the files.
        return data == null ? new byte[0] : data.clone();
    }

    private byte[] readBytes(Path path) {
        try {
            if (!Files.exists(path)) {
                // A missing file counts as empty media, not as an error.
                return new byte[0];
            }
            return Files.readAllBytes(path);
        } catch (IOException exception) {
            CysaTia.LOGGER.error("Failed to read cassette data from {}", path, exception);
            return new byte[0];
        }
    }

    private void writeBytes(Path path, byte[] data) {
        try {
            Files.createDirectories(path.getParent());
            // The data goes to a sibling temp file such as <uuid>.vtc.tmp first. Its name doesn't
            // end in the media suffix, so parseId ignores it.
            Path temp = path.resolveSibling(path.getFileName() + ".tmp");
            Files.write(temp, data);
            try {
                // Tries an atomic replace first. If the file system refuses, it falls back to a
                // plain replace.
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException moveError) {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to write cassette data to " + path, exception);
        }
    }

    private static Iterable<UUID> listIds(Path dir, String suffix) {
        // Collecting inside try-with-resources closes the directory stream opened by Files.list.
        try (Stream<UUID> stream = safeFileStream(dir, suffix)) {
            return stream.toList();
        }
    }

    private static Stream<UUID> safeFileStream(Path dir, String suffix) {
        try {
            if (!Files.exists(dir)) {
                return Stream.empty();
            }
            // Non-files are filtered out, and names that don't parse become null and are dropped.
            return Files.list(dir)
                .filter(Files::isRegularFile)
                .map(path -> parseId(path, suffix))
                .filter(id -> id != null);
        } catch (IOException exception) {
            CysaTia.LOGGER.error("Failed to enumerate cassette data in {}", dir, exception);
            return Stream.empty();
        }
    }

    /**
     * For example, "<uuid>.vtc" with suffix ".vtc" strips to "<uuid>" and parses. A wrong suffix
     * or a malformed UUID gives null.
     */
    private static UUID parseId(Path path, String suffix) {
        String name = path.getFileName().toString();
        if (!name.endsWith(suffix)) {
            return null;
        }
        String raw = name.substring(0, name.length() - suffix.length());
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private Path tapePath(UUID id) {
        return tapeDir.resolve(id + VIDEO_SUFFIX);
    }

    private Path voicePath(UUID id) {
        return voiceDir.resolve(id + VOICE_SUFFIX);
    }

    private Path soundPath(UUID id) {
        return soundDir.resolve(id + SOUND_SUFFIX);
    }
}

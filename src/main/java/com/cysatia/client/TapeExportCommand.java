/*
 * Adds the client command camcorder_export, which dumps the current cassette into the game
 * directory. The tape comes from resolveTape, and its bytes come from ClientTapeLibrary by
 * recording id. TapeCodec decodes those bytes into dimensions and frame packets. The output is a
 * metadata.txt file plus one PNG per packet, rendered by stepping a single Playback through each
 * packet's tick.
 */
package com.cysatia.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.cysatia.CamcorderData;
import com.cysatia.RecordedCassetteItem;
import com.cysatia.RecordingData;
import com.cysatia.TapeCodec;
import com.cysatia.CysaTia;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

public final class TapeExportCommand {
    private TapeExportCommand() {
    }

    /**
     * The command's result is 1 after a full export and 0 on any early exit or failure, with a
     * chat message explaining why.
     */
    public static void register(final RegisterClientCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("camcorder_export")
                .executes(context -> exportCurrentTape()));
    }

    private static int exportCurrentTape() {
        final Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            return 0;
        }

        // A null result (no camcorder tape and no cassette in either hand) and an empty recording
        // produce the same message.
        final RecordingData recording = resolveTape(client);
        if (recording == null || recording.isEmpty()) {
            client.player.displayClientMessage(Component.literal("No cassette available to export"), false);
            return 0;
        }

        final byte[] tapeBytes = ClientTapeLibrary.get(recording.id());
        if (tapeBytes == null || tapeBytes.length == 0) {
            client.player.displayClientMessage(Component.literal("Cassette data is not available on this client"), false);
            return 0;
        }

        final TapeCodec.DecodedTape tape = TapeCodec.decode(tapeBytes);
        if (tape.isEmpty()) {
            client.player.displayClientMessage(Component.literal("Cassette video data is invalid"), false);
            return 0;
        }

        // The folder is keyed by recording id, so exporting the same tape again writes into the
        // same directory, and Files.writeString replaces the existing metadata.txt.
        final Path exportDir = client.gameDirectory.toPath()
                .resolve("vista_camcorders_exports")
                .resolve(recording.id().toString());
        try {
            Files.createDirectories(exportDir);
            Files.writeString(
                    exportDir.resolve("metadata.txt"),
                    "mode=" + recording.mode().id() + System.lineSeparator()
                            + "duration_ticks=" + recording.durationTicks() + System.lineSeparator()
                            + "width=" + tape.width() + System.lineSeparator()
                            + "height=" + tape.height() + System.lineSeparator()
                            + "frames=" + tape.packets().size() + System.lineSeparator());

            // One Playback is reused across the loop and fed packet ticks in stored order. Each
            // PNG is named by packet index padded to five digits, so packet 7 becomes
            // frame_00007.png.
            final TapeCodec.Playback playback = tape.newPlayback();
            for (int index = 0; index < tape.packets().size(); index++) {
                final TapeCodec.FramePacket packet = tape.packets().get(index);
                final int[] pixels = playback.frameForTick(packet.tick());
                // try-with-resources closes each NativeImage after its file is written, releasing
                // its native buffer before the next frame.
                try (NativeImage image = new NativeImage(tape.width(), tape.height(), false)) {
                    for (int y = 0; y < tape.height(); y++) {
                        for (int x = 0; x < tape.width(); x++) {
                            // Pixels are read row-major. With a width of 160, the pixel at (3, 2)
                            // is index 2 * 160 + 3 = 323.
                            image.setPixelRGBA(x, y, pixels[y * tape.width() + x]);
                        }
                    }
                    image.writeToFile(exportDir.resolve(String.format("frame_%05d.png", index)));
                }
            }
            client.player.displayClientMessage(Component.literal("Exported cassette to " + exportDir), false);
            return 1;
        } catch (final IOException | RuntimeException e) {
            client.player.displayClientMessage(Component.literal("Export failed: " + e.getMessage()), false);
            CysaTia.LOGGER.error("Failed to export tape {}", recording.id(), e);
            return 0;
        }
    }

    /**
     * Lookup order is the active camcorder's loaded tape, then a recorded cassette in the main
     * hand, then one in the off hand. A cassette without recording data yields
     * RecordingData.EMPTY, and finding none of these returns null.
     */
    private static RecordingData resolveTape(final Minecraft client) {
        final CamcorderData camcorder = CamcorderClientHelper.getActiveData(client.player);
        if (camcorder != null && camcorder.hasLoadedTape()) {
            return camcorder.loadedTape();
        }

        final ItemStack main = client.player.getMainHandItem();
        if (main.getItem() instanceof RecordedCassetteItem) {
            return main.getOrDefault(CysaTia.RECORDING_DATA.get(), RecordingData.EMPTY);
        }
        final ItemStack off = client.player.getOffhandItem();
        if (off.getItem() instanceof RecordedCassetteItem) {
            return off.getOrDefault(CysaTia.RECORDING_DATA.get(), RecordingData.EMPTY);
        }
        return null;
    }
}

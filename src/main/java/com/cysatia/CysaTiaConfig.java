/*
 * Declares the mod's settings with the Moonlight config builder and exposes them through static
 * accessors. A static initializer builds two specs. The common one holds per-mode frame rates and
 * cassette lengths under "recording". The client one holds audio capture and OSD switches under
 * "audio" and "display". initCommon and initClient force each spec to load; after that, frameRate
 * and maxSeconds read one value per call, while values copies all eight options into one immutable
 * object.
 */
package com.cysatia;

import java.util.function.Supplier;

import net.mehvahdjukaar.moonlight.api.platform.configs.ConfigBuilder;
import net.mehvahdjukaar.moonlight.api.platform.configs.ConfigType;
import net.mehvahdjukaar.moonlight.api.platform.configs.ModConfigHolder;

public final class CysaTiaConfig {
    /**
     * Ranges passed to define for the integer options: 1 to 60 frames per second, and 10 to 3600
     * seconds (one hour) of cassette length.
     */
    public static final int MIN_FPS = 1;
    public static final int MAX_FPS = 60;
    public static final int MIN_SECONDS = 10;
    public static final int MAX_SECONDS = 3600;

    private static final ModConfigHolder COMMON_SPEC;
    private static final ModConfigHolder CLIENT_SPEC;

    /**
     * Each supplier is assigned once in the static block and read again on every get, so repeated
     * calls can return different values if the option changes.
     */
    private static final Supplier<Integer> SP_FPS;
    private static final Supplier<Integer> SP_MAX_SECONDS;
    private static final Supplier<Integer> EP_FPS;
    private static final Supplier<Integer> EP_MAX_SECONDS;
    private static final Supplier<Boolean> RECORD_GAME_AUDIO;
    private static final Supplier<Boolean> RECORD_OWN_VOICE;
    private static final Supplier<Boolean> RECORD_OTHER_VOICES;
    private static final Supplier<Boolean> SHOW_OSD;

    static {
        ConfigBuilder common = ConfigBuilder.create(CysaTia.MOD_ID, ConfigType.COMMON_SYNCED);
        // push opens the "recording" section so the four keys below sit under it; every push here
        // is closed by a pop before build.
        common.push("recording");
        // Defaults come from RecordingMode's own frameRate and maxSeconds, so the enum supplies
        // the starting values.
        SP_FPS = common.comment("Frames per second recorded in SP mode.")
            .define("sp_fps", RecordingMode.SP.frameRate(), MIN_FPS, MAX_FPS);
        SP_MAX_SECONDS = common.comment("Maximum SP cassette length in seconds.")
            .define("sp_max_seconds", RecordingMode.SP.maxSeconds(), MIN_SECONDS, MAX_SECONDS);
        EP_FPS = common.comment("Frames per second recorded in EP mode.")
            .define("ep_fps", RecordingMode.EP.frameRate(), MIN_FPS, MAX_FPS);
        EP_MAX_SECONDS = common.comment("Maximum EP cassette length in seconds.")
            .define("ep_max_seconds", RecordingMode.EP.maxSeconds(), MIN_SECONDS, MAX_SECONDS);
        common.pop();
        COMMON_SPEC = common.build();

        // Client options get their own spec, separate from the common one built above.
        ConfigBuilder client = ConfigBuilder.create(CysaTia.MOD_ID, ConfigType.CLIENT);
        client.push("audio");
        RECORD_GAME_AUDIO = client.comment("Record Minecraft sounds heard by the camcorder user.")
            .define("record_game_audio", true);
        RECORD_OWN_VOICE = client.comment("Record the camcorder user's unmuted Simple Voice Chat microphone.")
            .define("record_own_voice", true);
        RECORD_OTHER_VOICES = client.comment("Record Simple Voice Chat audio heard by the camcorder user.")
            .define("record_other_voices", true);
        client.pop();
        client.push("display");
        SHOW_OSD = client.comment("Show the camcorder viewfinder OSD.")
            .define("show_osd", true);
        client.pop();
        CLIENT_SPEC = client.build();
    }

    private CysaTiaConfig() {
    }

    /**
     * Forces loading of the common spec; initClient does the same for the client spec.
     */
    public static void initCommon() {
        COMMON_SPEC.forceLoad();
    }

    public static void initClient() {
        CLIENT_SPEC.forceLoad();
    }

    /**
     * Reads each supplier once, in field order, and copies the results into a Values whose final
     * fields later option changes cannot alter.
     */
    public static Values values() {
        return new Values(
            SP_FPS.get(),
            SP_MAX_SECONDS.get(),
            EP_FPS.get(),
            EP_MAX_SECONDS.get(),
            RECORD_GAME_AUDIO.get(),
            RECORD_OWN_VOICE.get(),
            RECORD_OTHER_VOICES.get(),
            SHOW_OSD.get()
        );
    }

    /**
     * Any mode other than SP gets the EP value; a null mode also fails the comparison and yields
     * ep_fps.
     */
    public static int frameRate(RecordingMode mode) {
        return mode == RecordingMode.SP ? SP_FPS.get() : EP_FPS.get();
    }

    /**
     * Uses the same SP-or-else-EP choice for cassette length in seconds.
     */
    public static int maxSeconds(RecordingMode mode) {
        return mode == RecordingMode.SP ? SP_MAX_SECONDS.get() : EP_MAX_SECONDS.get();
    }

    /**
     * The constructor is private, so inside this code only values() creates instances.
     */
    public static final class Values {
        public final int spFps;
        public final int spMaxSeconds;
        public final int epFps;
        public final int epMaxSeconds;
        public final boolean recordGameAudio;
        public final boolean recordOwnVoice;
        public final boolean recordOtherVoices;
        public final boolean showOsd;

        private Values(
            int spFps,
            int spMaxSeconds,
            int epFps,
            int epMaxSeconds,
            boolean recordGameAudio,
            boolean recordOwnVoice,
            boolean recordOtherVoices,
            boolean showOsd
        ) {
            this.spFps = spFps;
            this.spMaxSeconds = spMaxSeconds;
            this.epFps = epFps;
            this.epMaxSeconds = epMaxSeconds;
            this.recordGameAudio = recordGameAudio;
            this.recordOwnVoice = recordOwnVoice;
            this.recordOtherVoices = recordOtherVoices;
            this.showOsd = showOsd;
        }
    }
}

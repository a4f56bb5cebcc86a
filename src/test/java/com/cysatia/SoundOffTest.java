/*
 * Checks that with game audio, own voice and other voices all set not to record, a recording that
 * hears a tone and two voices still writes its video tape but leaves no sound track file.
 */
package com.cysatia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class SoundOffTest {
    @Test
    void nothingIsMixedWhenRecordingOfAllThreeIsOff() throws Exception {
        HostSession host = HostSession.start("client:audio.record_game_audio=false", "client:audio.record_own_voice=false",
                "client:audio.record_other_voices=false");
        Path sound = SoundTest.record(host);
        // The tape file takes the track's name with .vtc, in a tapes folder beside the sounds
        // folder.
        Path tape = sound.resolveSibling("../tapes/" + sound.getFileName().toString().replace(".vcs", ".vtc"));
        String voice = host.file("voice.wav").toString();
        host.run("sound demo:tone 0.5 65.62 0.5", "voice " + voice, "hear " + voice + " 0.5 64 0.5 16", "tick 15", "key R");
        for (int i = 0; i < 100 && !Files.exists(tape); i++) {
            host.run("tick");
        }
        assertTrue(Files.exists(tape));
        host.run("tick 5");
        assertFalse(Files.exists(sound));
    }
}

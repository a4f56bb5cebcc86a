// Stand-in for the Simple Voice Chat API's de.maxhenkel.voicechat.api.events.ClientSoundEvent: a frame of the
// client's own microphone (48 kHz 16-bit mono).
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatClientApi;

public interface ClientSoundEvent extends Event {
    short[] getRawAudio();

    VoicechatClientApi getVoicechat();
}

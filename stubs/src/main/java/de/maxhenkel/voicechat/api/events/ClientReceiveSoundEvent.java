// Stand-in for the Simple Voice Chat API's de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent: a frame of
// another player's voice heard by the client (48 kHz 16-bit mono).
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.VoicechatClientApi;

import java.util.UUID;

public interface ClientReceiveSoundEvent extends Event {
    short[] getRawAudio();

    VoicechatClientApi getVoicechat();

    interface EntitySound extends ClientReceiveSoundEvent {
        UUID getEntityId();

        float getDistance();
    }

    interface LocationalSound extends ClientReceiveSoundEvent {
        Position getPosition();

        float getDistance();
    }
}

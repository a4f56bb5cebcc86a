// Stand-in for the Simple Voice Chat API's de.maxhenkel.voicechat.api.VoicechatClientApi: the client's voice state,
// its config and per-player volumes.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface VoicechatClientApi {
    boolean isMuted();

    ConfigAccessor getClientConfig();

    VolumeConfig getVolumeConfig();

    interface ConfigAccessor {
        double getDouble(String key, double defaultValue);
    }

    interface VolumeConfig {
        double getVolume(UUID playerId);
    }
}

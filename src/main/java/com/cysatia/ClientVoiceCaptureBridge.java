/*
 * Forwards voice chat client sound events to a pluggable backend; by default the events are
 * ignored.
 */
package com.cysatia;

import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;

public final class ClientVoiceCaptureBridge {
    private static final Backend NO_OP = new Backend() {
    };
    /**
     * The field is volatile so that a backend swapped in by install becomes visible to other
     * threads that dispatch events.
     */
    private static volatile Backend backend = NO_OP;

    private ClientVoiceCaptureBridge() {
    }

    public static void install(Backend newBackend) {
        // Passing null restores the no-op backend instead of failing.
        backend = newBackend == null ? NO_OP : newBackend;
    }

    public static void onMicrophone(ClientSoundEvent event) {
        backend.onMicrophone(event);
    }

    public static void onReceived(ClientReceiveSoundEvent event) {
        backend.onReceived(event);
    }

    /**
     * Both methods default to doing nothing, so a backend overrides only the events it needs.
     */
    public interface Backend {
        default void onMicrophone(ClientSoundEvent event) {
        }

        default void onReceived(ClientReceiveSoundEvent event) {
        }
    }
}

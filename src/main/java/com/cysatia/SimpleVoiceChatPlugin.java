/*
 * Plugs into the Simple Voice Chat API under the id "vista_camcorders". It routes client-side
 * microphone and incoming-voice sound events into ClientVoiceCaptureBridge.
 */
package com.cysatia;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;

@ForgeVoicechatPlugin
public final class SimpleVoiceChatPlugin implements VoicechatPlugin {

	@Override
	public String getPluginId() {
		return "vista_camcorders";
	}

	@Override
	public void registerEvents(final EventRegistration registration) {
		// Own microphone frames and sounds received from others go to separate bridge handlers.
		registration.registerEvent(ClientSoundEvent.class, ClientVoiceCaptureBridge::onMicrophone);
		registration.registerEvent(ClientReceiveSoundEvent.class, ClientVoiceCaptureBridge::onReceived);
	}
}

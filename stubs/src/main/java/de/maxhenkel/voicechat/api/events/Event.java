// Stand-in for the Simple Voice Chat API's de.maxhenkel.voicechat.api.events.Event.
package de.maxhenkel.voicechat.api.events;

public interface Event {
}

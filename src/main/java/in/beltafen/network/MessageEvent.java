/*
 * Keeps the map it is given, not a copy, and answers getTitle by looking up the title key in that
 * map, so later changes to the map show through.
 */
package in.beltafen.network;

import in.beltafen.analytics.Events;

import java.util.Map;

/**
 * The data of a push, or of the login signal, posted on the EventBus.
 */
public class MessageEvent {
    private final Map<String, String> data;

    public MessageEvent(Map<String, String> data) {
        this.data = data;
    }

    public String getTitle() {
        return data.get(Events.Firebase.META_DATA_TITLE);
    }
}

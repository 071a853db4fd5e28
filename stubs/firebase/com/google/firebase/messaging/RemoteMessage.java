// Stand-in for Firebase Cloud Messaging's message, which no registry here serves: a push message
// holding its data payload. Nothing delivers one from a server; a test builds it and hands it to
// FirebaseMessagingService.onMessageReceived.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(data));
    }

    /** The data payload (key to value), never null. */
    public Map<String, String> getData() {
        return data;
    }
}

/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase SDK, not served as a jar
 * here): sender and data map of one push message.
 */
package com.google.firebase.messaging;

import java.util.Map;

public final class RemoteMessage {
    private final String from;
    private final Map<String, String> data;

    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data;
    }

    public String getFrom() { return from; }

    public Map<String, String> getData() { return data; }
}

/*
 * Receives Firebase messages and new tokens and hands both to Fcm. Only a sender of the form
 * "/topics/name" gives a topic; any other sender, like a missing "k" data value, becomes "".
 */
package de.ralnetix.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/** Posteingang der Themen-Marker und neuer Tokens. */
public class FcmService extends FirebaseMessagingService {

    @Override public void onMessageReceived(RemoteMessage m) {
        final String from = m.getFrom() == null ? "" : m.getFrom();
        final String topic = from.startsWith("/topics/")
                ? from.substring("/topics/".length()) : "";
        final String kind = m.getData().get("k");
        Fcm.poke(getApplicationContext(), topic, kind != null ? kind : "");
    }

    @Override public void onNewToken(String token) {
        Fcm.tokenChanged(getApplicationContext());
    }
}

/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase SDK, not served as a jar
 * here): only the members the app calls. Every topic (un)subscription succeeds at once.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {}

    /** Like the real one: throws IllegalStateException while no default FirebaseApp exists. */
    public static FirebaseMessaging getInstance() {
        FirebaseApp.getInstance();
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) { return new Task<>(true); }

    public Task<Void> unsubscribeFromTopic(String topic) { return new Task<>(true); }
}

/*
 * Stand-in for com.google.firebase.FirebaseOptions and its Builder (Firebase SDK, not served as a
 * jar here): only the members the app calls.
 */
package com.google.firebase;

public final class FirebaseOptions {
    private FirebaseOptions() {}

    public static final class Builder {
        public Builder setApiKey(String apiKey) { return this; }
        public Builder setApplicationId(String applicationId) { return this; }
        public Builder setProjectId(String projectId) { return this; }
        public Builder setGcmSenderId(String gcmSenderId) { return this; }
        public FirebaseOptions build() { return new FirebaseOptions(); }
    }
}

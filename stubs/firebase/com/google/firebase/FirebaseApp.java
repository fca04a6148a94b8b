/*
 * Stand-in for com.google.firebase.FirebaseApp (Firebase SDK, not served as a jar here):
 * only the members the app calls. Keeps the default app once initialised.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    private FirebaseApp() {}

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (instance == null) instance = new FirebaseApp();
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) throw new IllegalStateException("Default FirebaseApp is not initialized");
        return instance;
    }
}

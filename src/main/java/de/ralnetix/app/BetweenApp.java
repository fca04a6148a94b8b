package de.ralnetix.app;

import android.app.Application;

/**
 * Anwendungsklasse: richtet Absturz-Protokoll, {@link Api} und Push-Nachrichten ein.
 */
public class BetweenApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Absturz-Protokoll zuerst einrichten
        Crash.install(this);
        Api.init(this);
        Fcm.init(this);
    }
}

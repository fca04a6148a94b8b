package de.ralnetix.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Push über Firebase Cloud Messaging. Die öffentliche App-Konfiguration kommt
 * von `/api/fcm.php`. Zugestellt werden ausschließlich Themen-Marker ohne Inhalt,
 * die über `poke` den jeweiligen Check anstoßen.
 */
final class Fcm {
    private Fcm() {}

    static final String T_SYNC = "sync", T_TEAM = "team", T_ANSWER = "antwort";
    private static final String KEY_CFG = "fcm:cfg", KEY_TOPICS = "fcm:topics", KEY_OK = "fcm:ok",
            KEY_AT = "fcm:at";
    /** Konfig höchstens alle 6 Stunden neu abrufen. */
    private static final long CFG_MS = 6L * 60L * 60L * 1000L;

    /**
     * Weak, so this static field does not keep a finished activity alive. Volatile, because poke
     * may read it from a non-UI thread.
     */
    private static volatile WeakReference<MainActivity> ui = new WeakReference<>(null);
    static void attach(MainActivity a) { ui = new WeakReference<>(a); }
    /**
     * Cleared only if it is still this activity. A late detach from an old instance then cannot
     * drop a newer one attached after it.
     */
    static void detach(MainActivity a) { if (ui.get() == a) ui = new WeakReference<>(null); }

    static void init(Context ctx) { start(ctx, Prefs.sp(ctx).getString(KEY_CFG, null)); }

    /** true nur, wenn Firebase läuft und mindestens ein Themen-Abo bestätigt wurde. */
    static boolean active(Context ctx) {
        return app() != null && Prefs.sp(ctx).getBoolean(KEY_OK, false);
    }

    private static FirebaseApp app() {
        // getInstance throws IllegalStateException while no default app exists. Here that becomes
        // null.
        try { return FirebaseApp.getInstance(); } catch (IllegalStateException e) { return null; }
    }

    /* Firebase aus der gespeicherten Konfig starten, falls es noch nicht läuft. */
    private static boolean start(Context ctx, String cfgJson) {
        // No stored config or an already running app: nothing is started, and the result just
        // reports whether Firebase is running.
        if (cfgJson == null || app() != null) return app() != null;
        try {
            JSONObject c = new JSONObject(cfgJson);
            FirebaseApp.initializeApp(ctx.getApplicationContext(),
                    new FirebaseOptions.Builder()
                            .setApiKey(c.getString("apiKey"))
                            .setApplicationId(c.getString("appId"))
                            .setProjectId(c.getString("projectId"))
                            .setGcmSenderId(c.getString("senderId"))
                            .build());
            return true;
        } catch (JSONException | RuntimeException e) { return false; }
    }

    /** Konfig frisch holen und die Themen der Einstellungen nachziehen. */
    static void sync(Context ctx) {
        final Context c = ctx.getApplicationContext();
        final SharedPreferences p = Prefs.sp(c);
        /* Konfig noch frisch: nur Themen angleichen, ohne Netzabruf. */
        if (p.getString(KEY_CFG, null) != null && app() != null
                && System.currentTimeMillis() - p.getLong(KEY_AT, 0) < CFG_MS) {
            topics(c, wanted(c));
            return;
        }
        Api.bg(() -> {
            try {
                JSONObject reply = new JSONObject(
                        Api.fetchAs(c, "/api/fcm.php", null));
                // Stamped before the enabled check, so a "disabled" answer also suppresses
                // refetching for 6 hours.
                Prefs.sp(c).edit().putLong(KEY_AT, System.currentTimeMillis()).apply();
                if (!reply.optBoolean("enabled")) {
                    /* Push serverseitig aus: alle Themen abbestellen und Konfig vergessen */
                    if (app() != null) topics(c, new HashSet<>());
                    // KEY_OK false makes active() report false even though Firebase may keep
                    // running.
                    Prefs.sp(c).edit().remove(KEY_CFG).putBoolean(KEY_OK, false).apply();
                    return;
                }
                JSONObject cfg = new JSONObject();
                for (String k : new String[]{"apiKey", "appId", "projectId", "senderId"})
                    cfg.put(k, reply.optString(k));
                String prev = Prefs.sp(c).getString(KEY_CFG, null);
                Prefs.sp(c).edit().putString(KEY_CFG, cfg.toString()).apply();
                /* Geänderte Konfig bei bereits laufendem Firebase wird erst beim
                 * nächsten Start übernommen. */
                if (prev != null && !prev.equals(cfg.toString()) && app() != null) return;
                if (start(c, cfg.toString())) topics(c, wanted(c));
            } catch (Exception ignored) { /* bestehende Themen und Konfig bleiben */ }
        });
    }

    /** Welche Themen die Einstellungen verlangen. Ohne Benachrichtigungs-
     *  Erlaubnis keine Themen. */
    static Set<String> wanted(Context ctx) {
        Set<String> w = new HashSet<>();
        if (!Notifier.allowed(ctx)) return w;
        if (TeamNotifier.wanted(ctx)) w.add(T_TEAM);
        // Added whenever notifications are allowed at all.
        w.add(T_SYNC);                            // immer abonniert
        /* Antworten-Thema nur, wenn es gespeicherte Anfragen gibt. */
        if (!Antworten.all(ctx).isEmpty()) w.add(T_ANSWER);
        return w;
    }

    /** Themen angleichen — und erst NACH bestätigtem Abo vertrauen. */
    private static void topics(Context ctx, Set<String> want) {
        FirebaseMessaging m;
        try { m = FirebaseMessaging.getInstance(); } catch (RuntimeException e) { return; }
        final SharedPreferences p = Prefs.sp(ctx);
        // Copied because the set returned by getStringSet must not be modified in place.
        Set<String> have = new HashSet<>(p.getStringSet(KEY_TOPICS, new HashSet<>()));
        for (String t : new String[]{T_TEAM, T_SYNC, T_ANSWER}) {
            if (want.contains(t) && !have.contains(t)) {
                m.subscribeToTopic(t).addOnCompleteListener(done -> {
                    // Unconfirmed topics stay unmarked, so the next reconciliation tries them
                    // again.
                    if (!done.isSuccessful()) return;
                    mark(p, t, true);
                    /* Abo bestätigt: Push trägt, der Wecker kann weichen. */
                    p.edit().putBoolean(KEY_OK, true).apply();
                    // Only a confirmed subscription cancels the fallback alarm.
                    PushAlarm.cancel(ctx);
                });
            } else if (!want.contains(t) && have.contains(t)) {
                m.unsubscribeFromTopic(t).addOnCompleteListener(done -> {
                    if (done.isSuccessful()) mark(p, t, false);
                });
            }
            /* gescheitertes Abo wird beim nächsten Abgleich neu versucht */
        }
    }

    /**
     * Synchronized because completion listeners can run concurrently and each does a
     * read-modify-write of the same set.
     */
    private static synchronized void mark(SharedPreferences p, String t, boolean on) {
        Set<String> s = new HashSet<>(p.getStringSet(KEY_TOPICS, new HashSet<>()));
        if (on) s.add(t); else s.remove(t);
        p.edit().putStringSet(KEY_TOPICS, s).apply();
    }

    /** Neues Token: die gemerkten Themen gelten nicht mehr. */
    static void tokenChanged(Context ctx) {
        // Dropping KEY_AT makes sync() skip the freshness shortcut and fetch the config again.
        // Dropping KEY_TOPICS resubscribes every wanted topic.
        Prefs.sp(ctx).edit().remove(KEY_TOPICS).remove(KEY_AT).apply();
        sync(ctx);
    }

    /** Marker vom Push-Dienst. Ohne Inhalt: der Marker bestimmt nur, welcher
     *  Check anspringt. */
    static void poke(Context ctx, String topic, String kind) {
        /* Den Client erst herstellen: die Checks laufen evtl. ohne MainActivity. */
        Api.init(ctx);
        // A failing check is swallowed so the activity below is still notified.
        try {
            if (T_TEAM.equals(topic)) {
                if (TeamNotifier.wanted(ctx)) TeamNotifier.check(ctx);
            } else if (T_ANSWER.equals(topic)) {
                Antworten.check(ctx, true);
            } else if (T_SYNC.equals(topic)) {
                Img.invalidate();
                if (Prefs.notif(ctx) && ("news".equals(kind) || "specials".equals(kind)))
                    Notifier.checkNews(ctx);
                if ("app".equals(kind)) Update.notifyCheck(ctx, true);
            }
        } catch (Exception ignored) { }
        /* Sichtbare Activity ebenfalls benachrichtigen. */
        final MainActivity act = ui.get();
        if (act != null) act.runOnUiThread(() -> {
            // The activity may be destroyed between posting and running.
            if (!act.isDestroyed()) act.onPoke(topic, kind);
        });
    }
}

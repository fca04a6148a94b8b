package de.ralnetix.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** In-App-Update: der Server (api/app_version.php) meldet die aktuelle App-Version; liegt sie
    über der installierten, erscheint ein Hinweis — Klick lädt die APK herunter. notifyCheck()
    meldet es zusätzlich per Benachrichtigung. */
final class Update {
    private Update() {}
    /**
     * Starting one full interval in the past lets the first check run even when elapsedRealtime is
     * still below CHECK_MS.
     */
    static long checkedAt = -15 * 60_000L;
    // Mindestabstand zwischen zwei Prüfungen.
    static final long CHECK_MS = 15 * 60_000L;
    // Mindestabstand zwischen zwei Hintergrund-Prüfungen.
    static final long BG_MS = 30 * 60_000L;
    // Ein schon gezeigtes Update bleibt so lange stumm.
    static final long AGAIN_MS = 24 * 3600_000L;
    static final String PATH = "/api/app_version.php";

    static final String CH = "between_update";
    static final int NOTIF_ID = 3000;
    // Mindestabstand zwischen zwei Benachrichtigungen zum selben Update.
    static final long NOTIFY_AGAIN_MS = 2 * 24 * 3600_000L;

    /** Verfügbare Version prüfen und — bei einer neueren — den Hinweis zeigen. */
    static void check(MainActivity act) {
        long now = SystemClock.elapsedRealtime();
        if (now - checkedAt < CHECK_MS) return;
        checkedAt = now;
        Api.get(act, PATH, (body, src) -> {
            if (src != Api.SRC_NET || act.isDestroyed()) return;
            JSONObject o = TeamSite.obj(body);
            String ver = o != null && !o.isNull("version") ? o.optString("version") : "";
            String url = o != null ? o.optString("url") : "";
            // VERSION_NAME is the installed version. A missing version, a url that is not a path, or a
            // version that is not newer also removes an older update notification.
            if (ver.isEmpty() || !url.startsWith("/") || compare(ver, BuildConfig.VERSION_NAME) <= 0) {
                clearNotification(act);
                return;
            }
            // Dieses Update wurde schon gezeigt — eine Weile still.
            if (ver.equals(Prefs.updateSeen(act))
                    && System.currentTimeMillis() - Prefs.updateSeenAt(act) < AGAIN_MS) return;
            if (act.tour != null || act.screen != null || act.detail != null) {
                // Resetting to -CHECK_MS makes the next call pass the interval test at once, so
                // the notice is not lost while something else is open.
                checkedAt = -CHECK_MS; // Tour/Sheet offen → beim nächsten Mal erneut prüfen
                return;
            }
            // Here o is never null, because a non-empty ver needs o.
            show(act, ver, "https://updates.example" + url, o.optInt("mb"));
        }, e -> {});
    }

    /** Gleicher Check fürs Hintergrund-Signal: meldet ein neues Update NUR als Benachrichtigung
        (kein Hinweis, weil die App aus sein kann). Dieselbe Version erst nach einer Pause erneut. */
    static void notifyCheck(Context c, boolean manual) throws Exception {
        if (!Notifier.allowed(c)) return;
        SharedPreferences sp = Prefs.sp(c);
        long now = System.currentTimeMillis();
        // The second condition stops a stored time in the future (the clock was set back) from
        // blocking checks until the clock catches up.
        if (!manual && now - sp.getLong("updCheckAt", 0) < BG_MS && now >= sp.getLong("updCheckAt", 0)) return;
        // The time is stored before the fetch, so a failing request still counts and is not
        // repeated on every signal.
        sp.edit().putLong("updCheckAt", now).apply();
        JSONObject o = new JSONObject(Api.fetchAs(c, PATH, null));
        String ver = o.isNull("version") ? "" : o.optString("version");
        String url = o.optString("url");
        if (ver.isEmpty() || !url.startsWith("/") || compare(ver, BuildConfig.VERSION_NAME) <= 0) {
            clearNotification(c);
            return;
        }
        if (ver.equals(sp.getString("updNotified", ""))
                && now - sp.getLong("updNotifiedAt", 0) < NOTIFY_AGAIN_MS) return;

        Notifier.channel(c);
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("https://updates.example" + url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With FLAG_UPDATE_CURRENT and the fixed request code 40, a newer version's link replaces
        // the pending intent of an earlier notification.
        PendingIntent pi = PendingIntent.getActivity(c, 40, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int mb = o.optInt("mb");
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // Returning before the prefs are written means the version is not stored as notified, so
        // the next run tries again.
        if (nm == null) return;
        nm.notify(NOTIF_ID, Notifier.build(c, CH, pi, "Neue Version " + ver + " der Between-App",
                "Du hast noch 1.15. Tippe hier zum Herunterladen"
                        + (mb > 0 ? " (" + mb + " MB)" : "") + ", öffne danach die Datei und tippe auf „Installieren“."));
        // This is written only after notify, so the two-day pause starts only once a notification
        // was actually posted.
        sp.edit().putString("updNotified", ver).putLong("updNotifiedAt", now).apply();
    }

    /** Die Update-Benachrichtigung wieder wegnehmen. */
    static void clearNotification(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(NOTIF_ID);
    }

    /** Versionsvergleich nach Segmenten — "1.16" > "1.15.3", "1.10" > "1.9". */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        // A missing segment counts as 0, so "1.15" and "1.15.0" compare equal.
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(num(x, i), num(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    private static int num(String[] p, int i) {
        if (i >= p.length) return 0;
        // Everything from the first non-digit onward is dropped. "3-beta" becomes 3, and a segment
        // that starts with a letter becomes empty, fails to parse and counts as 0.
        try { return Integer.parseInt(p[i].replaceAll("\\D.*", "")); } // "3-beta" → 3
        catch (NumberFormatException e) { return 0; }
    }

    static void show(MainActivity act, String ver, String url, int mb) {
        // The version is marked as seen when the notice opens, not when it is tapped, so AGAIN_MS
        // applies even after "Später".
        Prefs.setUpdateSeen(act, ver, System.currentTimeMillis());
        LinearLayout box = new LinearLayout(act);
        box.setOrientation(LinearLayout.VERTICAL);
        LinearLayout top = new LinearLayout(act);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(U.iconTile(act, R.drawable.ic_l_download, U.GREEN, 44), new LinearLayout.LayoutParams(U.dp(act, 44), U.dp(act, 44)));
        TextView t = U.display(act, "Neue Version verfügbar", 22, U.TEXT);
        t.setAccessibilityHeading(true);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        tp.leftMargin = U.dp(act, 14);
        top.addView(t, tp);
        box.addView(top);
        TextView body = U.text(act, "Auf unserer Website gibt es Version " + ver + " der Between-App. Du hast noch 1.15.", 15, U.TEXT, false);
        body.setLineSpacing(0, 1.15f);
        U.add(box, body, 16);
        U.add(box, U.caption(act, "Tippe auf „Herunterladen“, öffne danach die Datei und tippe auf „Installieren“. Deine Einstellungen und Daten bleiben erhalten."), 8);
        U.add(box, U.primary(act, "Herunterladen" + (mb > 0 ? " (" + mb + " MB)" : ""), x -> {
            if (act.screen != null) act.screen.dismiss();
            act.open(url);
        }), 24);
        U.add(box, U.button(act, "Später", x -> { if (act.screen != null) act.screen.dismiss(); }), 8);
        Screen.show(act, box);
    }
}

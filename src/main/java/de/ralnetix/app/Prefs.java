/*
 * Wraps one private SharedPreferences file that holds the app's settings and small local state.
 * Keys for per-item values are grouped by prefixes such as "fav:", "topic:", "seen:" and "rl:"
 * followed by a caller-supplied name. Most methods are paired getters and setters whose defaults
 * decide behaviour when nothing is stored. Beyond plain flags, the class keeps favourites as JSON
 * strings, a per-key send limiter stored as comma-separated timestamps, and a capped list of read
 * IDs per table. Writes use apply, so they reach disk later but are visible to later reads in the
 * same process.
 */
package de.ralnetix.app;

import android.content.Context;

/** Einheitlicher Zugriff auf die App-Einstellungen. */
final class Prefs {
    private Prefs() {}

    static android.content.SharedPreferences sp(Context c) {
        // The application context and mode 0 (private) give every caller the same "between" file,
        // whichever Context is passed in.
        return c.getApplicationContext().getSharedPreferences("between", 0);
    }

    static boolean notif(Context c) { return sp(c).getBoolean("notif", false); }
    static void setNotif(Context c, boolean on) { sp(c).edit().putBoolean("notif", on).apply(); }

    /** Design: ohne bewusste Wahl folgt es dem System. */
    static boolean dark(Context c) {
        android.content.SharedPreferences s = sp(c);
        // A stored "dark" value is an explicit choice; without one, the system night mode decides,
        // which is also what followSystem reports.
        if (s.contains("dark")) return s.getBoolean("dark", true);
        return systemDark(c);
    }
    static boolean followSystem(Context c) { return !sp(c).contains("dark"); }
    static boolean systemDark(Context c) {
        // Masks out the night bits of uiMode; both "no" and an undefined night mode count as
        // light.
        return (c.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }
    static void setDark(Context c, boolean on) { sp(c).edit().putBoolean("dark", on).apply(); }

    /** Story schon angesehen? */
    static boolean storySeen(Context c, int id) {
        return sp(c).getStringSet("storySeen", new java.util.HashSet<>()).contains(String.valueOf(id));
    }
    static void markStory(Context c, int id) {
        // The set returned by getStringSet must not be modified, so a copy is changed and written
        // back.
        java.util.Set<String> s = new java.util.HashSet<>(sp(c).getStringSet("storySeen", new java.util.HashSet<>()));
        s.add(String.valueOf(id));
        sp(c).edit().putStringSet("storySeen", s).apply();
    }

    /** Einführung gesehen? */
    static boolean tourDone(Context c) { return sp(c).getBoolean("tourDone", false); }
    static void setTourDone(Context c, boolean done) { sp(c).edit().putBoolean("tourDone", done).apply(); }

    /** Favoriten: key → gemerkte Daten als JSON, neueste zuerst. */
    static boolean isFav(Context c, String key) { return sp(c).contains("fav:" + key); }
    static void setFav(Context c, String key, org.json.JSONObject data) {
        android.content.SharedPreferences.Editor ed = sp(c).edit();
        if (data == null) ed.remove("fav:" + key); else ed.putString("fav:" + key, data.toString());
        ed.apply();
    }
    static java.util.List<org.json.JSONObject> favs(Context c) {
        java.util.List<org.json.JSONObject> out = new java.util.ArrayList<>();
        // Scans every stored entry; only string values under "fav:" are parsed, and malformed JSON
        // is skipped.
        for (java.util.Map.Entry<String, ?> e : sp(c).getAll().entrySet()) {
            if (!e.getKey().startsWith("fav:") || !(e.getValue() instanceof String)) continue;
            try {
                org.json.JSONObject o = new org.json.JSONObject((String) e.getValue());
                // Strips the 4-character "fav:" prefix so each object carries its own key.
                o.put("key", e.getKey().substring(4));
                out.add(o);
            } catch (org.json.JSONException ignored) {}
        }
        // Sorted newest first by "ts"; entries without it count as 0 and end up last.
        java.util.Collections.sort(out, (a, b) -> Long.compare(b.optLong("ts"), a.optLong("ts")));
        return out;
    }

    /** Akzentfarbe: -1 = Standard. */
    static int accent(Context c) { return sp(c).getInt("accent", -1); }
    static void setAccent(Context c, int i) { sp(c).edit().putInt("accent", i).apply(); }

    /** Einzelnes Thema an? (Standard: alle an.) */
    static boolean topic(Context c, String t) {
        // Topics default to on, so a topic name never stored is treated as enabled.
        return sp(c).getBoolean("topic:" + t, true);
    }
    static void setTopic(Context c, String t, boolean on) {
        sp(c).edit().putBoolean("topic:" + t, on).apply();
    }

    /** Erinnerung an/aus? */
    static boolean remind(Context c) { return sp(c).getBoolean("remind", true); }
    static void setRemind(Context c, boolean on) { sp(c).edit().putBoolean("remind", on).apply(); }

    /** Gibt es Aushänge (im zwischengespeicherten Inhalt ein "art"-Eintrag)? */
    static boolean hasArt(Context c) {
        // A plain substring test for the quoted key in the cached responses; no JSON is parsed,
        // and a missing cache counts as no art.
        String n = Api.cached(c, "/api/news.php"), s = Api.cached(c, "/api/specials.php");
        return (n != null && n.contains("\"art\"")) || (s != null && s.contains("\"art\""));
    }

    /** Zuletzt gesehener Versionscode. */
    static int lastVersion(Context c) { return sp(c).getInt("lastVersion", 0); }
    static void setLastVersion(Context c, int v) { sp(c).edit().putInt("lastVersion", v).apply(); }

    /** Zuletzt gemeldetes Update und wann es gemeldet wurde. */
    static String updateSeen(Context c) { return sp(c).getString("updateSeen", ""); }
    static long updateSeenAt(Context c) { return sp(c).getLong("updateSeenAt", 0); }
    static void setUpdateSeen(Context c, String version, long at) {
        sp(c).edit().putString("updateSeen", version).putLong("updateSeenAt", at).apply();
    }

    /** Zuletzt gesehener Hinweis. */
    static String noticeSeen(Context c) { return sp(c).getString("noticeSeen", ""); }
    static void setNoticeSeen(Context c, String t) {
        sp(c).edit().putString("noticeSeen", t).apply();
    }

    /** Höchste bereits benachrichtigte ID je Tabelle (Standard -1 = noch keine). */
    static int seen(Context c, String table) { return sp(c).getInt("seen:" + table, -1); }
    static void setSeen(Context c, String table, int id) {
        sp(c).edit().putInt("seen:" + table, id).apply();
    }

    /** Zufällige Geräte-Kennung, beim ersten Abruf erzeugt. */
    static String deviceId(Context c) {
        // Generated once and stored, so later calls return the same value.
        String d = sp(c).getString("deviceId", null);
        if (d == null) {
            d = java.util.UUID.randomUUID().toString();
            sp(c).edit().putString("deviceId", d).apply();
        }
        return d;
    }

    /** Wurde schon nach Mitteilungen gefragt? */
    static boolean askedNotif(Context c) { return sp(c).getBoolean("askedNotif", false); }
    static void setAskedNotif(Context c) { sp(c).edit().putBoolean("askedNotif", true).apply(); }

    /** Hat dieses Gerät eine Stimme schon abgegeben? */
    static boolean voted(Context c, String key) {
        return sp(c).getBoolean("vote:" + key, false);
    }
    static void setVoted(Context c, String key) {
        sp(c).edit().putBoolean("vote:" + key, true).apply();
    }

    /** Anonyme Kennung für die Idee-Stimmen. */
    static String voter(Context c) {
        String v = sp(c).getString("ideaVoter", null);
        if (v == null) { v = java.util.UUID.randomUUID().toString(); sp(c).edit().putString("ideaVoter", v).apply(); }
        return v;
    }
    /** IDs der Ideen, die dieses Gerät mit 👍 markiert hat. */
    static java.util.Set<String> ideaLikes(Context c) {
        // Returns a fresh copy, so setIdeaLike can modify it before storing it.
        return new java.util.HashSet<>(sp(c).getStringSet("ideaLikes", new java.util.HashSet<>()));
    }
    static void setIdeaLike(Context c, int id, boolean on) {
        java.util.Set<String> s = ideaLikes(c);
        if (on) s.add(String.valueOf(id)); else s.remove(String.valueOf(id));
        sp(c).edit().putStringSet("ideaLikes", s).apply();
    }

    /** Sendezeiten je Bremse aus der letzten Stunde (ältere fliegen raus). */
    private static java.util.List<Long> sends(Context c, String key) {
        java.util.List<Long> out = new java.util.ArrayList<>();
        long now = System.currentTimeMillis();
        // Stored as comma-separated epoch milliseconds in the order they were added. An empty
        // string splits into one empty part that fails parsing and is skipped. Entries an hour old
        // or dated in the future are dropped.
        for (String p : sp(c).getString("rl:" + key, "").split(",")) {
            try { long t = Long.parseLong(p.trim()); if (now - t < 3600000L && t <= now) out.add(t); }
            catch (NumberFormatException ignored) {}
        }
        return out;
    }
    private static void saveSends(Context c, String key, java.util.List<Long> list) {
        StringBuilder sb = new StringBuilder();
        // Writes the list without a leading comma, e.g. [100, 200] becomes "100,200".
        for (long t : list) sb.append(sb.length() == 0 ? "" : ",").append(t);
        sp(c).edit().putString("rl:" + key, sb.toString()).apply();
    }

    /** Bremse für Schreibhandlungen: maxPerHour je Stunde, Mindestabstand gapSec.
     *  Liefert null (erlaubt, schon eingetragen) oder eine freundliche Sperrmeldung. */
    static String bremse(Context c, String key, int gapSec, int maxPerHour) {
        long now = System.currentTimeMillis();
        java.util.List<Long> list = sends(c, key);
        // The last entry is the most recent send; an empty list gives 0, which skips the gap
        // check.
        long last = list.isEmpty() ? 0 : list.get(list.size() - 1);
        if (last > 0 && now - last < gapSec * 1000L) {
            // Remaining wait rounded up to whole seconds: with gapSec 30 and the last send 12,500
            // ms ago, (17,500 + 999) / 1000 = 18.
            long s = (gapSec * 1000L - (now - last) + 999) / 1000;
            return "Bitte warte noch " + s + " Sekunden, bevor du es noch einmal versuchst.";
        }
        if (list.size() >= maxPerHour) {
            // The first entry is the oldest within the hour, and the wait lasts until it drops
            // out, rounded up to minutes: a send 50 minutes ago gives (600,000 + 59,999) / 60,000
            // = 10.
            long m = (3600000L - (now - list.get(0)) + 59999) / 60000;
            return "Du hast in der letzten Stunde schon mehrere Nachrichten gesendet. "
                    + "Bitte versuche es in etwa " + m + " Minuten noch einmal.";
        }
        // An allowed attempt is recorded at once; bremseZurueck takes it back if the action then
        // fails.
        list.add(now);
        saveSends(c, key, list);
        return null;
    }
    /** Letzte Sendeeintragung zurücknehmen. */
    static void bremseZurueck(Context c, String key) {
        java.util.List<Long> list = sends(c, key);
        if (list.isEmpty()) return;
        // Removes only the newest timestamp, the one bremse added last.
        list.remove(list.size() - 1);
        saveSends(c, key, list);
    }

    /** Gelesen-Merker je Tabelle (letzte 60 IDs). */
    static boolean itemSeen(Context c, String table, int id) {
        // Wrapping in commas makes the test match whole IDs only, so 12 does not match a stored
        // 112.
        String s = "," + sp(c).getString("seenIds:" + table, "") + ",";
        return s.contains("," + id + ",");
    }
    static void markItem(Context c, String table, int id) {
        // Already stored IDs are not added again, so the list keeps its order.
        if (itemSeen(c, table, id)) return;
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (String t : sp(c).getString("seenIds:" + table, "").split(","))
            if (!t.isEmpty()) ids.add(t);
        ids.add(String.valueOf(id));
        while (ids.size() > 60) ids.remove(0);
        sp(c).edit().putString("seenIds:" + table, String.join(",", ids)).apply();
    }
}

/*
 * Keeps a device-local list of the user's submitted questions, each with its server key, text,
 * date, answer and who answered, stored as one JSON array string in shared preferences. add()
 * appends a question after a successful submit, and check() asks the server for all stored keys at
 * once and merges the answers back in. The class lock is shared by all(), add() and the merge step
 * of check(), so they never interleave. The network request runs outside that lock. New answers
 * can become notifications, and notifications for questions the server no longer knows are
 * cancelled.
 */
package de.ralnetix.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Eigene Fragen an das Team und deren Antworten. Die letzten 20 bleiben
 *  auf dem Geraet; die Pruefung holt neue Antworten vom Server und meldet
 *  sie auf Wunsch per Mitteilung. */
final class Antworten {
    private Antworten() {}

    /**
     * Preference key holding the whole list as one JSON array string.
     */
    private static final String KEY = "myQuestions";
    static final String CH = "between_antwort";
    /**
     * Cap applied by save(); older entries beyond it are dropped.
     */
    static final int MAX = 20;

    /** Liste: {"key","text","datum","antwort","von"}, von/antwort leer
     *  solange noch keine Antwort da ist. */
    static synchronized List<JSONObject> all(Context c) {
        List<JSONObject> list = new ArrayList<>();
        try {
            // A missing preference reads as "[]", so the list starts empty; malformed JSON also
            // yields an empty list, and non-object elements are skipped.
            JSONArray a = new JSONArray(Prefs.sp(c).getString(KEY, "[]"));
            for (int i = 0; i < a.length(); i++)
                if (a.optJSONObject(i) != null) list.add(a.optJSONObject(i));
        } catch (JSONException ignored) {}
        return list;
    }

    private static void save(Context c, List<JSONObject> list) {
        JSONArray a = new JSONArray();
        // Since add() appends, the newest entries are at the end; with 23 entries start is 3, so
        // indices 3 to 22 are kept.
        int start = Math.max(0, list.size() - MAX);
        for (JSONObject o : list.subList(start, list.size())) a.put(o);
        Prefs.sp(c).edit().putString(KEY, a.toString()).apply();
    }

    /** Neue Frage nach erfolgreichem Absenden merken (Key aus der Server-Antwort). */
    static synchronized void add(Context c, String apiJson, String text) {
        String key;
        try {
            key = new JSONObject(apiJson).optString("key");
        } catch (JSONException e) { return; }
        // Only a key of exactly 32 lowercase hex characters is stored; anything else silently
        // discards the question.
        if (!key.matches("[0-9a-f]{32}")) return;
        List<JSONObject> list = all(c);
        try {
            list.add(new JSONObject()
                    .put("key", key).put("text", text)
                    .put("datum", U.today()).put("antwort", "").put("von", ""));
        } catch (JSONException e) { return; }
        save(c, list);
    }

    /** Prueft neue Antworten beim Server. notify=true meldet neue
     *  Antworten per Mitteilung. Rueckgabe: etwas geaendert. */
    static boolean check(Context c, boolean notify) throws Exception {
        // The snapshot is taken under the lock, but the fetch below runs without it, so add() is
        // not blocked by the network.
        List<JSONObject> snapshot = all(c);
        if (snapshot.isEmpty()) return false;
        StringBuilder q = new StringBuilder();
        for (JSONObject o : snapshot)
            q.append(q.length() == 0 ? "" : ",").append(o.optString("key"));
        JSONObject r = new JSONObject(Api.fetchAs(c, "/api/frage.php?keys=" + q, null));
        JSONArray items = r.optJSONArray("items");
        if (items == null) return false;
        List<JSONObject> fresh = new ArrayList<>();
        List<JSONObject> gone = new ArrayList<>();
        boolean changed;
        synchronized (Antworten.class) {           // gleicher Lock wie add():
            List<JSONObject> current = all(c);     // keine Nachricht geht verloren
            List<JSONObject> keep = new ArrayList<>();
            for (JSONObject mine : current) {
                JSONObject server = null;
                // If the server returns the same key twice, the later item wins.
                for (int i = 0; i < items.length(); i++) {
                    JSONObject it = items.optJSONObject(i);
                    if (it != null && it.optString("key").equals(mine.optString("key")))
                        server = it;
                }
                // Mit abgefragt, aber dem Server unbekannt: entfernen.
                // Erst nach der Abfrage hinzugefuegt (Race mit add()): behalten.
                boolean queried = snapshot.stream().anyMatch(
                        s -> s.optString("key").equals(mine.optString("key")));
                // The server was asked about this key and did not return it, so the question is
                // dropped.
                if (server == null && queried) { gone.add(mine); continue; }
                if (server == null) { keep.add(mine); continue; }
                String ant = server.optString("antwort");
                // Only a changed answer is copied; a non-empty one counts as fresh for notifying.
                if (!ant.equals(mine.optString("antwort"))) {
                    mine.put("antwort", ant).put("von", server.optString("von"));
                    if (!ant.isEmpty()) fresh.add(mine);
                }
                keep.add(mine);
            }
            // Saves only when entries were removed or a new answer arrived.
            changed = keep.size() != current.size() || !fresh.isEmpty();
            if (changed) save(c, keep);
        }
        // Notifications are posted after the lock is released.
        if (notify && !fresh.isEmpty() && Notifier.allowed(c)) show(c, fresh);
        // Fragen, die der Server nicht mehr kennt: ihre Mitteilungen entfernen.
        if (!gone.isEmpty()) {
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            if (nm != null)
                for (JSONObject m : gone) nm.cancel(id(m));
        }
        return changed;
    }

    /** Je Frage eine stabile Mitteilungs-ID. */
    private static int id(JSONObject m) {
        // Uses the low 12 bits of the key's hash, giving ids 4000 to 8095; two keys can share one
        // id.
        return 4000 + (m.optString("key").hashCode() & 0xfff);
    }

    private static void show(Context c, List<JSONObject> fresh) {
        Notifier.channel(c);
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        Intent i = new Intent(c, MainActivity.class)
                .putExtra("tab", 0)
                .putExtra("ask", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // All answer notifications share one PendingIntent with request code 30;
        // FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent pi = PendingIntent.getActivity(c, 30, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        for (JSONObject m : fresh) {
            String von = m.optString("von");
            // Falls back to a generic title when the server sent no responder name.
            String title = von.isEmpty()
                    ? "Das Team hat dir geantwortet"
                    : von + " hat dir geantwortet";
            nm.notify(id(m),
                    Notifier.build(c, CH, pi, title, m.optString("antwort")));
        }
    }
}

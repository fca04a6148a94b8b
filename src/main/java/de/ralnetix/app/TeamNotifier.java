/*
 * Turns a team state snapshot from /api/team_stand.php into Android notifications on channel CH,
 * one area at a time. check() fetches the snapshot with the team token and asks fresh() for
 * entries above a per-area id pointer in preferences that the current user did not write. It then
 * posts them into fixed id blocks: presence 3001 to 3499, team questions from 3500, handover notes
 * from 3600, website questions from 3700 and requests at 3800. prune() then cancels notifications
 * in the question and note blocks whose entries no longer appear in the snapshot. The preference
 * keys "teamNotif", "tn:<area>" and "tn:last:<area>" hold the master switch, the area switches and
 * the pointers.
 */
package de.ralnetix.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Benachrichtigungen fürs Team: wer heute da ist, Fragen ans Team,
 * Übergabe-Notizen, Fragen über die Website und Anträge.
 * Jeder Bereich ist einzeln abschaltbar, und eigene Beiträge erzeugen keine
 * Mitteilung.
 */
final class TeamNotifier {
     private TeamNotifier() {}

     /**
      * Channel id used for every notification built here.
      */
     static final String CH = "between_team";

     /** Einzeln abschaltbare Bereiche mit ihren Beschriftungen. */
     static final String[][] TOPICS = {
               {"heute", "Wer ist da (Ich bin da / nicht da)"},
               {"fragen", "Neue Fragen ans Team"},
               {"notiz", "Übergabe-Notizen"},
               {"postfach", "Fragen über die Website"},
               {"antrag", "Neue Anträge"},
     };

     /**
      * Master switch, on unless turned off.
      */
     static boolean on(Context c) { return Prefs.sp(c).getBoolean("teamNotif", true); }

     static void setOn(Context c, boolean on) {
          Prefs.sp(c).edit().putBoolean("teamNotif", on).apply();
     }

     static boolean topic(Context c, String key) {
          // Per-area switch, on by default; an area turned off still advances its pointer in
          // fresh, so entries from that time are never reported later.
          return Prefs.sp(c).getBoolean("tn:" + key, true);
     }

     static void setTopic(Context c, String key, boolean on) {
          Prefs.sp(c).edit().putBoolean("tn:" + key, on).apply();
     }

     /** Nur mit Team-Zugang und eingeschalteten Team-Mitteilungen. */
     static boolean wanted(Context c) {
          return Team.has(c) && on(c);
     }

     /**
      * Removes the area pointers, so the next check counts as a first run and only re-seeds them
      * without announcing older entries.
      */
     static void forget(Context c) {
          SharedPreferences.Editor e = Prefs.sp(c).edit();
          for (String[] t : TOPICS) e.remove("tn:last:" + t[0]);
          e.apply();
     }

     /** Ein Durchlauf: neue Beiträge je Bereich ermitteln und melden. */
     static void check(Context c) throws Exception {
          String token = Team.token(c);
          // Without a team token nothing is fetched and no pointer moves.
          if (token == null) return;
          JSONObject state = new JSONObject(Api.fetchAs(c, "/api/team_stand.php", token));
          // Own user id from the snapshot, falling back to the stored one; 0 turns off the
          // own-entry filter in fresh.
          int me = state.optInt("uid", Team.userId(c));
          boolean priv = Team.bio(c);
          // fresh still runs below when posting is not allowed, so pointers move on and entries
          // from that time are not shown later.
          boolean allowed = Notifier.allowed(c);
          NotificationManager nm = c.getSystemService(NotificationManager.class);
          if (allowed) Notifier.channel(c);

          // Wer ist heute da
          for (JSONObject q : fresh(c, "heute", state.optJSONArray("heute"), me)) {
               if (!allowed) break;
               String who = q.optString("name");
               boolean kommt = "in".equals(q.optString("op"));
               String am = q.optString("zeit");
               // Id slot 3001 to 3499 by name hash, below the question slots and above the update
               // notice; a new entry for the same person replaces the earlier one.
               nm.notify(Math.floorMod(who.hashCode(), 499) + 3001,
                         Notifier.build(c, CH, open(c, "heute", 40),
                                   who + (kommt ? " ist heute da" : " ist heute nicht da"),
                                   (am.isEmpty() ? "" : "Eingetragen um " + am + " · ")
                                             + "Tippe für „Wer ist heute da“"));
          }
          // Fragen ans Team
          List<JSONObject> fragen = fresh(c, "fragen", state.optJSONArray("fragen"), me);
          // Up to three new questions get their own notifications above 3500, more collapse into
          // one summary at 3500; with priv set the text is hidden.
          if (allowed) many(c, nm, fragen, 3500, "club", 41, "Neue Frage ans Team", "neue Fragen ans Team", priv);

          // Übergabe-Notizen: jede einzeln, älteste zuerst.
          for (JSONObject n : fresh(c, "notiz", state.optJSONArray("notizen"), me)) {
               if (!allowed) break;
               String von = n.optString("autor");
               // Note slot is 3600 plus the last two digits of the id, e.g. id 1234 gives 3634;
               // ids 34 and 134 share a slot, so the later one replaces the earlier.
               nm.notify((int) (n.optLong("id") % 100L) + 3600,
                         Notifier.build(c, CH, open(c, "heute", 42),
                                   von.isEmpty() ? "Neue Übergabe-Notiz" : "Übergabe-Notiz von " + von,
                                   priv ? "Tippe, um sie im Team-Bereich zu lesen."
                                             : n.optString("text")));
          }

          // Fragen über die Website (Posteingang)
          List<JSONObject> posteingang = fresh(c, "postfach", state.optJSONArray("postfach"), me);
          // Website questions use the same scheme starting at 3700.
          if (allowed) many(c, nm, posteingang, 3700, "faq", 43,
                    "Neue Frage über die Website", "neue Fragen über die Website", priv);

          // Anträge
          List<JSONObject> anträge = fresh(c, "antrag", state.optJSONArray("antraege"), me);
          // Requests always share slot 3800: one new request names its kind and, when dated, the
          // short date; several show only their count.
          if (allowed && !anträge.isEmpty()) {
               JSONObject a = anträge.get(0);
               String titel = anträge.size() == 1
                         ? "Neuer Antrag: " + a.optString("art")
                         : anträge.size() + " neue Anträge";
               String text = anträge.size() == 1 && !a.optString("datum").isEmpty()
                         ? "Für den " + U.shortDate(a.optString("datum")) + " · Tippe, um ihn anzusehen."
                         : "Tippe, um sie im Team-Bereich anzusehen.";
               nm.notify(3800, Notifier.build(c, CH, open(c, "antraege", 44), titel, text));
          }

          // Mitteilungen entfernen, deren Einträge nicht mehr offen sind.
          if (nm != null) {
               prune(nm, state.optJSONArray("fragen"), 3500, 90);
               prune(nm, state.optJSONArray("notizen"), 3600, 100);
               prune(nm, state.optJSONArray("postfach"), 3700, 90);
          }
     }

     /** Räumt alle alten Team-Mitteilungen, die jetzt nicht mehr offen sind. */
     static void prune(NotificationManager nm, JSONArray now, int base, int mod) {
          // A missing list gives nothing to compare with, so nothing is cancelled; an empty array
          // cancels the whole block.
          if (now == null) return;
          Set<Integer> keep = new HashSet<>();
          for (int i = 0; i < now.length(); i++) {
               JSONObject row = now.optJSONObject(i);
               if (row == null) continue;
               long id = row.optLong("id");
               // Recomputes the slot each open entry was posted under: notes use base + id % 100,
               // questions base + 1 + id % mod, e.g. question id 1234 with mod 90 gives 3565.
               keep.add(mod == 100 ? (int) (id % 100L) + base : base + 1 + (int) (id % mod));
          }
          // The summary slot at base stays while any entry of the block is still open.
          if (!keep.isEmpty()) keep.add(base);
          // Höchste belegte Nummer dieses Bereichs, ohne in den nächsten Bereich zu reichen.
          int top = mod == 100 ? base + mod - 1 : base + mod;
          try {
               for (StatusBarNotification s : nm.getActiveNotifications()) {
                    int id = s.getId();
                    if (id < base || id > top || keep.contains(id)) continue;
                    nm.cancel(id);
               }
          } catch (RuntimeException ignored) {}
     }

     /** @param base fester Mitteilungs-Platz; sind es mehr als drei, wird zusammengefasst */
     private static void many(Context c, NotificationManager nm, List<JSONObject> neu, int base,
               String tab, int rc, String titelEiner, String titelMehr, boolean priv) {
          if (neu.isEmpty()) return;
          // One PendingIntent serves every notification of this call and opens the given team tab.
          PendingIntent pi = open(c, tab, rc);
          // Over three entries become one summary at base, e.g. 5 new gives "5 neue Fragen ans
          // Team".
          if (neu.size() > 3) {
               nm.notify(base, Notifier.build(c, CH, pi,
                         neu.size() + " " + titelMehr, "Tippe, um sie im Team-Bereich zu lesen."));
               return;
          }
          for (JSONObject q : neu) {
               // Individual slots start at base + 1, so they do not overwrite the summary slot.
               nm.notify(base + 1 + (int) (q.optLong("id") % 90L),
                         Notifier.build(c, CH, pi, titelEiner,
                                   priv ? "Tippe, um sie im Team-Bereich zu lesen."
                                             : q.optString("text")));
          }
     }

     /** Neue Einträge eines Bereichs über den letzten gemeldeten Zeiger. */
     static List<JSONObject> fresh(Context c, String bereich, JSONArray rows, int me) {
          List<JSONObject> neu = new ArrayList<>();
          if (rows == null) return neu;
          SharedPreferences sp = Prefs.sp(c);
          String key = "tn:last:" + bereich;
          // -1 means no pointer yet, i.e. the first run for this area.
          long gemerkt = sp.getLong(key, -1);
          long neuste = gemerkt;
          for (int i = 0; i < rows.length(); i++) {
               JSONObject row = rows.optJSONObject(i);
               if (row == null) continue;
               long id = row.optLong("id");
               neuste = Math.max(neuste, id);
               if (gemerkt < 0) continue; // Erster Lauf: nur den Zeiger setzen
               if (id <= gemerkt) continue;
               if (me != 0 && row.optInt("uid") == me) continue; // eigener Beitrag
               // With the area switched off the entry is skipped, while the pointer above still
               // advances.
               if (topic(c, bereich)) neu.add(row);
          }
          // The pointer is written only on a first run or when a higher id appeared; e.g. stored
          // 12, rows 10, 13, 15 with 15 being own gives [13] and stores 15.
          if (gemerkt < 0 || neuste > gemerkt) sp.edit().putLong(key, Math.max(neuste, 0)).apply();
          // Ascending ids, so the oldest entry is posted first.
          neu.sort((x, y) -> Long.compare(x.optLong("id"), y.optLong("id")));
          return neu;
     }

     private static PendingIntent open(Context c, String tab, int rc) {
          // The "team" extra names the tab to open; CLEAR_TOP brings an existing MainActivity to
          // the front instead of stacking a new one.
          Intent i = new Intent(c, MainActivity.class).putExtra("team", tab)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
          // Each area passes its own request code, keeping the PendingIntents apart;
          // UPDATE_CURRENT refreshes the extra of an existing one.
          return PendingIntent.getActivity(c, rc, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
     }
}

/*
 * Checks the club's news and specials feeds for entries with IDs above the last ones stored, and
 * posts notifications for them. Sends a weekly Thursday or Friday reminder unless holidays,
 * school-holiday ranges or a posted cancellation make it pointless. The "last:<table>" and
 * "remindWeek" values in the shared preferences are the state that carries between runs. check
 * runs every notification source in turn, and remind is a separate entry point. Both end in build
 * and a NotificationManager post on the channels that channel registers.
 */
package de.ralnetix.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Notifier {

    static final String CH = "between_news";
    static final String CH_REMIND = "between_remind";

    /**
     * Array order matters: the index of each table is also the tab extra, the PendingIntent
     * request code and part of the notification ID in checkNews.
     */
    private static final String[] TABLES = {"news", "specials"};

    /** Titel/Text eines Beitrags mit Ausfall? */
    private static final Pattern ABSAGE = Pattern.compile(
        "absage|abgesagt|f(ä|ae)llt\\b.{0,40}\\baus|entf(ä|ae)llt|geschlossen|bleibt\\b.{0,30}\\bzu\\b|kein between",
        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /** Ferienzeiträume als Paare (von, bis) im Format JJJJMMTT, hartcodiert. */
    private static final int[] FERIEN = {
        20261102, 20261106, 20261118, 20261118, 20261224, 20270108, 20270208, 20270212,
        20270322, 20270402, 20270518, 20270528, 20270802, 20270913, 20271102, 20271105, 20271117, 20271117,
        20271224, 20280107, 20280228, 20280303, 20280410, 20280421, 20280606, 20280616, 20280731, 20280911,
    };

    private Notifier() {}

    /** Eigene Kanäle, eigene Einstellbarkeit in den Android-Systemeinstellungen. */
    static void channel(Context c) {
        // Without a NotificationManager no channel can be registered, so the method simply
        // returns.
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel news = new NotificationChannel(
            CH, "Neuigkeiten & Specials", NotificationManager.IMPORTANCE_DEFAULT);
        news.setDescription("Neue Beiträge und Absagen aus dem Club");
        NotificationChannel remind = new NotificationChannel(
            CH_REMIND, "Erinnerung am Freitag", NotificationManager.IMPORTANCE_DEFAULT);
        remind.setDescription("Donnerstags ab 17 Uhr: „Morgen ist Between“ (nicht in den Ferien und an Feiertagen)");
        NotificationChannel team = new NotificationChannel(
            TeamNotifier.CH, "Team", NotificationManager.IMPORTANCE_HIGH);
        team.setDescription("Nur für angemeldete Team-Mitglieder: wer heute da ist, neue Fragen, Notizen und Anträge");
        NotificationChannel answer = new NotificationChannel(
            Antworten.CH, "Antworten auf deine Fragen", NotificationManager.IMPORTANCE_HIGH);
        answer.setDescription("Wenn das Team deine anonyme Frage beantwortet hat");
        // Android allows createNotificationChannel to be called again with IDs that already exist,
        // which is why checkNews and remind call this before every post.
        nm.createNotificationChannel(news);
        nm.createNotificationChannel(remind);
        nm.createNotificationChannel(team);
        nm.createNotificationChannel(answer);
        NotificationChannel update = new NotificationChannel(
            Update.CH, "App-Updates", NotificationManager.IMPORTANCE_HIGH);
        update.setDescription("Wenn es auf der Website eine neue Version der Between-App gibt");
        nm.createNotificationChannel(update);
    }

    /** Darf die App Benachrichtigungen zeigen? */
    static boolean allowed(Context c) {
        // From API 33 posting needs the runtime permission; on older versions only the app-wide
        // switch checked below applies.
        if (Build.VERSION.SDK_INT >= 33
            && c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        return nm != null && nm.areNotificationsEnabled();
    }

    /** Höchste bekannte ID je Tabelle, damit nur WIRKLICH Neues gemeldet wird. */
    static void markSeen(Context c, String table, int maxId) {
        SharedPreferences sp = Prefs.sp(c);
        // The stored value only ever rises, so a shorter or partly deleted list cannot make old
        // entries count as new again.
        if (maxId > sp.getInt("last:" + table, -1)) {
            sp.edit().putInt("last:" + table, maxId).apply();
        }
    }

    /** Merkt sich im Hintergrund die aktuell höchsten IDs, ohne etwas zu melden. */
    static void snapshot(Context c) {
        // The application context is used because the work outlives the caller on a background
        // thread.
        Context app = c.getApplicationContext();
        Api.bg(() -> {
            for (String t : TABLES) {
                try {
                    JSONArray a = new JSONArray(Api.fetch(app, "/api/" + t + ".php"));
                    // Starting at 0 means an empty or ID-less list stores 0 as the baseline.
                    int max = 0;
                    for (int i = 0; i < a.length(); i++) {
                        max = Math.max(max, a.getJSONObject(i).optInt("id"));
                    }
                    // Each table is fetched and stored on its own, so a failing request for one
                    // table is swallowed without losing the other.
                    markSeen(app, t, max);
                } catch (Exception ignored) {}
            }
        });
    }

    /** Prüft alle Quellen für Hinweise; der erste Fehler wird am Ende weitergeworfen. */
    static void check(Context c) throws Exception {
        // Each source runs even when an earlier one threw; only the first exception is rethrown,
        // after all have run.
        Exception first = null;
        if (Prefs.notif(c)) try {
            checkNews(c);
        } catch (Exception e) {
            first = e;               // die anderen Prüfungen dürfen trotzdem laufen
        }
        if (TeamNotifier.wanted(c)) try {
            TeamNotifier.check(c);                      // nur wer im Team ist
        } catch (Exception e) {
            if (first == null) first = e;
        }
        try {
            Antworten.check(c, true);
        } catch (Exception e) {
            if (first == null) first = e;
        }
        try {
            Update.notifyCheck(c, false);
        } catch (Exception e) {
            if (first == null) first = e;
        }
        if (first != null) throw first;
    }

    static void checkNews(Context c) throws Exception {
        channel(c);
        SharedPreferences sp = Prefs.sp(c);
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        for (int t = 0; t < TABLES.length; t++) {
            String table = TABLES[t];
            JSONArray a = new JSONArray(Api.fetch(c, "/api/" + table + ".php"));
            // -1 means no baseline yet. The first run then only records the current maximum and
            // notifies nothing, so a fresh install is not flooded.
            int last = sp.getInt("last:" + table, -1);
            int max = 0;
            List<JSONObject> fresh = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                int id = o.optInt("id");
                max = Math.max(max, id);
                // Entries marked as cancellations are filtered by the user's "absage" topic
                // setting instead of the topic of their table.
                String topic = "absage".equals(o.optString("art")) ? "absage" : table;
                if (last >= 0 && id > last && Prefs.topic(c, topic)) fresh.add(o);
            }
            // The baseline is advanced before anything is posted, so entries that are filtered out
            // or blocked by missing permission are not reported later.
            sp.edit().putInt("last:" + table, Math.max(max, last)).apply();
            if (fresh.isEmpty() || !allowed(c)) continue;

            Intent open = new Intent(c, MainActivity.class)
                .putExtra("tab", t).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The request code t keeps the PendingIntents for the two tabs apart; otherwise
            // FLAG_UPDATE_CURRENT would overwrite one tab extra with the other.
            PendingIntent pi = PendingIntent.getActivity(c, t, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            String prefix = t == 0 ? "Neuigkeit: " : "Neues Special: ";
            // More than three new entries collapse into one summary with ID 1000 + t, which
            // replaces any earlier summary for that table.
            if (fresh.size() > 3) {
                String title = fresh.size() + (t == 0 ? " neue Neuigkeiten" : " neue Specials");
                nm.notify(1000 + t, build(c, CH, pi, title, "Tippe, um sie in der App zu lesen."));
            } else {
                for (JSONObject o : fresh) {
                    String pre = "absage".equals(o.optString("art")) ? "Absage: " : prefix;
                    // Per-entry IDs keep tables apart. For example, specials (t = 1) entry 42 gets
                    // 10000 + 100000 + 42 = 110042, and news entry 42 gets 10042.
                    nm.notify(10000 + t * 100000 + o.optInt("id"),
                        build(c, CH, pi, pre + o.optString("title"), o.optString("text")));
                }
            }
        }
    }

    /** Feiertag (dann fällt der Freitag-Termin aus) oder Ferienzeit? Dann bleibt die
     *  Erinnerung weg. Osterabhängige Feiertage (Karfreitag, Ostermontag,
     *  Himmelfahrt, Pfingstmontag, Fronleichnam) werden berechnet. */
    static boolean closed(Calendar day) {
        int y = day.get(Calendar.YEAR);
        int md = (day.get(Calendar.MONTH) + 1) * 100 + day.get(Calendar.DAY_OF_MONTH);
        // Dates become sortable integers so the range check is a plain comparison. For example, 25
        // March 2027 becomes 20270325.
        int date = y * 10000 + md;
        // FERIEN holds inclusive (from, to) pairs, so it is walked in steps of two.
        for (int i = 0; i < FERIEN.length; i += 2) {
            if (date >= FERIEN[i] && date <= FERIEN[i + 1]) return true;
        }
        return holiday(day);
    }

    static boolean holiday(Calendar day) {
        int m = day.get(Calendar.MONTH) + 1, d = day.get(Calendar.DAY_OF_MONTH);
        if ((m == 1 && (d == 1 || d == 6)) || (m == 5 && d == 1) || (m == 10 && d == 3)
            || (m == 11 && d == 1) || (m == 12 && (d == 25 || d == 26))) return true;
        // Offsets are days from Easter Sunday in the same year; for example, -2 is the Friday
        // before it. Comparing DAY_OF_YEAR values handles leap years, because both dates fall in
        // the same year.
        int off = day.get(Calendar.DAY_OF_YEAR) - easter(day.get(Calendar.YEAR)).get(Calendar.DAY_OF_YEAR);
        return off == -2 || off == 1 || off == 39 || off == 50 || off == 60;
    }

    /** Ostersonntag im gregorianischen Kalender. */
    private static Calendar easter(int y) {
        // Worked for 2024: a = 10, b = 20, h = 4, l = 5 and m = 0. This gives month = 123 / 31 = 3
        // and day = 123 % 31 + 1 = 31, so Easter Sunday is 31 March.
        int a = y % 19, b = y / 100, cc = y % 100, dd = b / 4, ee = b % 4,
            f = (b + 8) / 25, g = (b - f + 1) / 3,
            h = (19 * a + b - dd - g + 15) % 30, i = cc / 4, k = cc % 4,
            l = (32 + 2 * ee + 2 * i - h - k) % 7, m = (a + 11 * h + 22 * l) / 451,
            month = (h + l - 7 * m + 114) / 31, day = (h + l - 7 * m + 114) % 31 + 1;
        Calendar c = Calendar.getInstance(Locale.GERMANY);
        // clear drops the current time of day, so the result is midnight and only the date counts.
        c.clear();
        c.set(y, month - 1, day);
        return c;
    }

    /** Donnerstags ab 17 Uhr oder freitags vor 16 Uhr höchstens eine Erinnerung je Woche. */
    static void remind(Context c) {
        if (!Prefs.remind(c) || !allowed(c)) return;
        Calendar now = isoNow();
        int dow = now.get(Calendar.DAY_OF_WEEK), hour = now.get(Calendar.HOUR_OF_DAY);
        // The Thursday window covers 17:00 to 23:59 and the Friday window 00:00 to 15:59; a
        // reminder is possible in either window.
        boolean thursday = dow == Calendar.THURSDAY && hour >= 17;
        boolean friday = dow == Calendar.FRIDAY && hour < 16;
        if (!thursday && !friday) return;
        int key = weekKey(now);
        SharedPreferences sp = Prefs.sp(c);
        // The week key is stored before the holiday and cancellation checks. A week that ends up
        // silent therefore also counts as handled and is not checked again on later runs.
        if (sp.getInt("remindWeek", 0) == key) return;
        sp.edit().putInt("remindWeek", key).apply();          // je Woche genau EINE
        // Gemeint ist der kommende Freitag.
        Calendar fri = (Calendar) now.clone();
        // On Thursday the Friday to check is tomorrow; on Friday it is the current day.
        if (thursday) fri.add(Calendar.DATE, 1);
        if (closed(fri)) return;                              // Feiertag/Ferien: still
        if (cancelled(c, now)) return;                        // Absage in Beiträgen: still
        channel(c);
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        Intent open = new Intent(c, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 20 stays clear of the codes 0 and 1 used for the table tabs in checkNews.
        PendingIntent pi = PendingIntent.getActivity(c, 20, open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        if (thursday) {
            // Both texts share ID 2000, so Friday's message replaces a Thursday one that is still
            // showing.
            nm.notify(2000, build(c, CH_REMIND, pi, "Morgen ist Between",
                "Freitag 18–20 Uhr, Hallerstraße 35 in Buckenhof. Wir freuen uns auf dich!"));
        } else {
            nm.notify(2000, build(c, CH_REMIND, pi, "Heute ist Between",
                "Heute 18–20 Uhr, Hallerstraße 35 in Buckenhof. Wir freuen uns auf dich!"));
        }
    }

    private static Calendar isoNow() {
        Calendar c = Calendar.getInstance(Locale.GERMANY);
        // Monday as first day with at least four days in the first week gives ISO 8601 week
        // numbers, so Thursday and Friday fall in the same week.
        c.setMinimalDaysInFirstWeek(4);
        c.setFirstDayOfWeek(Calendar.MONDAY);
        return c;
    }

    static int weekKey(Calendar c) {
        // getWeekYear is used instead of YEAR, so days at the turn of the year keep their ISO
        // week. For example, ISO week 1 of 2027 gives 202701.
        return c.getWeekYear() * 100 + c.get(Calendar.WEEK_OF_YEAR);
    }

    /** Schon eine Erinnerung in dieser Woche geschickt? */
    static boolean remindedThisWeek(Context c) {
        return Prefs.sp(c).getInt("remindWeek", 0) == weekKey(isoNow());
    }

    /** Wurde seit dem letzten Freitagabend (20 Uhr) eine Absage gepostet?
     *  Liest nur den vorhandenen Cache, ohne Netzabfrage. */
    private static boolean cancelled(Context c, Calendar now) {
        Calendar since = (Calendar) now.clone();      // der zurückliegende Freitag
        since.set(Calendar.HOUR_OF_DAY, 20);
        since.set(Calendar.MINUTE, 0);
        since.set(Calendar.SECOND, 0);
        since.set(Calendar.MILLISECOND, 0);
        // Walks back one day at a time until it reaches a Friday at 20:00 strictly before now.
        // From Thursday 18:00 that is six days back. On Friday at 10:00 it skips the same evening
        // and goes back a week.
        while (since.get(Calendar.DAY_OF_WEEK) != Calendar.FRIDAY || !since.before(now)) {
            since.add(Calendar.DATE, -1);
        }
        long from = since.getTimeInMillis();
        for (String t : TABLES) {
            String json = Api.cached(c, "/api/" + t + ".php");
            // A table that has never been cached is skipped rather than fetched.
            if (json == null) continue;
            try {
                JSONArray a = new JSONArray(json);
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.optJSONObject(i);
                    if (o == null) continue;
                    long ts = U.parseDate(o.optString("created_at"));
                    // A timestamp of 0 does not filter the entry out, so such entries are still
                    // searched for cancellations.
                    if (ts != 0 && ts < from) continue;  // ältere Einträge zählen nicht mehr
                    // Either the explicit type or a keyword match in title plus text counts as a
                    // cancellation.
                    if ("absage".equals(o.optString("art"))
                        || ABSAGE.matcher(o.optString("title") + " " + o.optString("text")).find()) return true;
                }
            } catch (JSONException ignored) {}
        }
        return false;
    }

    static Notification build(Context c, String channel, PendingIntent pi,
                              String title, String text) {
        // Auto-cancel removes the notification on tap, and BigTextStyle lets long text be read in
        // full when the notification is expanded.
        return new Notification.Builder(c, channel)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(new Notification.BigTextStyle().bigText(text))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build();
    }
}

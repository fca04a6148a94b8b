/*
 * Exercises the app's rule helpers, some directly and some through the screen that the AppTest
 * base drives. The rules covered are the per-key send brake in Prefs, the idea text filter, the
 * step checks and payload of the room request draft, the weekly reminder timing and closed days,
 * and how cancellation notices are recognised. Each test first seeds state: stored try times, the
 * shared AntragDraft, fixture answers in fx and cached API bodies. It then reads the results back
 * through the same helpers or the recorded POST bodies. Stored preferences and the draft carry
 * over between steps inside a test, so the order of steps matters.
 */
package de.ralnetix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;

/** Die Regeln unter den Start-Karten und Mitteilungen: Bremse, Ideen-Prüfung, Antrag, Erinnerung. */
public class RulesTest extends AppTest {

    // Prefs.bremse: Mindestabstand, Stundengrenze (aufgerundet), alte und künftige Einträge zählen nicht
    @Test public void rateLimitGapAndHourlyCap() {
        // Every seeded try time below is an offset from this single reading.
        long now = System.currentTimeMillis();
        // With no stored history the call passes and records this try, so the immediate second
        // call is refused with the full 30-second gap.
        assertNull(Prefs.bremse(app, "t", 30, 5));
        assertEquals("Bitte warte noch 30 Sekunden, bevor du es noch einmal versuchst.",
                Prefs.bremse(app, "t", 30, 5));
        // Giving the try back removes it from the history, so the next call passes again.
        Prefs.bremseZurueck(app, "t");
        assertNull(Prefs.bremse(app, "t", 30, 5));

        // The last try was 12.4 s ago: 30 − 12.4 = 17.6 s remain, shown rounded up as 18.
        rl(now - 12_400);
        assertEquals("Bitte warte noch 18 Sekunden, bevor du es noch einmal versuchst.",
                Prefs.bremse(app, "t", 30, 5));
        // Five tries inside the hour reach the cap of 5, while the gap is already over because the
        // last try was 40 s ago. The oldest try leaves the window in 3,600,000 − 3,030,000 =
        // 570,000 ms, which is 9.5 minutes, shown rounded up as 10.
        rl(now - 3_030_000, now - 2_000_000, now - 1_000_000, now - 500_000, now - 40_000);
        assertEquals("Du hast in der letzten Stunde schon mehrere Nachrichten gesendet. "
                + "Bitte versuche es in etwa 10 Minuten noch einmal.", Prefs.bremse(app, "t", 30, 5));
        // One entry older than an hour and one in the future are not counted, which leaves four,
        // below the cap, so the call passes.
        rl(now - 3_700_000, now - 2_000_000, now - 1_000_000, now - 500_000, now - 40_000, now + 600_000);
        assertNull(Prefs.bremse(app, "t", 30, 5));
        // A passing call also rewrites the history: the two uncounted entries are dropped and this
        // try is appended, 4 + 1 = 5 entries.
        assertEquals(5, Prefs.sp(app).getString("rl:t", "").split(",").length);
    }

    /**
     * Replaces the whole stored history for key "t" with the given times, comma-separated.
     */
    private void rl(long... times) {
        StringBuilder b = new StringBuilder();
        for (long t : times) b.append(b.length() == 0 ? "" : ",").append(t);
        // commit writes synchronously, so the next bremse call already reads this history.
        Prefs.sp(app).edit().putString("rl:t", b.toString()).commit();
    }

    // IdeenFilter.scan: Kategorien samt Tarnschreibweisen, Kontaktdaten, Unsinn, Doppeltes; clean
    @Test public void ideaFilter() {
        // The board holds one existing idea for the duplicate check.
        List<String> board = List.of("Kinoabend mit Popcorn");
        // Each pair is an input and a fragment its refusal reason must contain. The list covers
        // disguised spellings with digits or spaced letters, contact data, too short or nonsense
        // text, all capitals, and a duplicate that differs only in case, spacing and punctuation.
        String[][] refused = {
            {"Wir machen Sex-Quiz", "nicht für Kinder geeignet"},
            {"Kicker f1ck3n wir alle", "unpassende Sprache"},
            {"s e x im Club", "nicht für Kinder geeignet"},
            {"Nacktes Wettrennen", "nicht für Kinder geeignet"},
            {"Schlägerei spielen", "Gewalt oder Waffen"},
            {"Wir trinken Wodka", "Alkohol, Drogen oder Rauchen"},
            {"Ich will mich ritzen", "116 111"},
            {"Ruf mich an 0157 1234567", "keine Telefonnummern"},
            {"Schreib mir: lea@beispiel.de", "keine Telefonnummern"},
            {"Folgt uns @between_club", "keine Telefonnummern"},
            {"Kino", "etwas genauer"},
            {"Jaaaaaa Party", "nicht nach einer richtigen Idee"},
            {"asdf Spiele", "nicht nach einer richtigen Idee"},
            {"WIR WOLLEN EINE DISCO", "Großbuchstaben"},
            {"kinoabend  mit POPCORN!!!", "schon an der Tafel"},
        };
        for (String[] r : refused) {
            String why = IdeenFilter.scan(r[0], board);
            assertTrue(r[0] + " -> " + why, why != null && why.contains(r[1]));
        }
        // These ideas must pass: words that merely contain a blocked stem, and the digits of a
        // date, which must not count as a phone number.
        for (String ok : new String[]{"Alkoholfreie Cocktails mixen", "Tiere fressen lassen im Zoo",
                "Ausflug am 01.05.2026 zum See", "Nacktschnecken im Garten suchen", "DJ-Abend mit Lichtshow"})
            assertNull(ok, IdeenFilter.scan(ok, board));
        // clean folds each run of spaces, tabs and newlines into one space and trims the ends;
        // null becomes the empty string.
        assertEquals("Kino mit Popcorn", IdeenFilter.clean("  Kino \n mit\t Popcorn  "));
        assertEquals("", IdeenFilter.clean(null));
    }

    // Antrag: jeder Schritt prüft seine Felder und markiert alle Fehler
    @Test public void antragStepValidation() {
        start();
        tap("Antrag stellen");
        // Pressing Weiter with empty fields stays on the first step and shows both missing-field
        // messages.
        tap("Weiter");
        find("Bitte gib deinen Namen ein");
        find("Bitte gib deine E-Mail-Adresse ein");
        type("Max Mustermann", "Lea Beispiel");
        type("max@example.de", "lea@beispiel");
        tap("Weiter");
        // An address with no domain ending gets its own message instead of the missing-field one.
        find("Bitte eine gültige E-Mail-Adresse eingeben");
        type("max@example.de", "lea@beispiel.de");
        tap("Weiter");

        // All five fields of the second step are empty, and each gets its message on the same
        // screen rather than one at a time.
        tap("Weiter");
        String s = screen();
        for (String m : new String[]{"Bitte wähle die Art der Veranstaltung aus", "Bitte wähle ein Datum aus",
                "Bitte gib eine Startzeit an", "Bitte gib eine Endzeit an", "Bitte gib die Teilnehmerzahl an"})
            assertTrue(m, s.contains(m));

        // The draft is a shared object, so the test sets its fields directly: a past date, an end
        // before the start, a refused head count, and the phone contact way with no number.
        AntragDraft d = AntragDraft.get();
        d.art = "Ausflug"; d.datum = "2020-01-01"; d.von = "18:00"; d.bis = "17:30"; d.teilnehmer = "600";
        d.weg = "Anruf";
        // Going back and forward shows the second step from the changed draft; the following
        // Weiter then checks it.
        tap("Zurück");
        tap("Weiter");
        tap("Weiter");
        s = screen();
        for (String m : new String[]{"Bitte wähle ein Datum ab heute", "„Bis“ muss nach „Von“ liegen",
                "Bitte gib die Teilnehmerzahl als Zahl an (z. B. 15).", "Bitte gib eine Telefonnummer an"})
            assertTrue(m, s.contains(m));
        // The draft stays on step 1, the second screen, while any field fails.
        assertEquals(1, d.step);

        // Today is accepted as a date.
        d.datum = U.today(); d.bis = "20:00"; d.teilnehmer = "25";
        type("z.B. 0157", "0157 1234567");
        tap("Weiter");
        assertEquals(2, d.step);
        find("Fast geschafft!");
    }

    // Antrag: Nutzlast aus dem Entwurf (getrimmt, nur gewählte Zusatzfelder), eine Nummer je Entwurf,
    // abgelehnte Sendungen geben ihren Versuch zurück, eine Sperre des Servers nicht
    @Test public void antragPayloadAndRefusals() throws Exception {
        // The draft is complete and already on step 2, so opening the request goes straight to the
        // last screen.
        AntragDraft d = AntragDraft.get();
        // geburtstag is filled although art is not Geburtstag, so the payload must send it empty.
        d.name = "  Lea Beispiel "; d.kontakt = " lea@example.de "; d.art = "Spieleabend"; d.geburtstag = "Tim";
        d.datum = U.today(); d.von = "17:00"; d.bis = "19:30"; d.teilnehmer = " 015";
        d.beschreibung = " Brettspiele "; d.weg = "Anruf"; d.telefon = " 0157 1234567 "; d.agb = true; d.step = 2;
        // The fixture refuses by content, with success false, not by HTTP status.
        fx.put("POST /api/submit_antrag.php", "{\"success\":false}");
        start();
        tap("Antrag stellen");
        tap("Antrag senden");
        await("Fehler beim Senden. Bitte versuche es erneut.");
        JSONObject b = posted("POST /api/submit_antrag.php");
        assertEquals("Lea Beispiel", b.getString("name"));
        assertEquals("lea@example.de", b.getString("kontakt"));
        assertEquals("", b.getString("geburtstag"));
        // " 015" arrives as "15": trimmed and without the leading zero.
        assertEquals("15", b.getString("teilnehmer"));
        assertEquals("Brettspiele", b.getString("beschreibung"));
        assertEquals("Anruf", b.getString("kontaktweg"));
        assertEquals("0157 1234567", b.getString("telefon"));
        // The hidden field goes out empty.
        assertEquals("", b.getString("_gotcha"));
        String nr = b.getString("antragsnr");
        // The number is BTW, six digits and four capital letters or digits.
        assertTrue(nr, nr.matches("BTW-\\d{6}-[A-Z0-9]{4}"));

        // The fixture now answers with status 500.
        fx.put("POST /api/submit_antrag.php", "!500{}");
        tap("Antrag senden");
        await("Auf dem Server klemmt gerade etwas");
        assertEquals(2, count("POST /api/submit_antrag.php"));
        // The retry carries the same number, since a draft keeps its number.
        assertEquals(nr, posted("POST /api/submit_antrag.php").getString("antragsnr"));

        // The error text from the 429 body is shown as it is.
        fx.put("POST /api/submit_antrag.php", "!429{\"error\":\"Zu viele Anträge heute.\"}");
        tap("Antrag senden");
        await("Zu viele Anträge heute.");
        // The 429 counted as a try, so this tap is stopped locally: there are still three POSTs,
        // and the wait message appears.
        tap("Antrag senden");
        assertEquals(3, count("POST /api/submit_antrag.php"));
        find("Bitte warte noch");
    }

    // Erinnerung: fällig Donnerstag ab 17 Uhr bis Freitag vor 16 Uhr, sonst zum nächsten Donnerstag;
    // still an Feiertagen (auch beweglichen) und in den Ferien
    @Test public void reminderDays() {
        // An hour and a day in milliseconds.
        long h = 3_600_000L, day = 24 * h;
        // A Thursday at 18:00 lies inside the window, so with no reminder sent yet the delay is 0.
        assertEquals(0, PollJob.remindDelay(at(2026, 12, 17, 18, 0), false));
        // Once a reminder is sent, the next one waits until next Thursday 17:00, 7 days minus 1
        // hour away.
        assertEquals(7 * day - h, PollJob.remindDelay(at(2026, 12, 17, 18, 0), true));
        // Friday 15:59 is still inside the window.
        assertEquals(0, PollJob.remindDelay(at(2026, 12, 18, 15, 59), false));
        // Friday 16:00 is past the window; next Thursday 17:00 is 6 days and 1 hour away.
        assertEquals(6 * day + h, PollJob.remindDelay(at(2026, 12, 18, 16, 0), false));
        // Wednesday 16:30 waits until Thursday 17:00, 1 day and 30 minutes.
        assertEquals(day + 30 * 60_000L, PollJob.remindDelay(at(2026, 12, 16, 16, 30), false));

        assertTrue(Notifier.closed(at(2026, 4, 3, 12, 0)));     // Karfreitag
        assertTrue(Notifier.closed(at(2026, 5, 14, 12, 0)));    // Christi Himmelfahrt
        assertTrue(Notifier.closed(at(2026, 6, 4, 12, 0)));     // Fronleichnam
        assertTrue(Notifier.closed(at(2026, 10, 3, 12, 0)));
        assertTrue(Notifier.closed(at(2026, 11, 6, 12, 0)));    // letzter Tag der Herbstferien
        assertTrue(Notifier.closed(at(2027, 1, 8, 12, 0)));
        // These ordinary days close to the closed ones must stay open.
        assertFalse(Notifier.closed(at(2026, 4, 10, 12, 0)));
        assertFalse(Notifier.closed(at(2026, 5, 15, 12, 0)));
        assertFalse(Notifier.closed(at(2026, 11, 13, 12, 0)));
        assertFalse(Notifier.closed(at(2027, 1, 15, 12, 0)));
    }

    /**
     * Builds a calendar in Berlin time. clear() zeroes seconds and milliseconds so that delays
     * compare exactly, and m − 1 turns the 1-based month into Calendar's 0-based field.
     */
    private static Calendar at(int y, int m, int d, int hh, int mm) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"), Locale.GERMANY);
        c.clear();
        c.set(y, m - 1, d, hh, mm);
        return c;
    }

    // Absagen: Art "absage" hat ein eigenes Thema und eigenen Titel; eine Absage seit dem letzten
    // Freitagabend (Art oder Wortlaut) hält die Erinnerung zurück
    @Test public void cancellationDetection() throws Exception {
        // Without this permission no notification would be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With both pointers at 1, ids 2 and 3 count as new.
        Notifier.markSeen(app, "news", 1);
        Notifier.markSeen(app, "specials", 1);
        // The news topic is off, so the plain item 2 must stay silent; the absage item is still
        // posted under its own topic with the "Absage: " title.
        Prefs.setTopic(app, "news", false);
        fx.put("/api/news.php", "[{\"id\":3,\"title\":\"Heute kein Treffen\",\"text\":\"Leider\",\"art\":\"absage\"},"
                + "{\"id\":2,\"title\":\"Neue Spiele\",\"text\":\"Uno\"}]");
        fx.put("/api/specials.php", "[]");
        Notifier.checkNews(app);
        StringBuilder n = new StringBuilder();
        // Collects the title of each posted notification, one per line.
        for (Notification x : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            n.append(x.extras.getCharSequence(Notification.EXTRA_TITLE)).append('\n');
        assertEquals("Absage: Heute kein Treffen\n", n.toString());

        // cancelled is private, so it is called through reflection with a fixed Thursday evening.
        Method cancelled = Notifier.class.getDeclaredMethod("cancelled", Context.class, Calendar.class);
        cancelled.setAccessible(true);
        Calendar thu = at(2026, 12, 17, 18, 0);       // zählt ab Freitag, 11.12., 20 Uhr
        // News is emptied so that each case rests on its specials entry alone.
        Api.keep(app, "/api/news.php", "[]");
        // The cases are an ordinary entry, art absage within the week, cancelling words in the
        // text, cancelling words posted an hour before the window opens, and an entry with no
        // creation time, which counts.
        String[][] cases = {
            {"{\"title\":\"Kinoabend\",\"text\":\"Popcorn\",\"created_at\":\"2026-12-14T10:00:00+01:00\"}", "false"},
            {"{\"title\":\"Info\",\"text\":\"-\",\"art\":\"absage\",\"created_at\":\"2026-12-15T10:00:00+01:00\"}", "true"},
            {"{\"title\":\"Freitag\",\"text\":\"Das Between fällt diese Woche leider aus\",\"created_at\":\"2026-12-14T10:00:00+01:00\"}", "true"},
            {"{\"title\":\"Das Between bleibt am Freitag zu\",\"text\":\"\",\"created_at\":\"2026-12-11T19:00:00+01:00\"}", "false"},
            {"{\"title\":\"Heute geschlossen\",\"text\":\"\",\"created_at\":\"\"}", "true"},
        };
        for (String[] c : cases) {
            // The cached specials body is replaced for each case.
            Api.keep(app, "/api/specials.php", "[" + c[0] + "]");
            assertEquals(c[0], Boolean.valueOf(c[1]), cancelled.invoke(null, app, thu));
        }
    }
}

/*
 * Tests the rules behind the team area through the AppTest base and the TeamTest helpers. It
 * checks how the cash book is parsed, sorted, summed in cents and entered, and the per-topic
 * pointers and cleanup of team notifications. It also covers storing and switching several
 * accounts, the unsaved-changes prompt in the site editor, the fingerprint lock, and login and
 * registration errors. Accounts are put in place with Team.store or Team.add and read back through
 * Team, Prefs and Api.token. Later steps in a test depend on the state the earlier ones leave.
 */
package de.ralnetix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Regeln, auf denen die Team-Abläufe ruhen: Kasse, Mitteilungs-Zeiger, Konten, Rückfrage beim Verlassen. */
public class TeamRulesTest extends AppTest {

    /**
     * Login, registration and logout all post to this endpoint.
     */
    static final String AUTH = "POST /api/app_auth.php";

    // TeamKasse: Sortierung, Summen in Cent, Vorzeichen; die Betragseingabe im Formular
    @Test public void kasseSumsAndAmounts() throws Exception {
        // Four entries are objects; the bare string "kaputt" is skipped, so four remain.
        List<JSONObject> book = TeamKasse.list("[{\"id\":1,\"datum\":\"2026-02-01\",\"betrag\":0},"
                + "{\"id\":2,\"datum\":\"2026-03-05\",\"betrag\":-1234.56},{\"id\":3,\"datum\":\"2026-03-02\",\"betrag\":12.345},"
                + "{\"id\":4,\"datum\":\"2026-02-01\",\"betrag\":\"NaN\"},\"kaputt\"]");
        assertEquals(4, book.size());
        assertEquals(2, book.get(0).optInt("id"));   // neuestes Datum zuerst
        assertEquals(4, book.get(2).optInt("id"));   // gleicher Tag: höhere id zuerst
        // Sums are in cents: income 12.345 becomes 1235 after rounding, expense −1234.56 becomes
        // −123456, and the zero and NaN entries add nothing.
        assertArrayEquals(new long[]{1235, -123456}, TeamKasse.sums(book));
        // German separators and a real minus sign, U+2212.
        assertEquals("\u22121.234,56 €", TeamKasse.eur(-123456, false));
        assertEquals("+12,35 €", TeamKasse.eur(1235, true));
        // Zero carries no sign even when a sign is requested.
        assertEquals("0,00 €", TeamKasse.eur(0, true));

        fx.put("POST /api/kasse.php", "{}");
        // An editor with kasse rights, so the form may post.
        Team.store(app, "tok1", TeamTest.me(1, "Mia", "editor", "kasse_sehen", "kasse"));
        start();
        // {Eingabe, Einnahme?, gesendeter Betrag}
        for (Object[] c : new Object[][]{{"12.50", true, 12.5}, {"1.250", true, 1250.0}, {"3,5", false, -3.5}}) {
            // Traced per case: "12.50" is sent as 12.5 but "1.250" as 1250, "3,5" reads the comma
            // as a decimal mark, and leaving Einnahme untapped sends the amount negative.
            TeamKasse.edit(act, null, null);
            type("z. B. 12,50", (String) c[0]);
            type("z. B. Getränke", "Test");
            if ((Boolean) c[1]) tap("Einnahme");
            tap("Buchung speichern");
            // A delta of 0 demands the exact value.
            assertEquals(c[0].toString(), (Double) c[2], posted("POST /api/kasse.php").getDouble("betrag"), 0);
        }
        // Cleared so that sent below sees only this attempt.
        posts.clear();
        TeamKasse.edit(act, null, null);
        type("z. B. 12,50", "0");
        type("z. B. Getränke", "Test");
        tap("Buchung speichern");
        // A zero amount is refused locally.
        TeamTest.shows(this, "Bitte einen Betrag über 0 eingeben.");
        assertNull(sent("POST /api/kasse.php"));
    }

    /**
     * The ids in list order as a string, for compact comparisons.
     */
    private static String ids(List<JSONObject> l) {
        List<Long> out = new ArrayList<>();
        for (JSONObject o : l) out.add(o.optLong("id"));
        return out.toString();
    }

    // TeamNotifier: erster Lauf setzt nur den Zeiger; eigene und stumme Einträge werden nie gemeldet;
    // prune räumt nur im eigenen Bereich, was nicht mehr offen ist
    @Test public void notifierFreshAndPrune() throws Exception {
        // The first run for a topic reports nothing and only moves the pointer to the highest id,
        // 5.
        assertTrue(TeamNotifier.fresh(app, "fragen", new JSONArray("[{\"id\":3,\"uid\":2},{\"id\":5,\"uid\":2}]"), 1).isEmpty());
        JSONArray next = new JSONArray("[{\"id\":9,\"uid\":2},{\"id\":3,\"uid\":2},{\"id\":6,\"uid\":1},{\"id\":7,\"uid\":2}]");
        // Of 9, 3, 6 and 7: 3 is not above 5, and 6 belongs to user 1, the viewer, so 7 and 9 are
        // reported in ascending order.
        assertEquals("[7, 9]", ids(TeamNotifier.fresh(app, "fragen", next, 1)));
        // The pointer now stands at 9, so the same list yields nothing.
        assertTrue(TeamNotifier.fresh(app, "fragen", next, 1).isEmpty());
        JSONArray muted = new JSONArray("[{\"id\":10,\"uid\":2}]");
        TeamNotifier.setTopic(app, "fragen", false);
        assertTrue(TeamNotifier.fresh(app, "fragen", muted, 1).isEmpty());
        TeamNotifier.setTopic(app, "fragen", true);
        // The pointer advanced to 10 while muted, so unmuting does not bring the entry back.
        assertTrue(TeamNotifier.fresh(app, "fragen", muted, 1).isEmpty());
        // Leerer erster Lauf zählt als Lauf; ohne bekannte eigene id (0) ist nichts „eigen“.
        assertTrue(TeamNotifier.fresh(app, "notiz", new JSONArray(), 0).isEmpty());
        // With own id 0, uid 1 counts as someone else and is reported.
        assertEquals("[1]", ids(TeamNotifier.fresh(app, "notiz", new JSONArray("[{\"id\":1,\"uid\":1}]"), 0)));

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Seven ids are posted, some inside and some outside the blocks pruned below.
        for (int id : new int[]{3500, 3505, 3510, 3590, 3591, 3605, 3650}) nm.notify(id, new Notification());
        // With base 3500 and size 90 this call cancels 3510 and 3590 and keeps 3500, 3505, 3591
        // and the 36xx ids.
        TeamNotifier.prune(nm, new JSONArray("[{\"id\":4}]"), 3500, 90);
        assertEquals("[3500, 3505, 3591, 3605, 3650]", active(nm));
        // The 3600 block call cancels only 3650; the null list on the next line changes nothing.
        TeamNotifier.prune(nm, new JSONArray("[{\"id\":105}]"), 3600, 100);
        TeamNotifier.prune(nm, null, 3500, 90);
        assertEquals("[3500, 3505, 3591, 3605]", active(nm));
        // An empty list clears the remaining 3500 and 3505, while 3591 and 3605 stay.
        TeamNotifier.prune(nm, new JSONArray(), 3500, 90);
        assertEquals("[3591, 3605]", active(nm));
    }

    /**
     * Ids of the active notifications, sorted by the TreeSet.
     */
    private static String active(NotificationManager nm) {
        TreeSet<Integer> s = new TreeSet<>();
        for (StatusBarNotification n : nm.getActiveNotifications()) s.add(n.getId());
        return s.toString();
    }

    // Team: Konten hinzufügen, erneut anmelden, wechseln, abwerfen; höchstens fünf
    @Test public void accountSwitching() throws Exception {
        // Logout posts succeed.
        fx.put(AUTH, "{}");
        Team.store(app, "t1", TeamTest.me(1, "Mia", "admin"));
        Team.on(app);
        // A notification pointer stored for the first account.
        Prefs.sp(app).edit().putLong("tn:last:fragen", 9).apply();
        Team.add(app, "t2", TeamTest.me(2, "Ben", "editor", "einkauf", "kasse,x", ""));
        idle(300);
        // Adding makes the new account active and moves Mia into others.
        assertEquals("Ben", Team.name(app));
        assertEquals("t2", Api.token);
        assertTrue(Team.can(app, "einkauf"));
        assertFalse(Team.can(app, "kasse"));
        assertFalse(Team.admin(app));
        assertEquals(-1, Prefs.sp(app).getLong("tn:last:fragen", -1));   // andere Person: Zeiger vergessen
        assertEquals("t1", Team.others(app).get(0).optString("token"));
        // Switching to a different person sends no request.
        assertNull(sent(AUTH));
        // Dasselbe Konto mit neuem Token: das alte endet auf dem Server, kein Doppel.
        Team.add(app, "t3", TeamTest.me(2, "Ben", "editor", "einkauf"));
        idle(300);
        assertEquals("logout", posted(AUTH).getString("action"));
        assertEquals(1, Team.others(app).size());
        posts.clear();
        // Adding the identical token again sends no logout.
        Team.add(app, "t3", TeamTest.me(2, "Ben", "editor", "einkauf"));
        idle(300);
        assertNull(sent(AUTH));

        // 1 matches Mia's stored id; 99 matches no stored account.
        assertFalse(Team.switchTo(app, 99));
        assertTrue(Team.switchTo(app, 1));
        assertEquals("t1", Api.token);
        assertTrue(Team.admin(app));
        assertEquals("t3", Team.others(app).get(0).optString("token"));

        // Dropping the active account makes the remaining one active.
        assertTrue(Team.dropActive(app));
        assertEquals("Ben", Team.name(app));
        assertEquals("t3", Api.token);
        assertTrue(Team.others(app).isEmpty());
        // With no other account left, dropping empties the store and clears the token.
        assertFalse(Team.dropActive(app));
        assertFalse(Team.has(app));
        assertNull(Api.token);

        Team.store(app, "t1", TeamTest.me(1, "Mia", "admin"));
        // The active account plus four others reach the limit of five.
        for (int i = 2; i <= 5; i++) {
            assertTrue(Team.canAdd(app));
            Team.add(app, "t" + i, TeamTest.me(i, "P" + i, "editor"));
        }
        assertFalse(Team.canAdd(app));
        assertEquals(4, Team.others(app).size());
    }

    // TeamSite.guard: ein geänderter, nicht gespeicherter Eintrag fragt beim Zurück nach;
    // nach dem Speichern schließt der Editor ohne Frage
    @Test public void editorGuard() throws Exception {
        fx.put("/api/news.php", "[{\"id\":7,\"title\":\"Kicker-Turnier\",\"text\":\"Am Freitag\"}]");
        fx.put("POST /api/news.php", "{}");
        TeamTest.enter(this, "editor", "news");
        tap("Website");
        tap("Neuigkeiten");
        tap("Kicker-Turnier");
        // An unchanged editor closes on back without any prompt.
        act.onBackPressed();
        idle(1000);
        assertNull(TeamTest.dialog());
        assertFalse(screen().contains("Neuigkeit bearbeiten"));

        tap("Kicker-Turnier");
        type("Überschrift", "Kicker-Turnier am Freitag");
        // After an edit, back asks before discarding.
        act.onBackPressed();
        idle(1000);
        AlertDialog d = TeamTest.dialog();
        assertNotNull(d);
        assertEquals("Änderungen verwerfen?", shadowOf(d).getTitle().toString());
        TeamTest.shows(this, "Neuigkeit bearbeiten");
        // Confirming discards: the editor closes and nothing is posted.
        TeamTest.ok(this);
        assertFalse(screen().contains("Neuigkeit bearbeiten"));
        assertNull(sent("POST /api/news.php"));

        tap("Kicker-Turnier");
        type("Überschrift", "Kicker-Turnier am Freitag");
        // Saving posts an update and closes the editor without a prompt.
        tap("Speichern");
        JSONObject b = posted("POST /api/news.php");
        assertEquals("update", b.getString("action"));
        assertEquals(7, b.getInt("id"));
        assertEquals("Kicker-Turnier am Freitag", b.getString("title"));
        assertNull(TeamTest.dialog());
        assertFalse(screen().contains("Neuigkeit bearbeiten"));
    }

    // Fingerabdruck-Sperre: einschalten nur nach Bestätigung; im Hintergrund gesperrt; Abbruch öffnet nichts
    @Test public void fingerprintLock() throws Exception {
        List<String> asked = new ArrayList<>();
        boolean[] pass = {true};
        // The hook stands in for the system prompt, recording each title and answering with
        // pass[0].
        TeamAuth.promptForTest = t -> { asked.add(t); return pass[0]; };
        try {
            TeamTest.enter(this, "editor");
            tap("Ich");
            tap("Mit Fingerabdruck sperren");
            assertTrue(Team.bio(app));
            assertEquals("[Fingerabdruck bestätigen]", asked.toString());
            // Sending the activity to the background and back locks the team area.
            ctl.pause().stop().restart().resume();
            idle(1000);
            assertFalse(screen().contains("Nur fürs Team"));
            assertFalse(Team.on(app));
            // A failed prompt keeps the lock in place.
            pass[0] = false;
            tap("Team-Bereich");
            assertEquals("Team entsperren", asked.get(asked.size() - 1));
            assertFalse(screen().contains("Nur fürs Team"));
            pass[0] = true;
            tap("Team-Bereich");
            TeamTest.shows(this, "Nur fürs Team");
            // Unlocking restores the stored token.
            assertEquals("tok1", Api.token);
        } finally {
            // Resetting the hook lets later tests use the real prompt.
            TeamAuth.promptForTest = null;
        }
    }

    // Anmelden/Konto erstellen: leere Felder und lokale Prüfung senden nichts; 401 = falsche Daten;
    // Server-Code "invite" zeigt den Server-Text; Erfolg meldet an
    @Test public void loginAndRegisterErrors() throws Exception {
        start();
        tap("Mehr");
        tap("Team-Bereich");
        tap("Anmelden");
        // Empty fields give a message and send no request.
        TeamTest.shows(this, "Bitte Benutzername oder E-Mail und Passwort eintragen.");
        assertNull(sent(AUTH));
        // A 401 is shown as wrong credentials.
        fx.put(AUTH, "!401{}");
        type("Benutzername oder E-Mail", "mia");
        type("Passwort", "falsch123");
        tap("Anmelden");
        TeamTest.shows(this, "Benutzername oder Passwort stimmt nicht.");

        tap("Neu im Team? Konto erstellen");
        type("Team-Passwort", "falsch");
        type("Vorname", "Lena");
        TeamTest.typeTop(this, "Benutzername", "lena");
        TeamTest.typeTop(this, "E-Mail", "lena@club.example");
        // Passwords that are too short are refused locally.
        type("Passwort (mindestens", "kurz");
        type("Passwort wiederholen", "kurz");
        posts.clear();
        tap("Konto erstellen");
        TeamTest.shows(this, "Das Passwort braucht mindestens 8 Zeichen.");
        assertNull(sent(AUTH));
        type("Passwort (mindestens", "geheim123");
        type("Passwort wiederholen", "geheim123");
        // A 403 with code invite shows the server's text as it is.
        fx.put(AUTH, "!403{\"error\":\"Das Team-Passwort ist falsch.\",\"code\":\"invite\"}");
        tap("Konto erstellen");
        TeamTest.shows(this, "Das Team-Passwort ist falsch.");
        JSONObject b = posted(AUTH);
        assertEquals("register", b.getString("action"));
        assertEquals("Lena", b.getString("name"));
        // A successful answer signs Lena in.
        fx.put(AUTH, TeamTest.auth(3, "Lena", "editor"));
        type("Team-Passwort", "richtig");
        tap("Konto erstellen");
        assertEquals("Lena", Team.name(app));
        TeamTest.shows(this, "Lena!");
    }
}

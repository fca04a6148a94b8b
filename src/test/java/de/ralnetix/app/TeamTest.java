/*
 * Robolectric walk-throughs of each team-area task. Each test registers canned server replies in
 * fx, keyed by a path with or without a "POST " prefix. It then drives the UI by visible text,
 * field hint or content description, and checks both the JSON bodies the app posted and the text
 * on screen. The static helpers at the top build a signed-in user, open the team area with a
 * stored session, and handle the latest dialog, the topmost field with a given hint and
 * screen-text checks. The header says TeamRulesTest reuses these helpers.
 */
package de.ralnetix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Team-Bereich: je Aufgabe ein kurzer Durchlauf, wie ihn das Team macht. */
public class TeamTest extends AppTest {

    // ---- gemeinsame Hilfen (auch für TeamRulesTest) ----

    static JSONObject me(int id, String name, String role, String... rights) throws Exception {
        return new JSONObject().put("id", id).put("username", name.toLowerCase())
                .put("email", name.toLowerCase() + "@club.example").put("role", role)
                .put("rights", new JSONArray(rights)).put("profile", new JSONObject().put("name", name));
    }

    /**
     * The token is "tok" plus the id, so id 2 gives "tok2". loginAddSwitchLogout compares
     * Api.token against these values to tell which account is active.
     */
    static String auth(int id, String name, String role, String... rights) throws Exception {
        return new JSONObject().put("token", "tok" + id).put("me", me(id, name, role, rights)).toString();
    }

    /** Mia (id 1) ist angemeldet; die App startet, Mehr → Team-Bereich. */
    static void enter(AppTest t, String role, String... rights) throws Exception {
        // The session is stored and marked unlocked before start(), so the app comes up already
        // signed in as Mia with token tok1. Tests must register their fixtures before calling
        // enter, because the first team screen loads right after the last tap.
        Team.store(t.app, "tok1", me(1, "Mia", role, rights));
        Team.setUnlocked(true);
        t.start();
        t.tap("Mehr");
        t.tap("Team-Bereich");
    }

    /**
     * ShadowAlertDialog keeps returning a dialog after it is dismissed. The isShowing check makes
     * a closed dialog count as none, which assertNull(dialog()) in profile relies on.
     */
    static AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Bestätigt den offenen Dialog. */
    static void ok(AppTest t) {
        // The assertion gives a readable message instead of a NullPointerException when nothing is
        // open. The idle after the click gives the confirmed action time before callers look at
        // posted requests.
        assertNotNull("kein Dialog offen", dialog());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        t.idle(1500);
    }

    /** Schreibt in das oberste sichtbare Feld mit genau diesem Hinweis (Bildschirme liegen übereinander). */
    static void typeTop(AppTest t, String hint, String text) {
        // hit is overwritten on every match, so the last shown EditText in traversal order with
        // exactly this hint wins. Later children are drawn over earlier ones, so that is the field
        // on the topmost of the stacked screens.
        EditText hit = null;
        for (View v : all(t.act.getWindow().getDecorView(), new ArrayList<>()))
            if (v.isShown() && v instanceof EditText e && e.getHint() != null && hint.equals(e.getHint().toString())) hit = e;
        assertNotNull("kein Feld: " + hint, hit);
        hit.setText(text);
    }

    /** Tippt die sichtbare Ansicht mit genau dieser Beschreibung für Screenreader an. */
    static void press(AppTest t, String desc) {
        // Used for controls found by their screen-reader description rather than by visible text,
        // such as the "Auf die Liste" control in lists.
        t.desc(desc).performClick();
        t.idle(1500);
    }

    static void shows(AppTest t, String... texts) {
        // The screen is read once, and each expected text becomes its own assertion message, so a
        // failure names the exact missing string.
        String s = t.screen();
        for (String x : texts) assertTrue(x, s.contains(x));
    }

    // Anmelden, Fingerabdruck-Sperre, weiteres Konto, wechseln, abmelden
    @Test public void loginAddSwitchLogout() throws Exception {
        List<String> asked = new ArrayList<>();
        // Replaces the biometric prompt with a recorder of prompt texts. The flow continues as if
        // confirmed, and the test can assert which prompts were asked.
        TeamAuth.promptForTest = t -> asked.add(t);
        try {
            start();
            tap("Mehr");
            tap("Team-Bereich");
            shows(this, "Team-Login");
            // The login reply must be registered before Anmelden is tapped, because the tap sends
            // the request at once.
            fx.put("POST /api/app_auth.php", auth(1, "Mia", "editor"));
            type("Benutzername oder E-Mail", "mia");
            type("Passwort", "geheim123");
            tap("Anmelden");
            JSONObject b = posted("POST /api/app_auth.php");
            assertEquals("login", b.getString("action"));
            assertEquals("mia", b.getString("user"));
            shows(this, "Nur fürs Team", "Mia!");
            // Nach der Anmeldung wird die Sperre angeboten.
            idle(1500);
            tap("Ja, aktivieren");
            assertEquals("[Fingerabdruck bestätigen]", asked.toString());
            assertTrue(Team.bio(app));
            // Zweites Konto dazu: Mia bleibt auf dem Gerät.
            tap("Ich");
            tap("Weiteres Konto hinzufügen");
            // Registering Ben's reply replaces Mia's under the same key, so this second login
            // receives tok2 while Mia's account stays stored.
            fx.put("POST /api/app_auth.php", auth(2, "Ben", "editor"));
            type("Benutzername oder E-Mail", "ben");
            type("Passwort", "geheim456");
            tap("Anmelden");
            assertEquals("tok2", Api.token);
            shows(this, "Ben!");
            // Switching accounts asks the prompt again with the switch label as its text, then
            // restores Mia's token tok1.
            tap("Zu „Mia“ wechseln");
            assertEquals("Zu „Mia“ wechseln", asked.get(asked.size() - 1));
            assertEquals("tok1", Api.token);
            shows(this, "Mia!");
            // Abmelden: Mias Sitzung endet auf dem Server, Ben übernimmt.
            posts.clear();
            tap("„Mia“ abmelden");
            assertEquals("logout", posted("POST /api/app_auth.php").getString("action"));
            assertEquals("tok2", Api.token);
            shows(this, "Ben!");
            // With only Ben left, Abmelden ends the last session: Team.has turns false and the
            // team-only content disappears.
            tap("Abmelden");
            assertEquals("Abgemeldet", snack());
            assertFalse(Team.has(app));
            assertFalse(screen().contains("Nur fürs Team"));
        } finally {
            // Reset in finally so a failed assertion does not leave the recorder in this static
            // field for other tests.
            TeamAuth.promptForTest = null;
        }
    }

    // Heute – Zähl-Kacheln, wer ist da, Übergabe-Notiz, Aufschließ-Plan
    @Test public void today() throws Exception {
        // heute wie vom Server: neueste zuerst; je Name zählt die höchste id.
        fx.put("/api/team_stand.php", "{\"uid\":1,\"heute\":[{\"id\":3,\"name\":\"Ben\",\"op\":\"out\"},"
                + "{\"id\":2,\"name\":\"Ben\",\"op\":\"in\"},{\"id\":1,\"name\":\"Anna\",\"op\":\"in\"}],"
                + "\"fragen\":[{\"id\":1},{\"id\":2}],\"postfach\":[{\"id\":1}],\"antraege\":[{\"id\":1},{\"id\":2},{\"id\":3}]}");
        // The presence list carries Anna as here and Ben as away. The stand reply above has Ben's
        // newest entry (id 3) as "out", so only Anna counts toward "1 heute da".
        fx.put("/api/team_heute.php?alle=1", "{\"namen\":[\"Anna\"],\"weg\":[\"Ben\"]}");
        fx.put("/api/uebergabe.php", "[{\"id\":4,\"text\":\"Schlüssel liegt bei Ben\",\"autor\":\"Ben\",\"datum\":\"2026-07-10\"}]");
        fx.put("/api/aufschliessen.php", "[{\"datum\":\"2026-07-17\",\"person\":\"Lena\",\"vertretung\":\"Tom\"}]");
        fx.put("POST /api/team_heute.php", "{}");
        fx.put("POST /api/uebergabe.php", "{}");
        enter(this, "editor", "fragen", "antraege");
        // The tiles count array lengths from team_stand.php: antraege 3, fragen 2, postfach 1
        // (shown as website questions).
        shows(this, "3 Anträge offen", "2 Fragen ans Team", "1 Fragen über die Website", "1 heute da",
                "Anna ist heute da", "Ben ist heute nicht da", "Schlüssel liegt bei Ben", "Lena", "Vertretung: Tom");
        // The check-in body carries op "in" and the profile name Mia taken from me().
        tap("Ich bin da");
        JSONObject b = posted("POST /api/team_heute.php");
        assertEquals("in", b.getString("op"));
        assertEquals("Mia", b.getString("name"));
        // The handover note is posted with the typed text and the signed-in name as autor.
        tap("Notiz für nächsten Freitag");
        type("Was soll das nächste Team wissen?", "Getränke auffüllen");
        tap("Speichern");
        b = posted("POST /api/uebergabe.php");
        assertEquals("Getränke auffüllen", b.getString("text"));
        assertEquals("Mia", b.getString("autor"));
    }

    // Listen – Einkaufsliste und Kassenbuch
    @Test public void lists() throws Exception {
        // Both cash entries are dated today, whatever day the test runs.
        String today = LocalDate.now().toString();
        // Only Milch is open; Chips is erledigt and Cola is weg, so the list shows "1 offen". Cola
        // appears as "+ Cola" instead.
        fx.put("/api/einkauf.php", "[{\"id\":1,\"text\":\"Milch\",\"von\":\"Ben\",\"fast_leer\":true},"
                + "{\"id\":2,\"text\":\"Chips\",\"erledigt\":true},{\"id\":3,\"text\":\"Cola\",\"weg\":true}]");
        fx.put("/api/kasse.php", "[{\"id\":1,\"datum\":\"" + today + "\",\"betrag\":25.5,\"text\":\"Spende Eltern\"},"
                + "{\"id\":2,\"datum\":\"" + today + "\",\"betrag\":-10,\"text\":\"Getränke\"}]");
        fx.put("POST /api/einkauf.php", "{}");
        fx.put("POST /api/kasse.php", "{}");
        enter(this, "editor", "einkauf", "kasse_sehen", "kasse");
        tap("Listen");
        // The balance is 25.5 + (−10) = 15.50, shown as "15,50 €". Single entries carry an
        // explicit sign, and the negative one uses "−" (U+2212), not a hyphen.
        shows(this, "Milch", "fast leer · von Ben", "1 offen", "+ Cola", "15,50 €", "+25,50 €", "−10,00 €", "Spende Eltern");
        type("Was fehlt?", "Brot");
        press(this, "Auf die Liste");
        JSONObject b = posted("POST /api/einkauf.php");
        assertEquals("add", b.getString("op"));
        assertEquals("Brot", b.getString("text"));
        assertEquals("Mia", b.getString("von"));
        tap("Buchung eintragen");
        type("z. B. 12,50", "12,50");   // mit Komma, wie auf einem deutschen Handy
        type("z. B. Getränke bei Edeka", "Chips");
        tap("Buchung speichern");
        b = posted("POST /api/kasse.php");
        // "12,50" arrives as −12.5. The comma is read as the decimal separator, and with no sign
        // chosen the entry is booked as an expense.
        assertEquals(-12.5, b.getDouble("betrag"), 0);
        assertEquals("Chips", b.getString("text"));
        // Saving closes the form, so its title is no longer on screen.
        assertFalse(screen().contains("Neue Buchung"));
    }

    // Website – Neuigkeit veröffentlichen, offene Fragen als Zahl am Eintrag
    @Test public void websiteNews() throws Exception {
        // The entry label adds both arrays: one postfach item plus one fragen item gives "2
        // offen".
        fx.put("/api/team_stand.php", "{\"postfach\":[{\"id\":1}],\"fragen\":[{\"id\":2}]}");
        fx.put("/api/news.php", "[{\"id\":7,\"title\":\"Kicker-Turnier\",\"text\":\"Am Freitag\",\"created_at\":\"2026-07-01T18:00:00+02:00\"}]");
        fx.put("POST /api/news.php", "{}");
        enter(this, "editor", "news", "fragen");
        tap("Website");
        shows(this, "FAQ & Fragen, 2 offen");
        tap("Neuigkeiten");
        shows(this, "1 Meldung", "Kicker-Turnier");
        tap("Neue Neuigkeit");
        type("Überschrift", "Pizza-Abend");
        type("Was gibt es Neues?", "Freitag gibt es Pizza");
        tap("Veröffentlichen");
        // Publishing first asks for confirmation; nothing reaches news.php until ok() presses the
        // positive button.
        assertNull(sent("POST /api/news.php"));
        ok(this);
        JSONObject b = posted("POST /api/news.php");
        assertEquals("create", b.getString("action"));
        assertEquals("Pizza-Abend", b.getString("title"));
        assertEquals("Freitag gibt es Pizza", b.getString("text"));
    }

    // Website – FAQ und Fragen über die Website
    @Test public void websiteFaq() throws Exception {
        // inbox holds questions from the website. Together with question 5 from frage.php, which
        // has an empty answer, this gives "2 offene Fragen".
        fx.put("/api/faq.php", "{\"items\":[{\"id\":1,\"question\":\"Was kostet es?\",\"answer\":\"Nichts\",\"shown\":true,\"pos\":1}],"
                + "\"inbox\":[{\"id\":9,\"question\":\"Gibt es WLAN?\",\"created_at\":\"2026-07-01T10:00:00+02:00\"}]}");
        fx.put("/api/frage.php", "[{\"id\":5,\"text\":\"Darf ich Freunde mitbringen?\",\"datum\":\"2026-07-02\",\"antwort\":\"\"},"
                + "{\"id\":6,\"text\":\"Schon erledigt\",\"datum\":\"2026-07-02\",\"antwort\":\"Ja\"}]");
        fx.put("POST /api/faq.php", "{\"shown\":true}");
        enter(this, "editor", "fragen");
        tap("Website");
        tap("FAQ & Fragen");
        shows(this, "2 offene Fragen", "„Gibt es WLAN?“", "„Darf ich Freunde mitbringen?“", "Was kostet es?", "1 von 10 sichtbar");
        // Question 6 already has the answer "Ja", so it is left out of the open list.
        assertFalse(screen().contains("Schon erledigt"));
        tap("Beantworten");   // die ältere: die Website-Frage
        type("Antwort", "Ja, kostenlos");
        tap("Antwort speichern");
        JSONObject b = posted("POST /api/faq.php");
        assertEquals("answer", b.getString("action"));
        assertEquals(9, b.getInt("question_id"));
        assertEquals("Ja, kostenlos", b.getString("answer"));
        // The answer is sent for website question 9 with shown true, which publishes it as a
        // visible FAQ entry.
        assertTrue(b.getBoolean("shown"));
    }

    // Website – Ideen-Tafel aufräumen
    @Test public void websiteIdeas() throws Exception {
        fx.put("/api/ideen.php", "[{\"id\":3,\"text\":\"Kicker-Turnier\",\"likes\":1,\"c\":2},{\"id\":4,\"text\":\"Pizza-Party\",\"likes\":5,\"c\":1}]");
        fx.put("POST /api/ideen.php", "{}");
        enter(this, "editor", "ideen");
        tap("Website");
        tap("Ideen-Tafel");
        String s = screen();
        assertTrue(s.contains("2 Ideen"));
        // lastIndexOf compares where each title last appears on screen. Pizza-Party (5 likes) must
        // come before Kicker-Turnier (1 like).
        assertTrue(s.lastIndexOf("Pizza-Party") < s.lastIndexOf("Kicker-Turnier"));   // meiste Likes zuerst
        // Deleting needs confirmation; only after ok() does the post carry action delete and id 3.
        tap("Idee „Kicker-Turnier“ löschen");
        ok(this);
        JSONObject b = posted("POST /api/ideen.php");
        assertEquals("delete", b.getString("action"));
        assertEquals(3, b.getInt("id"));
    }

    // Website – Galerie: Bild hochladen
    @Test public void websiteGallery() throws Exception {
        fx.put("/api/admin.php?what=galerie", "[{\"id\":1,\"url\":\"/uploads/a.jpg\",\"original_name\":\"sommerfest.jpg\"}]");
        fx.put("POST /api/upload.php", "{\"url\":\"/uploads/b.jpg\"}");
        enter(this, "editor", "galerie");
        tap("Website");
        tap("Galerie");
        shows(this, "Foto 1 von 1, sommerfest.jpg");
        // A real 40×30 JPEG is written to the cache so the upload has decodable image bytes behind
        // the picked URI.
        File f = new File(app.getCacheDir(), "bild.jpg");
        try (FileOutputStream o = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        tap("Bilder hochladen");
        // Takes the pending pick request and answers it with the file URI, as a system picker
        // would return it.
        ShadowActivity.IntentForResult req = shadowOf(act).getNextStartedActivityForResult();
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        idle(2000);
        String up = sent("POST /api/upload.php");
        assertNotNull(up);
        // The upload is multipart. The raw body must contain a form field named purpose with the
        // value gallery.
        assertTrue(up.contains("name=\"purpose\"\r\n\r\ngallery"));
        assertEquals("1 Bild hochgeladen", snack());
    }

    // Website – Team-Profile: sichtbar schalten und Reihenfolge (Admin)
    @Test public void websiteStaff() throws Exception {
        fx.put("/api/profil.php?all=1", "[{\"user_id\":1,\"name\":\"Mia\",\"rolle\":\"Leitung\",\"sichtbar\":true},"
                + "{\"user_id\":2,\"name\":\"Ben\",\"rolle\":\"Theke\",\"alter\":17,\"geburtstag\":null,\"sichtbar\":false}]");
        fx.put("POST /api/profil.php", "{}");
        // Admin role with no explicit rights; the profile list is fetched with all=1.
        enter(this, "admin");
        tap("Website");
        tap("Team-Profile");
        // Ben's line joins rolle and alter: "Theke" and 17 give "Theke · 17 Jahre".
        shows(this, "Theke · 17 Jahre");
        tap("Ben auf der Website zeigen");
        JSONObject b = posted("POST /api/profil.php");
        assertEquals(2, b.getInt("user_id"));
        assertTrue(b.getBoolean("sichtbar"));
        assertFalse(b.has("geburtstag"));   // vom Server als null geliefert: nicht als Text „null“ senden
        tap("Ben nach oben");
        b = posted("POST /api/profil.php");
        assertEquals("order", b.getString("action"));
        // Moving Ben up sends the complete new order of user ids, [2,1], not just the moved entry.
        assertEquals("[2,1]", b.getJSONArray("ids").toString());
    }

    // Website – Anträge filtern, öffnen, Status setzen
    @Test public void websiteRequests() throws Exception {
        fx.put("/api/admin.php?what=antraege", "[{\"id\":11,\"name\":\"Lea Sommer\",\"status\":\"neu\",\"art\":\"Geburtstag\",\"nr\":\"A-11\"},"
                + "{\"id\":12,\"name\":\"Tim Winter\",\"status\":\"bestaetigt\",\"art\":\"Party\",\"nr\":\"A-12\"}]");
        // The detail reply holds its own status and raw times. "15:00:00" and "18:00:00" are shown
        // as "15:00 – 18:00 Uhr", and teilnehmer 12 as "12 Personen".
        fx.put("/api/admin.php?what=antrag&id=11", "{\"item\":{\"id\":11,\"status\":\"in_bearbeitung\",\"nr\":\"A-11\",\"art\":\"Geburtstag\","
                + "\"uhrzeit_von\":\"15:00:00\",\"uhrzeit_bis\":\"18:00:00\",\"teilnehmer\":12,\"name\":\"Lea\",\"email\":\"lea@example.org\"}}");
        fx.put("POST /api/admin.php", "{}");
        enter(this, "editor", "antraege");
        tap("Website");
        tap("Anträge");
        shows(this, "Tim Winter");
        // The filter chip is labelled with its status and count (two spaces between). Choosing it
        // leaves only Lea, the one request with status neu.
        tap("Neu  1");
        assertFalse(screen().contains("Tim Winter"));
        tap("Lea Sommer");
        shows(this, "15:00 – 18:00 Uhr", "12 Personen");
        // Choosing Bestätigt posts antrag_status for id 11 with the stored value "bestaetigt", not
        // the displayed label.
        tap("Bestätigt");
        JSONObject b = posted("POST /api/admin.php");
        assertEquals("antrag_status", b.getString("action"));
        assertEquals(11, b.getInt("id"));
        assertEquals("bestaetigt", b.getString("status"));
    }

    // Club – Frage ans Team beantworten, Fundkiste und Musik moderieren
    @Test public void club() throws Exception {
        fx.put("/api/frage.php", "[{\"id\":5,\"text\":\"Wann ist offen?\",\"datum\":\"2026-07-02\",\"antwort\":\"\",\"antwortbar\":true}]");
        fx.put("/api/fundkiste.php", "[{\"id\":7,\"text\":\"Blaue Jacke\",\"abholbar\":false}]");
        fx.put("/api/musik.php", "[{\"id\":8,\"titel\":\"Song A\",\"laeuft\":false,\"votes\":3}]");
        // Each of the three endpoints gets an empty JSON reply for its POST.
        for (String p : new String[]{"frage", "fundkiste", "musik"}) fx.put("POST /api/" + p + ".php", "{}");
        enter(this, "editor", "fragen");
        tap("Club");
        shows(this, "Wann ist offen?", "wird geprüft", "▲ 3");
        tap("Wann ist offen?");
        type("Was möchtest du antworten?", "Freitags ab 18 Uhr");
        tap("Antwort senden");
        JSONObject b = posted("POST /api/frage.php");
        assertEquals("answer", b.getString("op"));
        assertEquals(5, b.getInt("id"));
        assertEquals("Freitags ab 18 Uhr", b.getString("antwort"));
        assertEquals("Mia", b.getString("von"));
        // Tapping the found item flips abholbar from false to true.
        tap("Blaue Jacke");
        b = posted("POST /api/fundkiste.php");
        assertEquals("set", b.getString("op"));
        assertTrue(b.getBoolean("abholbar"));
        // Tapping the song flips laeuft from false to true and identifies it by id 8.
        tap("Song A");
        b = posted("POST /api/musik.php");
        assertEquals(8, b.getInt("id"));
        assertTrue(b.getBoolean("laeuft"));
    }

    // Ich – mein Profil (Speichern schließt ohne Rückfrage)
    @Test public void profile() throws Exception {
        JSONObject m = me(1, "Mia", "editor");
        m.put("profile", new JSONObject().put("name", "Mia").put("rolle", "Theke").put("text", "Hallo")
                .put("geburtstag", "2008-05-01").put("foto", "").put("sichtbar", true));
        // The GET on app_auth.php returns Mia's full profile (rolle, text, birthday, visibility),
        // which the profile screen shows and resends.
        fx.put("/api/app_auth.php", new JSONObject().put("me", m).toString());
        fx.put("POST /api/profil.php", "{\"profile\":{\"name\":\"Mia Sophie\"}}");
        enter(this, "editor");
        tap("Ich");
        tap("Mein Profil");
        shows(this, "Theke · ");
        type("Vorname", "Mia Sophie");
        tap("Speichern");
        JSONObject b = posted("POST /api/profil.php");
        assertEquals("Mia Sophie", b.getString("name"));
        assertEquals("Theke", b.getString("rolle"));
        // Saving one's own profile sends the unchanged fields such as rolle but no user_id.
        // websiteStaff sends user_id when an admin edits someone else.
        assertFalse(b.has("user_id"));
        // Saving closes the editor without a confirmation dialog, and the preview is gone.
        assertNull(dialog());
        assertFalse(screen().contains("Vorschau wie auf der Website"));
        // The name from the POST reply replaces the stored name, so the greeting changes to "Mia
        // Sophie!".
        assertEquals("Mia Sophie", Team.name(app));
        shows(this, "Mia Sophie!");
    }

    // Ich – Passwort ändern, Team-Mitteilungen einstellen
    @Test public void passwordAndNotifications() throws Exception {
        // Notification permission is granted up front so notifications may be posted and no
        // permission request interrupts the toggles.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        fx.put("POST /api/app_auth.php", "{}");
        enter(this, "editor");
        tap("Ich");
        tap("Passwort ändern");
        type("Altes Passwort", "alt12345");
        type("Neues Passwort (mindestens", "neu12345");
        type("Neues Passwort wiederholen", "neu12345");
        tap("Passwort ändern");
        JSONObject b = posted("POST /api/app_auth.php");
        assertEquals("alt12345", b.getString("old"));
        assertEquals("neu12345", b.getString("new"));
        assertFalse(screen().contains("Das neue Passwort gilt sofort"));
        // Switching off new team questions clears only the fragen topic; the notiz topic stays on.
        tap("Neue Fragen ans Team");
        assertFalse(TeamNotifier.topic(app, "fragen"));
        assertTrue(TeamNotifier.topic(app, "notiz"));
        // Turning off the main switch disables the per-topic switches such as Übergabe-Notizen.
        tap("Mitteilungen fürs Team");
        assertFalse(TeamNotifier.on(app));
        assertFalse(find("Übergabe-Notizen").isEnabled());
    }

    // Ich – Benutzer verwalten und E-Mail-Versand (Admin)
    @Test public void adminUsersAndSmtp() throws Exception {
        fx.put("/api/admin.php?what=users", "[{\"id\":1,\"name\":\"Mia\",\"username\":\"mia\",\"role\":\"admin\",\"owner\":true},"
                + "{\"id\":2,\"name\":\"Ben\",\"username\":\"ben\",\"email\":\"ben@club.example\",\"role\":\"editor\",\"rights\":[\"einkauf\"],\"is_active\":1}]");
        fx.put("/api/admin.php?what=smtp", "{\"smtp_host\":\"smtp.club.example\",\"smtp_port\":587,\"smtp_user\":\"web\","
                + "\"smtp_encryption\":\"ssl\",\"from_email\":\"web@club.example\",\"from_name\":\"Club\",\"admin_email\":\"leitung@club.example\",\"smtp_pass_set\":true}");
        fx.put("POST /api/admin.php", "{}");
        enter(this, "admin");
        tap("Ich");
        tap("Benutzer verwalten");
        // Ben has one entry in rights, shown as "1 Recht".
        shows(this, "1 Recht");
        tap("@ben");
        tap("Konto deaktivieren");
        JSONObject b = posted("POST /api/admin.php");
        assertEquals("user_toggle", b.getString("action"));
        assertEquals(2, b.getInt("id"));
        // Back leaves Ben's page and returns to the menu that holds E-Mail-Versand.
        act.onBackPressed();
        idle(1000);
        tap("E-Mail-Versand");
        // The reply carries no password, only smtp_pass_set true, which is shown as "Passwort
        // gespeichert".
        shows(this, "Passwort gespeichert");
        type("SMTP-Server", "mail.club.example");
        tap("Speichern");
        b = posted("POST /api/admin.php");
        assertEquals("smtp_save", b.getString("action"));
        assertEquals("mail.club.example", b.getString("smtp_host"));
        // Fields the test did not touch are sent back with their loaded values: port 587 and
        // encryption ssl.
        assertEquals(587, b.getInt("smtp_port"));
        assertEquals("ssl", b.getString("smtp_encryption"));
        // The password field stayed empty, so smtp_pass is left out rather than overwriting the
        // stored password.
        assertFalse(b.has("smtp_pass"));
    }

    // Team-Mitteilungen aus team_stand.php, ausgelöst vom Push-Marker "team"
    @Test public void teamNotifications() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Team.store(app, "tok1", me(1, "Mia", "editor", "fragen"));
        // The service is built directly, and pushes are delivered by calling onMessageReceived
        // with a team-topic message and no data.
        FcmService fcm = Robolectric.buildService(FcmService.class).create().get();
        fx.put("/api/team_stand.php", "{\"uid\":1,\"heute\":[],\"fragen\":[{\"id\":3,\"uid\":2,\"text\":\"Alt\"}],\"notizen\":[]}");
        fcm.onMessageReceived(new RemoteMessage("/topics/team", Map.of()));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // After the first fetch, question 3 already exists and nothing is posted.
        assertEquals(0, shadowOf(nm).size());
        // Karls Anwesenheit liegt auf keinem Platz der Fragen (3500–3590), die prune räumt
        fx.put("/api/team_stand.php", "{\"uid\":1,\"heute\":[{\"id\":7,\"uid\":3,\"name\":\"Karl\",\"op\":\"in\"}],"
                + "\"fragen\":[{\"id\":3,\"uid\":2,\"text\":\"Alt\"},"
                + "{\"id\":4,\"uid\":2,\"text\":\"Gibt es heute Pizza?\"},{\"id\":5,\"uid\":1,\"text\":\"Eigene\"}],"
                + "\"notizen\":[{\"id\":6,\"uid\":2,\"autor\":\"Ben\",\"text\":\"Schlüssel bei Anna\"}]}");
        fcm.onMessageReceived(new RemoteMessage("/topics/team", Map.of()));
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // Three notifications: question 4 from Ben, the note from Ben and Karl's presence.
        // Question 5 has uid 1, the signed-in user, and question 3 was already known.
        assertEquals(3, all.size());
        // The id is written as 3500 + 1 + 4, inside the question range 3500–3590 named above.
        Notification q = shadowOf(nm).getNotification(3500 + 1 + 4);
        assertEquals("Neue Frage ans Team", q.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Gibt es heute Pizza?", q.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the question notification opens an intent whose "team" extra is "club".
        assertEquals("club", shadowOf(q.contentIntent).getSavedIntent().getStringExtra("team"));
        // The handover note appears under id 3606, titled with its author.
        Notification n = shadowOf(nm).getNotification(3606);
        assertEquals("Übergabe-Notiz von Ben", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    // Helpy – beim Ersatz-Server angemeldet kommt die zur Frage passende Antwort gestreamt zurück;
    // ohne Netz (Api.offlineForTest) kommt der Hinweis, die Frage bleibt im Feld
    @Test public void helpy() throws Exception {
        Api.fixtureForTest = null;
        start();
        tab(4);   // „Mehr“ (eine Idee auf Start beginnt auch mit „Mehr“)
        tap("Team-Bereich");
        type("Benutzername oder E-Mail", "leitung");
        type("Passwort", "freitag-2026");
        tap("Anmelden");
        // The login runs in the background, so the test waits until a token is set before opening
        // Helpy.
        assertTrue(until(() -> Api.token != null));
        tap("Helpy, der KI-Assistent");
        shows(this, "KI-Assistent vom Leuchtturm");
        type("Frage an Helpy", "Kostet der Eintritt etwas?");
        tap("Senden");
        await("Nein, der Eintritt ist frei. Snacks und Getränke kosten ein paar Cent, siehe Angebot & Preise.");
        idle(1000);
        type("Frage an Helpy", "Was machen wir am Freitag?");
        // Set after the question is typed, so only the second send fails for lack of network.
        Api.offlineForTest = true;
        tap("Senden");
        idle(1000);
        shows(this, "Keine Internetverbindung");
        // After the failure the question is put back into the input field, which find reports as
        // an EditText.
        assertTrue("Frage zurück ins Feld", find("Was machen wir am Freitag?") instanceof EditText);
    }
}

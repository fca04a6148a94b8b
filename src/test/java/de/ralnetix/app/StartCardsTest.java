/*
 * Drives the start screen through the AppTest helpers. Fixtures in fx are keyed by method and
 * path, POST bodies are read back with posted and count, and views are found by text or content
 * description. The tests cover the idea board, the three-step room request and its PDF,
 * lost-and-found reports, music wishes, anonymous questions, the gallery, and the banner, offline
 * and refresh behaviour. Fixtures are set before start() so the first load finds them, and a
 * fixture changed later answers the next matching request.
 */
package de.ralnetix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Die Karten auf Start: Ideen-Tafel, Antrag, öffentliche Listen, Galerie, Leisten und Neuladen. */
public class StartCardsTest extends AppTest {

    /**
     * A single idea with id 1 and two likes, used as the board's existing entry.
     */
    private static final String IDEA = "{\"id\":1,\"text\":\"Tischkicker-Turnier\",\"likes\":2,\"c\":0}";

    // Ideen-Tafel – lesen, eine Idee anheften, liken
    @Test public void ideasBoardReadPinLike() throws Exception {
        fx.put("/api/ideen.php", "[" + IDEA + "]");
        // POSTs to the board answer with an empty object.
        fx.put("POST /api/ideen.php", "{}");
        start();
        await("Tischkicker-Turnier");

        // The board is swapped before pinning, so the reload after the add shows the new idea on
        // top.
        fx.put("/api/ideen.php", "[{\"id\":2,\"text\":\"Waffeln backen am Freitag\",\"likes\":0,\"c\":1}," + IDEA + "]");
        // The input has extra spaces, and the posted text must have them collapsed.
        type("Deine Idee", "  Waffeln   backen am Freitag ");
        tap("An die Tafel heften");
        await("Deine Idee hängt jetzt an der Tafel. Danke!");
        await("Waffeln backen am Freitag");
        JSONObject add = posted("POST /api/ideen.php");
        assertEquals("add", add.getString("action"));
        assertEquals("Waffeln backen am Freitag", add.getString("text"));

        // The like button is found by its description, which carries the current count.
        TextView like = (TextView) desc("Gefällt mir, 2 Likes");
        like.performClick();
        // until polls until the count shows 3.
        assertTrue(until(() -> like.getText().toString().equals("3")));
        JSONObject l = posted("POST /api/ideen.php");
        assertEquals("like", l.getString("action"));
        assertEquals(1, l.getInt("id"));
        assertTrue(l.getBoolean("on"));
        // voter is the device's voter id from Prefs.
        assertEquals(Prefs.voter(app), l.getString("voter"));
        // The liked id is also remembered locally.
        assertTrue(Prefs.ideaLikes(app).contains("1"));
    }

    // Ideen-Tafel: was die Prüfung nicht durchlässt, geht nicht raus; nur eine Sperre des Servers zählt als Versuch
    @Test public void ideaPinRefusalsAndRateLimit() {
        fx.put("/api/ideen.php", "[" + IDEA + "]");
        // Every POST to the board fails with status 500 until the fixture changes.
        fx.put("POST /api/ideen.php", "!500{}");
        start();
        // This matches the board idea apart from case and punctuation, so the filter refuses it
        // before any request.
        pin("tischkicker TURNIER!!!");
        find("Diese Idee hängt schon an der Tafel");
        assertEquals(0, count("POST /api/ideen.php"));

        pin("Waffeln backen am Freitag");
        await("Auf dem Server klemmt gerade etwas");
        fx.put("POST /api/ideen.php", "!429{}");
        pin("Waffeln backen am Freitag");           // der Serverfehler hat seinen Versuch zurückgegeben
        await("Bitte warte kurz und versuch es dann noch einmal.");
        // Two POSTs so far: the try that got 500 and the one that got 429.
        assertEquals(2, count("POST /api/ideen.php"));
        pin("Waffeln backen am Freitag");           // die Sperre des Servers zählt
        // No third POST, because the brake stops the pin locally.
        assertEquals(2, count("POST /api/ideen.php"));
        find("Bitte warte noch ");
    }

    /**
     * Types an idea into the input field and taps the pin button.
     */
    private void pin(String idea) {
        type("Deine Idee", idea);
        tap("An die Tafel heften");
    }

    // Raum-Antrag – drei Schritte, senden, dann PDF speichern, öffnen und teilen
    @Test public void roomRequestThreeStepsSendAndPdf() throws Exception {
        // The server answers with its own request number.
        fx.put("POST /api/submit_antrag.php", "{\"success\":true,\"nr\":\"BTW-261218-AB12\"}");
        start();
        tap("Antrag stellen");
        type("Max Mustermann", "Lea Beispiel");
        type("max@example.de", "lea@example.de");
        tap("Weiter");

        tap("Bitte auswählen");
        tap("Geburtstag");
        type("z.B. Max", "Lea, 12 Jahre");
        // A date a week ahead passes the rule that dates start today.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 7);
        tap("Datum wählen");
        // The date is set on the picker dialog itself and confirmed with its positive button.
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        d.onClick(d, DialogInterface.BUTTON_POSITIVE);
        pickTime(20, 0);    // zuerst "Bis" (zuletzt gezeichnet), dann "Von"
        pickTime(17, 30);
        type("z.B. 15", "12");
        tap("Weiter");

        find("Lea, 12 Jahre");
        tap("Ich habe die Datenschutzerklärung gelesen");
        tap("Antrag senden");
        await("Antrag eingegangen!");
        JSONObject b = posted("POST /api/submit_antrag.php");
        assertEquals("Lea Beispiel", b.getString("name"));
        assertEquals("lea@example.de", b.getString("kontakt"));
        assertEquals("Geburtstag", b.getString("art"));
        assertEquals("Lea, 12 Jahre", b.getString("geburtstag"));
        // %tF formats the day as yyyy-MM-dd, the form the payload uses.
        assertEquals(String.format("%tF", day), b.getString("datum"));
        assertEquals("17:30", b.getString("von"));
        assertEquals("20:00", b.getString("bis"));
        assertEquals("12", b.getString("teilnehmer"));
        assertTrue(b.getBoolean("agb"));
        find("BTW-261218-AB12");   // die Nummer des Servers gilt

        tap("PDF speichern");
        // The saved file name is built from the server's number.
        await("Gespeichert in „Download“ als Antrag-BTW-261218-AB12.pdf");
        tap("Öffnen");
        Intent view = nextIntent();
        assertEquals("application/pdf", view.getType());
        String pdf;
        try (InputStream in = app.getContentResolver().openInputStream(view.getData())) {
            // ISO-8859-1 maps each byte to one character, so the ASCII markers of the PDF compare
            // directly.
            pdf = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        assertTrue(pdf.startsWith("%PDF-1.4"));
        // PDF text sits in literal strings, hence the parentheses.
        assertTrue(pdf.contains("(Antrags-Nr. BTW-261218-AB12)"));
        assertTrue(pdf.contains("(Lea Beispiel)"));
        tap("Teilen");
        // The share tap opens a chooser; the intent it wraps is the actual send.
        Intent share = nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared stream is the same file URI the viewer opened.
        assertEquals(view.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Taps the time field labelled Uhrzeit, sets the given time on its dialog and confirms it.
     */
    private void pickTime(int h, int m) {
        tap("Uhrzeit");
        TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
        t.updateTime(h, m);
        t.onClick(t, DialogInterface.BUTTON_POSITIVE);
    }

    // Fundkiste – Fundstück mit Foto melden
    @Test public void lostAndFoundReportWithPhoto() throws Exception {
        // abholbar true adds a second line under the item.
        fx.put("/api/fundkiste.php", "[{\"id\":1,\"text\":\"Blaue Trinkflasche\",\"abholbar\":true}]");
        fx.put("POST /api/fundkiste.php", "{}");
        start();
        await("Blaue Trinkflasche");
        assertTrue(screen().contains("Blaue Trinkflasche\nabholbar"));
        tap("Fundstück melden");
        type("Was ist es?", "Rote Mütze an der Garderobe");
        tap("Foto auswählen");
        // The photo pick is started for a result with REQ_PHOTO; the test answers it with the file
        // below.
        ShadowActivity.IntentForResult req = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQ_PHOTO, req.requestCode);
        // Writes a 1600x1200 JPEG into the cache and hands back its file URI as the picker's
        // result.
        File f = new File(app.getCacheDir(), "muetze.jpg");
        try (FileOutputStream o = new FileOutputStream(f)) {
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        await("Foto gewählt ✓");
        tap("Speichern");
        assertTrue(until(() -> snack().equals("Gespeichert")));
        JSONObject b = posted("POST /api/fundkiste.php");
        assertEquals("add", b.getString("op"));
        assertEquals("Rote Mütze an der Garderobe", b.getString("text"));
        // The photo goes out Base64-encoded; only a non-empty decode is checked.
        assertTrue(Base64.decode(b.getString("foto"), 0).length > 0);
        // After saving, the chosen-photo hint is cleared.
        assertFalse(screen().contains("Foto gewählt"));
    }

    // Musikwunsch – Titel vorschlagen, einmal abstimmen
    @Test public void musicWishSuggestAndVote() throws Exception {
        // One title with three votes, shown as "▲ 3".
        fx.put("/api/musik.php", "[{\"id\":5,\"titel\":\"Tanz der Moleküle\",\"laeuft\":false,\"votes\":3}]");
        fx.put("POST /api/musik.php", "{}");
        start();
        await("▲ 3");
        // Tapping a title casts this device's vote for it.
        tap("Tanz der Moleküle");
        assertTrue(until(() -> snack().equals("Danke für deine Stimme!")));
        JSONObject v = posted("POST /api/musik.php");
        assertEquals("vote", v.getString("op"));
        assertEquals(5, v.getInt("id"));
        assertEquals(Prefs.deviceId(app), v.getString("device"));
        // A second tap is refused locally, so only one POST is sent.
        tap("Tanz der Moleküle");
        assertEquals("Du hast schon abgestimmt", snack());
        assertEquals(1, count("POST /api/musik.php"));

        tap("Titel vorschlagen");
        type("Titel und Interpret", "Queen – Don't Stop Me Now");
        tap("Speichern");
        assertTrue(until(() -> snack().equals("Gespeichert")));
        JSONObject s = posted("POST /api/musik.php");
        assertEquals("add", s.getString("op"));
        assertEquals("Queen – Don't Stop Me Now", s.getString("titel"));
    }

    // anonyme Frage ans Team und ihre Antwort
    @Test public void anonymousQuestionAndAnswer() throws Exception {
        // The server returns this key for the question; later answers are looked up by it.
        String key = "0123456789abcdef0123456789abcdef";
        fx.put("POST /api/frage.php", "{\"key\":\"" + key + "\"}");
        start();
        tap("Frage stellen");
        type("Deine Frage oder Idee", "Können wir einen Kickerabend machen?");
        tap("Speichern");
        await("Noch keine Antwort");
        JSONObject q = posted("POST /api/frage.php");
        assertEquals("add", q.getString("op"));
        assertEquals("Können wir einen Kickerabend machen?", q.getString("text"));
        // The question appears in the local list with the no-answer line.
        assertTrue(screen().contains("Deine Fragen\nKönnen wir einen Kickerabend machen?\nNoch keine Antwort"));

        // Answers are fetched with the stored keys in the query.
        fx.put("/api/frage.php?keys=" + key,
                "{\"items\":[{\"key\":\"" + key + "\",\"antwort\":\"Ja, nächsten Freitag!\",\"von\":\"Lea\"}]}");
        ctl.newIntent(new Intent(app, MainActivity.class).putExtra("ask", true));   // Tipp auf die Mitteilung
        await("Antwort von Lea");
        assertTrue(screen().contains("Antwort von Lea\nJa, nächsten Freitag!"));
    }

    // Galerie – Diashow auf Start und Großansicht
    @Test public void gallerySlideshowAndLightbox() {
        // The list mixes a plain path, an object with url, and an absolute address.
        String urls = "[\"/bilder/1.jpg\",{\"url\":\"/bilder/2.jpg\"},\"https://cdn.example/3.jpg\"]";
        fx.put("/api/galerie.php", urls);
        // Ohne Galerie-Endpunkt (gemerkt nach einem 404) kommt die Liste aus der Startseite.
        fx.put("/", "<script>window.BETWEEN = {\"gallery\":" + urls + "};</script>");
        start();
        // The slideshow's label carries the position and the total count.
        assertEquals("Galerie, Bild 1 von 3. Doppeltippen zum Vergrößern", slide());
        tap("Nächstes Bild");
        assertEquals("Galerie, Bild 2 von 3. Doppeltippen zum Vergrößern", slide());

        tap("Bild 2 von 3, groß ansehen");
        assertNotNull(desc("Bild 2 von 3"));
        tap("Nächstes Bild");                        // der Pfeil der Großansicht liegt oben
        assertNotNull(desc("Bild 3 von 3"));
        tap("Großansicht schließen");
        // The lightbox is gone once its close button is tapped.
        assertFalse(screen().contains("Großansicht schließen"));
    }

    /**
     * Waits until the slideshow view is visible and returns its label, or fails with a dump of the
     * screen.
     */
    private String slide() {
        until(() -> visible().stream().anyMatch(v -> label(v).startsWith("Galerie, Bild")));
        for (View v : visible()) if (label(v).startsWith("Galerie, Bild")) return label(v);
        throw new AssertionError("keine Galerie\n" + screen());
    }

    // Hinweis-Leiste, Offline-Leiste und Ziehen zum Neuladen
    @Test public void noticeOfflineBarAndPullToRefresh() {
        // The content endpoint supplies the banner text.
        fx.put("/api/content.php", "{\"banner\":\"Heute Sommerfest ab 16 Uhr!\"}");
        fx.put("/api/news.php", "[{\"id\":1,\"title\":\"Sommerfest\",\"text\":\"Mit Grill\"}]");
        start();
        await("Heute Sommerfest ab 16 Uhr!");
        tap("Meldung schließen");
        assertFalse(screen().contains("Heute Sommerfest ab 16 Uhr!"));

        // The fixture function is kept so it can be restored after the offline part.
        Function<String, String> server = Api.fixtureForTest;
        Api.fixtureForTest = null;
        // With no fixture and the offline flag set, the refresh has to fall back to the stored
        // copy.
        Api.offlineForTest = true;
        pull();
        await("Offline · gespeicherter Stand");
        // The earlier news item is still shown from the stored copy.
        find("Sommerfest");

        Api.offlineForTest = false;
        Api.fixtureForTest = server;
        // The new list puts item 2 first.
        fx.put("/api/news.php", "[{\"id\":2,\"title\":\"Kinoabend\",\"text\":\"Popcorn\"},"
                + "{\"id\":1,\"title\":\"Sommerfest\",\"text\":\"Mit Grill\"}]");
        pull();
        await("Kinoabend");
        // The offline bar disappears once a load succeeds.
        assertFalse(screen().contains("Offline · gespeicherter Stand"));
    }

    /** Zieht die sichtbare Seite von oben nach unten und lässt los. */
    private void pull() {
        stub.device.Phone.pull(act.pages[act.current].scroll);
        // Waits 1500 ms so the refresh finishes before the screen is read.
        idle(1500);
    }
}

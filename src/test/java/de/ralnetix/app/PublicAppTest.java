/*
 * Tests the public app end to end through MainActivity: first start, the five tabs, search, theme
 * and accent, the about overlay, and the rules behind these flows. Each test fills fx with the
 * JSON an endpoint would return and starts the activity, either with start(), which skips tour and
 * what's-new, or by building it directly when those screens are under test. It then taps by
 * visible text and checks screen text, Prefs, requests recorded in posts and intents handed to
 * other apps. ago builds timestamps for items that should still count as new; texts reads labels
 * under one overlay's root instead of the whole window; count counts substring occurrences.
 */
package de.ralnetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.time.OffsetDateTime;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Die öffentliche App: Start, die fünf Tabs, Suche, Hell/Dunkel, Über uns. */
public class PublicAppTest extends AppTest {

    /** ISO-Zeit vor days Tagen, wie der Server sie schickt. */
    static String ago(int days) {
        // withNano(0) drops fractions of a second so the string has the server's shape; ago(1) is
        // the current time one day earlier with the local offset.
        return OffsetDateTime.now().minusDays(days).withNano(0).toString();
    }

    /** Sichtbare Texte unter root. */
    static String texts(View v) {
        // Same rule as visible(), starting at v: a hidden view drops its whole subtree, and labels
        // are joined one per line.
        if (!v.isShown()) return "";
        String s = label(v) == null ? "" : label(v) + "\n";
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) s += texts(g.getChildAt(i));
        return s;
    }

    static int count(String all, String part) {
        // Limit -1 keeps trailing empty pieces, so pieces minus one equals occurrences: "aXbX"
        // split at "X" gives a, b and an empty piece, so 2; quote makes characters like dots
        // literal.
        return all.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    // Start – Intro, erste Tour, Absturzbericht, Update-Hinweis
    @Test public void firstStartShowsTourCrashReportAndUpdate() {
        assertTrue(app instanceof BetweenApp);
        // Calling the default handler directly stands for a crash; the next start shows a report
        // with its message.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("Testabsturz"));
        fx.put("/api/app_version.php", "{\"version\":\"1.16\",\"url\":\"/dl/app.apk\",\"mb\":12}");
        // Sets checkedAt back a full interval so the update check counts as due on this start.
        Update.checkedAt = -Update.CHECK_MS;
        // Built without start(), so the first-start tour appears.
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        act = ctl.get();
        idle(4000);
        assertNotNull(act.tour);
        assertTrue(screen(), screen().contains("Willkommen bei Nordlicht"));
        assertTrue(screen().contains("Testabsturz"));
        // Kein „Neu in Version“ beim ersten Start, die Tour hat Vorrang vor dem Update-Hinweis.
        assertFalse(screen().contains("Neu in Version"));
        assertFalse(screen().contains("Neue Version verfügbar"));

        // Sending the crash report opens a mail intent whose text carries the crash message.
        tap("Senden");
        Intent mail = nextIntent();
        assertEquals("mailto:" + Inhalte.MAIL, mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Testabsturz"));
        tap("Überspringen");
        assertNull(act.tour);
        assertTrue(Prefs.tourDone(app));

        // Pause and resume let the update hint, held back by the tour, appear now.
        ctl.pause().resume();
        idle(1500);
        tap("Herunterladen (12 MB)");
        // The relative path from the fixture is opened as an absolute https address, and the
        // offered version is remembered as seen.
        assertEquals("https://updates.example/dl/app.apk", nextIntent().getDataString());
        assertEquals("1.16", Prefs.updateSeen(app));
    }

    // Neuigkeiten – Liste mit NEU, Stern, Eintrag öffnen
    @Test public void newsTabTagsStarsAndOpens() {
        fx.put("/api/news.php", "[{\"id\":3,\"title\":\"Sommerfest\",\"text\":\"Wir grillen im Hof.\",\"created_at\":\""
                + ago(1) + "\"},{\"id\":2,\"title\":\"Osterbasteln\",\"text\":\"Eier bemalen.\","
                + "\"created_at\":\"2020-04-01T10:00:00+02:00\"}]");
        start();
        // Only the item from one day ago gets the NEU tag; the one with the fixed older date does
        // not.
        assertEquals(1, count(screen(), "NEU\n"));
        // find keeps the last drawn match, so of the two stars it hits the second card's.
        tap("Merken");                       // Stern der zweiten Karte
        assertTrue(Prefs.isFav(app, "news:2"));

        tap("Sommerfest");
        assertNotNull(act.detail);
        String d = texts(act.detail.root());
        assertTrue(d, d.contains("Neuigkeit") && d.contains("Wir grillen im Hof."));
        // Opening the entry marks it seen for the news topic.
        assertTrue(Prefs.itemSeen(app, "news", 3));
        tap("Merken");                       // Stern im Eintrag
        assertTrue(Prefs.isFav(app, "news:3"));
        // Both starred entries are counted in the heading.
        assertTrue(screen().contains("Gemerkt (2)"));
    }

    // Specials – Liste, Story-Leiste, Eintrag
    @Test public void specialsStoryOpensEntry() {
        fx.put("/api/specials.php", "[{\"id\":5,\"title\":\"Kinoabend\",\"text\":\"Popcorn und Film.\",\"created_at\":\""
                + ago(2) + "\"}]");
        start();
        tab(1);
        assertTrue(screen().contains("Kinoabend"));
        // The story label ends in ", neu" until it is opened; after closing, the same story shows
        // without the suffix.
        tap("Story: Kinoabend, neu");
        assertTrue(Prefs.storySeen(app, 5));
        assertNotNull(act.detail);
        String d = texts(act.detail.root());
        assertTrue(d, d.contains("Special") && d.contains("Popcorn und Film."));
        act.detail.close();
        idle(1000);
        assertTrue(screen().contains("Story: Kinoabend\n"));
    }

    // Angebot & Preise – Raster nach Kategorie, Produktblatt
    @Test public void pricesGridFilterAndSheet() {
        // The price list arrives as a JSON string inside the content object, hence quote.
        fx.put("/api/content.php", "{\"preise\":" + org.json.JSONObject.quote("[{\"name\":\"Cola\",\"kat\":\"Getränke\",\"preis\":1.5,"
                + "\"zutaten\":\"Wasser, Zucker, Koffein\"},{\"name\":\"Chips\",\"kat\":\"Snacks\",\"preis\":0.8},"
                + "{\"name\":\"Kicker\",\"kat\":\"Spiele\",\"ohne_preis\":true}]") + "}");
        start();
        tab(2);
        String s = screen();
        // 1.5 is shown in German format as 1,50 €, and the item with ohne_preis shows Zum Spielen
        // instead of a price.
        assertTrue(s, s.contains("Cola") && s.contains("1,50 €") && s.contains("Chips") && s.contains("Zum Spielen"));
        assertTrue(s.contains("Alle  3"));
        // Category chips read name, two spaces, item count; picking one hides items of other
        // categories.
        tap("Getränke  1");
        assertFalse(screen().contains("Chips"));
        tap("Cola");
        assertNotNull(act.screen);
        String sheet = texts(act.screen.root());
        assertTrue(sheet, sheet.contains("Inhaltsstoffe") && sheet.contains("Wasser, Zucker, Koffein"));
    }

    // FAQ – Akkordeon, „Deine Frage ist nicht dabei?“ mit Bremse
    @Test public void faqAccordionAndAskForm() {
        fx.put("/api/faq.php", "{\"items\":[{\"id\":1,\"question\":\"Kostet das was?\",\"answer\":\"Nein, der Eintritt ist frei.\"}]}");
        fx.put("POST /api/faq_frage.php", "{\"ok\":true}");
        start();
        tab(3);
        assertFalse(screen().contains("Eintritt ist frei"));
        tap("Kostet das was?");
        assertTrue(screen().contains("Nein, der Eintritt ist frei."));

        type("Stell uns deine Frage", "Gibt es Pizza?");
        type("Deine E-Mail", "kim@example.org");
        tap("Frage senden");
        String post = sent("POST /api/faq_frage.php");
        assertNotNull(post);
        // The request also carries an empty _gotcha field next to question and e-mail.
        assertTrue(post, post.contains("\"frage\":\"Gibt es Pizza?\"") && post.contains("\"email\":\"kim@example.org\"")
                && post.contains("\"_gotcha\":\"\""));
        assertTrue(screen().contains("Danke! Wir melden uns per E-Mail bei dir."));

        // Clearing posts means a second request would be the only one sent finds; the brake must
        // block it.
        posts.clear();
        type("Stell uns deine Frage", "Noch eine?");
        tap("Frage senden");
        assertTrue(screen().contains("Bitte warte noch"));
        assertNull(sent("POST /api/faq_frage.php"));
    }

    // Mehr – Team-Reihe, Einladung mit QR und Teilen, Kontakt, Rechtliches, Tour
    @Test public void moreTabTeamInviteContactLegalTour() {
        fx.put("/api/profil.php", "[{\"name\":\"Anna Beispiel\",\"rolle\":\"Leitung\",\"foto\":\"\"},"
                + "{\"name\":\"Dora Neu\",\"rolle\":\"Praktikantin\",\"foto\":\"\"}]");
        // The content key t:kontakt:2 replaces a contact text with the fixture's.
        fx.put("/api/content.php", "{\"t:kontakt:2\":\"Schau einfach rein!\"}");
        start();
        tab(4);
        String s = screen();
        // A member missing from the fixture is listed too, while the fixture's first member
        // appears only once.
        assertTrue(s, s.contains("Dora Neu, Praktikantin") && s.contains("Ben Muster, Betreuer"));
        assertEquals(1, count(s, "Anna Beispiel, Leitung"));
        assertTrue(s.contains("Schau einfach rein!"));
        find("QR-Code mit dem Link zur Website");

        tap("Link teilen");
        // Sharing starts a chooser; the actual send intent sits in its EXTRA_INTENT.
        Intent share = nextIntent().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://treffpunkt.example/"));
        tap("Tippen zum Schreiben");
        assertEquals("mailto:info@club.example", nextIntent().getDataString());

        tap("Impressum");
        assertTrue(screen().contains("Angaben gemäß § 5 DDG"));

        tap("Tour noch einmal ansehen");
        assertNotNull(act.tour);
        // Replaying the tour switches back to the first tab.
        assertEquals(0, act.current);
        assertTrue(screen().contains("Willkommen bei Nordlicht"));
    }

    // Suche – Neuigkeiten, Specials, Preise und FAQ auf einmal
    @Test public void searchFindsAllFourKinds() {
        fx.put("/api/news.php", "[{\"id\":3,\"title\":\"Sommerfest\",\"text\":\"Grillen im Hof.\",\"created_at\":\"" + ago(1) + "\"}]");
        fx.put("/api/specials.php", "[{\"id\":5,\"title\":\"Kino\",\"text\":\"Ein Sommerfilm.\",\"created_at\":\"" + ago(2) + "\"}]");
        fx.put("/api/faq.php", "{\"items\":[{\"question\":\"Habt ihr im Sommer offen?\",\"answer\":\"Nicht in den Ferien.\"}]}");
        fx.put("/api/content.php", "{\"preise\":" + org.json.JSONObject.quote("[{\"name\":\"Sommer-Eis\",\"kat\":\"Snacks\",\"preis\":1}]") + "}");
        start();
        tap("Suchen");
        // Lower-case input matches capitalised titles and body text, as the special only matches
        // through Sommerfilm.
        type("Suchen", "sommer");
        idle(500);
        String s = texts(act.search.root());
        for (String w : new String[]{"Neuigkeiten", "Sommerfest", "Specials", "Kino", "Preise", "Sommer-Eis", "FAQ", "Habt ihr im Sommer offen?"})
            assertTrue(w + "\n" + s, s.contains(w));
        type("Suchen", "zzz");
        assertTrue(texts(act.search.root()).contains("Nichts gefunden für „zzz“."));
        // find compares case-sensitively, so the lower-case query in the field cannot match
        // Sommerfest and the tap hits the result.
        type("Suchen", "sommerfest");
        tap("Sommerfest");
        assertNotNull(act.detail);
        assertTrue(texts(act.detail.root()).contains("Grillen im Hof."));
    }

    // Hell/Dunkel-Schalter und Akzentfarbe
    @Test public void themeSwitchAndAccentColour() {
        start();
        // The toggle's label flips to the opposite mode once dark is on.
        tap("Dunkel-Modus einschalten");
        idle(1500);
        assertTrue(U.dark);
        assertTrue(Prefs.dark(app));
        find("Hell-Modus einschalten");

        tab(4);
        // Red is accent index 0, and the activity stays on tab 4 after the change, with only the
        // red swatch selected.
        tap("Akzentfarbe Rot");
        assertEquals(0, Prefs.accent(app));
        assertEquals(0, U.accentIdx);
        assertEquals(4, act.current);
        assertTrue(find("Akzentfarbe Rot").isSelected());
        assertFalse(find("Akzentfarbe Blau").isSelected());
    }

    // Über uns mit Anker „eltern“, nach Neuerstellung wiederhergestellt
    @Test public void aboutUsAnchorSurvivesRecreation() {
        fx.put("/api/content.php", "{\"t:eltern:1\":\"Liebe Eltern\"}");
        start();
        // The second child of the overlay root is its ScrollView; a scroll offset above zero shows
        // it jumped to the eltern anchor.
        tap("Infos für Eltern");
        assertEquals(1, act.overlays.size());
        assertEquals("ueberuns:eltern", act.overlays.get(0).key());
        assertTrue(texts(act.overlays.get(0).root()).contains("Liebe Eltern"));
        int y = ((ScrollView) ((ViewGroup) act.overlays.get(0).root()).getChildAt(1)).getScrollY();
        assertTrue("scrollY " + y, y > 0);

        // After recreation the same overlay key and the same scroll offset must be restored.
        ctl.recreate();
        act = ctl.get();
        idle(2000);
        assertEquals(1, act.overlays.size());
        assertEquals("ueberuns:eltern", act.overlays.get(0).key());
        assertEquals(y, ((ScrollView) ((ViewGroup) act.overlays.get(0).root()).getChildAt(1)).getScrollY());
        tap("Über uns schließen");
        assertTrue(act.overlays.isEmpty());
    }

    // Regeln hinter den Abläufen

    @Test public void whatsNewOncePerVersion() {
        Prefs.setTourDone(app, true);
        // 19 is below the 20 that start() stores, so the notice for version 1.15 appears;
        // confirming stores 20 and it stays hidden afterwards.
        Prefs.setLastVersion(app, 19);
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        act = ctl.get();
        idle(3000);
        assertTrue(screen().contains("Neu in Version 1.15"));
        tap("Alles klar");
        assertEquals(20, Prefs.lastVersion(app));
        ctl.recreate();
        act = ctl.get();
        idle(3000);
        assertFalse(screen().contains("Neu in Version 1.15"));
    }

    @Test public void pricesFallBackToBundledList() {
        // An empty price list from the server falls back to the list shipped with the app.
        fx.put("/api/content.php", "{\"preise\":\"[]\"}");
        start();
        tab(2);
        assertTrue(screen().contains("Apfelschorle"));
    }

    @Test public void faqAskRejectsBadMailAndKeepsBrakeOnlyForRateLimit() {
        fx.put("/api/faq.php", "{\"items\":[]}");
        start();
        tab(3);
        type("Stell uns deine Frage", "Wann ist offen?");
        // An address without @ is rejected before any request goes out.
        type("Deine E-Mail", "kein-at");
        tap("Frage senden");
        assertTrue(screen().contains("Bitte eine gültige E-Mail-Adresse"));
        assertNull(sent("POST /api/faq_frage.php"));

        // Serverfehler: Bremse wird freigegeben, gleich nochmal senden geht.
        type("Deine E-Mail", "");
        fx.put("POST /api/faq_frage.php", "!500{\"error\":\"intern\"}");
        tap("Frage senden");
        assertTrue(screen().contains("Auf dem Server klemmt gerade etwas."));
        // 429: Text des Servers, die Bremse bleibt.
        fx.put("POST /api/faq_frage.php", "!429{\"error\":\"Zu viele Fragen heute.\"}");
        tap("Frage senden");
        assertTrue(screen().contains("Zu viele Fragen heute."));
        // After the 429 the brake stays on, no new request goes out and the typed question remains
        // in the field.
        posts.clear();
        tap("Frage senden");
        assertTrue(screen().contains("Bitte warte noch"));
        assertNull(sent("POST /api/faq_frage.php"));
        assertTrue(screen().contains("Wann ist offen?"));
    }
}

/*
 * Checks the Api rules the app flows rely on. It covers how HTTP statuses and bodies map to error
 * kinds and user texts, the single CSRF retry for session posts, and when onTokenRejected fires.
 * It also covers the stored copy that stands in when the network or server fails, zone-aware date
 * parsing, and segment-wise version comparison. Fixture strings written as "!" plus a status and a
 * body give that status, as the case table pairs them. The helpers post, serve and load drive Api
 * asynchronously and poll with idle until results arrive.
 */
package de.ralnetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;

/** Regeln, auf denen die Abläufe ruhen: Api-Fehler, CSRF, 401-Haken, gemerkte Antworten, Datum, Versionen. */
public class ApiRulesTest extends AppTest {

    /**
     * Serves the fixture for GET /api/x.php, fetches without a token and returns the thrown error;
     * an answer without an error fails the test.
     */
    private Api.Err errOf(String fixture) {
        fx.put("/api/x.php", fixture);
        try {
            Api.fetchAs(app, "/api/x.php", null);
        } catch (Api.Err e) {
            return e;
        }
        throw new AssertionError("kein Fehler für " + fixture);
    }

    @Test public void statusesMapToKindsAndTexts() {
        // Each case lists the fixture, the expected kind and the expected user text. The server's
        // text is used for 400, but a blank error on 401 falls back to the default text. A body
        // without status that is not JSON counts as unreadable data.
        Object[][] cases = {
            {"!400{\"error\":\"Titel fehlt.\"}", Api.Err.INVALID, "Titel fehlt."},
            {"!422{}", Api.Err.INVALID, "Da stimmt etwas mit deiner Eingabe nicht. Schau bitte noch mal drüber."},
            {"!401{\"error\":\" \"}", Api.Err.AUTH, "Dafür musst du angemeldet sein. Bitte melde dich neu an."},
            {"!403{}", Api.Err.AUTH, "Das darfst du leider nicht."},
            {"!403{\"code\":\"csrf\"}", Api.Err.AUTH, "Deine Sitzung ist abgelaufen. Bitte versuch es noch einmal."},
            {"!404{}", Api.Err.NOT_FOUND, "Diese Funktion ist auf dem Server noch nicht eingerichtet."},
            {"!429{}", Api.Err.RATE, "Bitte warte kurz und versuch es dann noch einmal."},
            // Bei 5xx zählt der Klartext des Servers nicht.
            {"!503{\"error\":\"PDOException at line 3\"}", Api.Err.SERVER,
                "Auf dem Server klemmt gerade etwas. Bitte versuch es später noch einmal."},
            {"!418<html>", Api.Err.HTTP, "Das hat leider nicht geklappt (Fehler 418)."},
            {"<html>Wartung</html>", Api.Err.BAD_DATA, "Die Daten vom Server konnten nicht gelesen werden."},
        };
        for (Object[] c : cases) {
            Api.Err e = errOf((String) c[0]);
            assertEquals((String) c[0], (int) (Integer) c[1], e.kind);
            assertEquals((String) c[0], c[2], e.text());
        }
        // With no fixtures and offline mode on, the failure must be a network error of kind
        // OFFLINE.
        Api.fixtureForTest = null;
        Api.offlineForTest = true;
        try {
            Api.fetchAs(app, "/api/x.php", null);
            fail();
        } catch (Api.Err e) {
            assertTrue(e.network());
            assertEquals(Api.Err.OFFLINE, e.kind);
        }
    }

    /** Schickt body an /api/x.php und wartet auf die Antwort; liefert "ok" oder den Fehler. */
    private Object post(boolean team) {
        // Collects the first outcome, polling up to 60 times at 50 ms. out.get(0) throws if
        // nothing arrived in time.
        List<Object> out = new ArrayList<>();
        JSONObject b = new JSONObject();
        if (team) Api.postTeam(app, "/api/x.php", b, (j, s) -> out.add("ok"), out::add);
        else Api.postJson(app, "/api/x.php", b, (j, s) -> out.add("ok"), out::add);
        for (int i = 0; i < 60 && out.isEmpty(); i++) idle(50);
        return out.get(0);
    }

    /** Antwortet auf POST /api/x.php der Reihe nach mit answers; zählt Versuche und CSRF-Abrufe. */
    private AtomicInteger[] serve(String... answers) {
        AtomicInteger tries = new AtomicInteger(), auth = new AtomicInteger();
        // Replaces all fixtures. auth.php returns a new CSRF token on each call ("t1", "t2", …)
        // and is counted. Other paths answer in order and repeat the last answer. Example:
        // serve("A", "B") answers A, B, B.
        Api.fixtureForTest = p -> {
            if (p.equals("/api/auth.php")) { auth.incrementAndGet(); return "{\"csrf\":\"t" + auth.get() + "\"}"; }
            int n = tries.getAndIncrement();
            return answers[Math.min(n, answers.length - 1)];
        };
        return new AtomicInteger[]{tries, auth};
    }

    @Test public void csrfRejectionIsRetriedExactlyOnce() {
        // A CSRF rejection followed by success takes two tries and at least one token fetch.
        AtomicInteger[] c = serve("!403{\"code\":\"csrf\"}", "{}");
        assertEquals("ok", post(false));
        assertEquals(2, c[0].get());
        assertTrue(c[1].get() >= 1);

        // Two CSRF rejections in a row end after the second try, with code "csrf".
        c = serve("!403{\"code\":\"csrf\"}");
        Api.Err e = (Api.Err) post(false);
        assertEquals(2, c[0].get());
        assertEquals("csrf", e.code);

        // A 403 without the CSRF code is not retried, and the server's text is passed through.
        c = serve("!403{\"error\":\"Nein.\"}", "{}");
        assertEquals("Nein.", ((Api.Err) post(false)).text());
        assertEquals(1, c[0].get());

        // Mit Token gibt es kein CSRF und keinen zweiten Versuch.
        Api.token = "tok";
        // With a token set, the CSRF rejection ends after one try and no token is fetched.
        c = serve("!403{\"code\":\"csrf\"}", "{}");
        assertTrue(post(true) instanceof Api.Err);
        assertEquals(1, c[0].get());
        assertEquals(0, c[1].get());
    }

    @Test public void rejectedHookFiresOnlyForCurrentToken() {
        AtomicInteger hooks = new AtomicInteger();
        Api.onTokenRejected = hooks::incrementAndGet;
        try {
            Api.token = "A";
            // Keys starting with "POST " answer only post requests.
            fx.put("POST /api/x.php", "!401{}");
            post(true);
            // Waits so a hook posted to the main thread can run before the count is checked.
            idle(100);
            assertEquals(1, hooks.get());

            // Nur 403, oder 401 für ein altes Token: kein Haken.
            fx.put("POST /api/x.php", "!403{}");
            post(true);
            fx.put("/api/x.php", "!401{}");
            // "OLD" differs from the current token "A", so this 401 must not fire the hook.
            try { Api.fetchAs(app, "/api/x.php", "OLD"); } catch (Api.Err ignored) { }
            // Token wechselt, während die Anfrage unterwegs ist.
            Api.fixtureForTest = p -> { Api.token = "B"; return "!401{}"; };
            post(true);
            idle(100);
            assertEquals(1, hooks.get());

            // Wechsel nach der Antwort, bevor der Hauptfaden den Haken ruft.
            Api.token = "C";
            Api.fixtureForTest = p -> "!401{}";
            try { Api.fetchAs(app, "/api/x.php", "C"); } catch (Api.Err ignored) { }
            Api.token = "D";
            idle(100);
            // The count stays at 1 through every case after the first.
            assertEquals(1, hooks.get());
        } finally {
            Api.onTokenRejected = null;
        }
    }

    /** Holt path (0 get, 1 getTeam, 2 getStale, 3 get aus dem Speicher) und liefert "json@src" oder die Fehlerart. */
    private List<String> load(String path, int kind) {
        List<String> out = new ArrayList<>();
        Api.Ok ok = (j, s) -> out.add(j + "@" + s);
        Api.Fail no = e -> out.add("kind " + e.kind);
        if (kind == 0) Api.get(app, path, ok, no);
        else if (kind == 1) Api.getTeam(app, path, ok, no);
        else if (kind == 2) Api.getStale(app, path, 0, ok, no);
        else Api.get(app, path, 60_000, ok, no);
        // getStale is expected to answer twice, the others once. The extra 100 ms idle lets any
        // further callback land in the list and fail the equality checks.
        for (int i = 0; i < 60 && out.size() < (kind == 2 ? 2 : 1); i++) idle(50);
        idle(100);
        return out;
    }

    @Test public void cachedCopyStandsInOnNetworkAndServerFaults() throws Exception {
        String p = "/api/news.php";
        fx.put(p, "[1]");
        assertEquals(List.of("[1]@0"), load(p, 0));
        fx.put(p, "!500{}");
        assertEquals(List.of("[1]@2"), load(p, 0));
        // getTeam never falls back to the stored copy.
        assertEquals(List.of("kind 8"), load(p, 1));          // Team-Daten nie aus dem Gemerkten
        fx.put(p, "<html>");
        assertEquals(List.of("[1]@2"), load(p, 0));
        assertEquals(List.of("[1]@2"), load(p, 3));           // Speicher-Treffer behält die Herkunft
        fx.put(p, "!403{}");
        // A real rejection such as 403 is reported, even though a stored copy exists.
        assertEquals(List.of("kind 5"), load(p, 0));          // echte Ablehnung: kein Ersatz

        // Nach dem Neustart (Speicher leer) erst die Platte, dann frisch.
        java.lang.reflect.Field m = Api.class.getDeclaredField("MEM");
        m.setAccessible(true);
        ((java.util.Map<?, ?>) m.get(null)).clear();
        fx.put(p, "[2]");
        // With maximum age 0, getStale first hands over the disk copy and then the fresh answer.
        assertEquals(List.of("[1]@1", "[2]@0"), load(p, 2));

        Api.fixtureForTest = null;
        Api.offlineForTest = true;
        // Offline, news comes from the stored copy, while FAQ, never loaded, fails.
        assertEquals(List.of("[2]@2"), load(p, 0));
        assertEquals(List.of("kind 1"), load("/api/faq.php", 0));
    }

    @Test public void parseDateNeedsZone() {
        // +02:00 and Z denote the same instant. A timestamp without a zone, an empty string or
        // null gives 0.
        assertEquals(1782900000000L, U.parseDate("2026-07-01T12:00:00+02:00"));
        assertEquals(1782900000000L, U.parseDate("2026-07-01T10:00:00Z"));
        assertEquals(0, U.parseDate("2026-07-01 12:00:00"));
        assertEquals(0, U.parseDate(""));
        assertEquals(0, U.parseDate(null));
        assertEquals("01.07.2026", U.fmtDate(U.parseDate("2026-07-01T12:00:00+02:00")));
    }

    @Test public void versionCompareBySegments() {
        // Segments compare as numbers, so "1.10" sorts above "1.9". Missing segments equal 0, and
        // a suffix after "-" is ignored. A non-numeric segment such as "x" sorts below a number.
        assertTrue(Update.compare("1.16", "1.15.3") > 0);
        assertTrue(Update.compare("1.10", "1.9") > 0);
        assertTrue(Update.compare("1.9", "1.15") < 0);
        assertEquals(0, Update.compare("1.15", "1.15.0"));
        assertEquals(0, Update.compare("1.15.3-beta", "1.15.3"));
        assertTrue(Update.compare("2", "1.99") > 0);
        assertTrue(Update.compare("x.1", "1.0") < 0);
    }
}

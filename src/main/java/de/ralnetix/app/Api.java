/*
 * Provides the app's HTTP layer. Every call ends in request(), which either answers from a test
 * fixture function or opens an HttpURLConnection, sets token and CSRF headers, and turns any
 * failure into an Err whose kind selects a German user message. Work runs on a three-thread pool,
 * and callbacks are posted back to the main thread. GET paths go through an in-memory map and one
 * file per path; fetchAsync merges concurrent requests for the same key, and for non-team paths it
 * falls back to the last stored content on network, server or bad-data errors. Token-less POSTs
 * fetch a CSRF token from /api/auth.php and retry once when the server answers 403 with code
 * "csrf".
 */
package de.ralnetix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Kleiner HTTP-Client für den App-Server: JSON-Anfragen, CSRF, Bild-Upload und ein
 * Speicher-/Platten-Cache für Antworten.
 */
final class Api {

    /**
     * The system property "base.url" overrides the build value. Every request URL is BASE + path,
     * and upload() strips this prefix from the URLs it returns.
     */
    static final String BASE = System.getProperty("base.url", BuildConfig.BASE_URL);
    static final String UA = "BetweenApp/1.15";
    static final String TOKEN_HEADER = "X-App-Token";
    /**
     * Both upload constants are only passed on to Img.jpeg in upload().
     */
    static final int UPLOAD_PX = 1600;
    static final int UPLOAD_Q = 85;
    /**
     * This limit, 2 * 1024 * 1024 = 2,097,152, is passed to U.readAll for both response bodies and
     * cache files.
     */
    private static final int MAX_BODY = 2 * 1024 * 1024;
    /**
     * Timeouts are in milliseconds. GET requests use READ_MS; any request with a body uses
     * POST_READ_MS.
     */
    private static final int CONNECT_MS = 10000;
    private static final int READ_MS = 15000;
    // Anfragen mit Body (POST) bekommen mehr Lesezeit als GET.
    private static final int POST_READ_MS = 25000;

    /**
     * Err is the single failure type delivered to Fail callbacks. kind picks the message. status
     * holds the HTTP status, 0 for transport failures, or 200 for unreadable replies and bad-data
     * cases.
     */
    static final class Err extends IOException {
        static final int OFFLINE = 1;
        static final int TIMEOUT = 2;
        static final int NETWORK = 3;
        static final int NOT_FOUND = 4;
        static final int AUTH = 5;
        static final int INVALID = 6;
        static final int RATE = 7;
        static final int SERVER = 8;
        static final int BAD_DATA = 9;
        static final int HTTP = 10;
        // Handy ist online, erreicht den Server aber nicht.
        static final int UNREACHABLE = 11;
        final int kind;
        final int status;
        final String serverMsg;
        final String code;

        /**
         * A blank server text becomes null, so message() falls back to its own text. The code is
         * kept exactly as sent.
         */
        Err(int kind, int status, String serverMsg, String code) {
            super("HTTP " + status + " kind " + kind);
            this.kind = kind;
            this.status = status;
            this.serverMsg = serverMsg == null || serverMsg.trim().isEmpty() ? null : serverMsg.trim();
            this.code = code;
        }

        /**
         * For example, a 422 with error "Name fehlt" returns "Name fehlt". A 500 carrying an error
         * text still returns the SERVER message. A transport Err with status 0 always uses
         * message().
         */
        String text() {
            // Klartext des Servers gewinnt nur bei echten Nutzer-Fehlern (4xx).
            return serverMsg != null && status >= 400 && status < 500 ? serverMsg : message();
        }

        /**
         * fetchAsync uses this to decide whether a page may fall back to its remembered content.
         */
        boolean network() {
            return kind == OFFLINE || kind == TIMEOUT || kind == NETWORK || kind == UNREACHABLE;
        }

        /**
         * NOT_FOUND, INVALID and the default case prefer the server text whatever the status; the
         * other kinds ignore it.
         */
        String message() {
            switch (kind) {
                case OFFLINE:
                    return "Du bist gerade offline. Schau mal, ob WLAN oder mobile Daten an sind.";
                case TIMEOUT:
                    return "Der Server antwortet gerade nicht. Versuch es gleich noch einmal.";
                case NETWORK:
                    return "Die Verbindung ist abgebrochen. Versuch es gleich noch einmal.";
                case UNREACHABLE:
                    return "Der Server ist gerade nicht erreichbar. Versuch es gleich noch einmal.";
                case NOT_FOUND:
                    return serverMsg != null ? serverMsg
                            : "Diese Funktion ist auf dem Server noch nicht eingerichtet.";
                case AUTH:
                    // This case shows up when the single CSRF retry in sendWithCsrf or sendUpload
                    // is rejected again.
                    if ("csrf".equals(code)) {
                        return "Deine Sitzung ist abgelaufen. Bitte versuch es noch einmal.";
                    }
                    return status == 401 ? "Dafür musst du angemeldet sein. Bitte melde dich neu an."
                            : "Das darfst du leider nicht.";
                case INVALID:
                    return serverMsg != null ? serverMsg
                            : "Da stimmt etwas mit deiner Eingabe nicht. Schau bitte noch mal drüber.";
                case RATE:
                    return "Bitte warte kurz und versuch es dann noch einmal.";
                case SERVER:
                    return "Auf dem Server klemmt gerade etwas. Bitte versuch es später noch einmal.";
                case BAD_DATA:
                    return "Die Daten vom Server konnten nicht gelesen werden.";
                default:
                    return serverMsg != null ? serverMsg
                            : "Das hat leider nicht geklappt (Fehler " + status + ").";
            }
        }

        /**
         * Callers get the user-facing text instead of the "HTTP x kind y" string given to super.
         */
        @Override
        public String getMessage() {
            return message();
        }
    }

    /**
     * Ok, Uploaded and Fail are always invoked through MAIN, so they run on the main thread. src
     * is one of the SRC_* values.
     */
    interface Ok { void ok(String json, int src); }
    interface Uploaded { void done(String url); }
    interface Fail { void fail(Err e); }

    // Test-Hooks: Fixture-Antworten statt Netz, erzwungenes Offline, zuletzt gesendeter Body.
    static volatile Function<String, String> fixtureForTest;
    /**
     * When set and no fixture is installed, open() throws OFFLINE before any connection is made.
     * Fixture mode is checked earlier in request() and ignores this flag.
     */
    static volatile boolean offlineForTest;
    /**
     * This is written only in fixture mode and only for requests that carry a body.
     */
    static volatile String lastBodyForTest;

    static final int SRC_NET = 0;
    /** Erst der Speicher-Inhalt, dann frisch über das Netz – der leise Nachzieher. */
    static final int SRC_STALE = 1;
    /** Netz- oder Serverfehler: der gemerkte Inhalt. */
    static final int SRC_OFFLINE = 2;

    /**
     * Fetches, posts, uploads, disk writes and the preference cleanup all share these three
     * threads. Each blocking request occupies one thread until it finishes or times out.
     */
    private static final ExecutorService EX = Executors.newFixedThreadPool(3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * init sets this once. It is volatile so pool threads see the value.
     */
    private static volatile Context app;

    private Api() { }

    static {
        // A process-wide CookieManager with the default in-memory store is installed only if none
        // exists yet. It accepts cookies only from the host that set them.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER));
        }
    }

    /**
     * The body is parsed only for a JSON object's "error" and "code" fields; any other body leaves
     * both null. For example, 403 with {"code":"csrf"} becomes AUTH with code "csrf", which is the
     * case the CSRF retry checks for.
     */
    private static Err httpErr(int status, String body) {
        String msg = null, code = null;
        if (body != null) {
            try {
                Object v = new JSONTokener(body).nextValue();
                if (v instanceof JSONObject) {
                    msg = ((JSONObject) v).optString("error", null);
                    code = ((JSONObject) v).optString("code", null);
                }
            } catch (JSONException ignored) { }
        }
        // Example mappings: 409 becomes HTTP, 503 becomes SERVER, and 401 and 403 both become
        // AUTH.
        int kind;
        if (status == 404) kind = Err.NOT_FOUND;
        else if (status == 401 || status == 403) kind = Err.AUTH;
        else if (status == 400 || status == 422) kind = Err.INVALID;
        else if (status == 429) kind = Err.RATE;
        else if (status >= 500) kind = Err.SERVER;
        else kind = Err.HTTP;
        return new Err(kind, status, msg, code);
    }

    /**
     * The order matters. An existing Err, such as the one from the offline test flag or a rejected
     * status, passes through unchanged. A timeout is reported as TIMEOUT even without a network.
     * Any other exception becomes OFFLINE when no network is active. With a network, DNS, connect
     * and route failures become UNREACHABLE, and everything else becomes NETWORK.
     */
    private static Err netErr(IOException e) {
        if (e instanceof Err) return (Err) e;
        if (e instanceof SocketTimeoutException) return new Err(Err.TIMEOUT, 0, null, null);
        boolean none = !hasNetwork();
        if (none || e instanceof UnknownHostException || e instanceof ConnectException
                || e instanceof NoRouteToHostException) {
            return new Err(none ? Err.OFFLINE : Err.UNREACHABLE, 0, null, null);
        }
        return new Err(Err.NETWORK, 0, null, null);
    }

    /** Funkstille? Ohne Context wird Netz angenommen. */
    static boolean hasNetwork() {
        // This returns false only when a ConnectivityManager exists and reports no active network.
        // A missing context or a missing manager both count as online.
        Context c = app;
        if (c == null) return true;
        ConnectivityManager cm = c.getSystemService(ConnectivityManager.class);
        return cm == null || cm.getActiveNetwork() != null;
    }

    // Merkt sich einmalig den App-Context und räumt im Hintergrund alte Einstellungs-Caches auf.
    static void init(Context c) {
        // The first context wins, and later calls return at once. The cleanup in migrate therefore
        // runs once per process from here.
        if (app != null) return;
        app = c.getApplicationContext();
        EX.execute(() -> migrate(app));
    }

    /** Schwere Handgriffe laufen im Hintergrund-Pool, nie auf dem Hauptfaden. */
    static void bg(Runnable r) {
        EX.execute(r);
    }

    // ---- die rohe HTTP-Anfrage ----------------------------------------------

    private static HttpURLConnection open(String path, String method, int readMs) throws IOException {
        if (offlineForTest) throw new Err(Err.OFFLINE, 0, null, null);
        // path is appended to BASE as is, so callers pass it with a leading slash, as in
        // "/api/auth.php".
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setConnectTimeout(CONNECT_MS);
        c.setReadTimeout(readMs);
        c.setRequestMethod(method);
        c.setRequestProperty("User-Agent", UA);
        return c;
    }

    private static void write(HttpURLConnection c, byte[] body, String type) throws IOException {
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        // A fixed length sends Content-Length and streams the body without chunking. It must be
        // set before getOutputStream.
        c.setFixedLengthStreamingMode(body.length);
        try (OutputStream o = c.getOutputStream()) { o.write(body); }
    }

    private static String readBody(HttpURLConnection c, int code) throws IOException {
        // Error statuses are read from the error stream. That stream can be null, in which case
        // the method returns "".
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        if (in == null) return "";
        return new String(U.readAll(in, MAX_BODY), StandardCharsets.UTF_8);
    }

    /**
     * With team set, this reads the static token at the moment of the call, not when the request
     * was queued.
     */
    private static String request(String method, String path, String body,
                                  boolean team, String csrfToken) throws Err {
        return request(method, path,
                body == null ? null : body.getBytes(StandardCharsets.UTF_8),
                "application/json; charset=utf-8", team ? token : null, csrfToken);
    }

    /**
     * This is the single point all traffic passes through. It returns the body only for 2xx
     * statuses and throws Err for everything else.
     */
    private static String request(String method, String path, byte[] body, String contentType,
                                  String tok, String csrfToken) throws Err {
        Function<String, String> fx = fixtureForTest;
        if (fx != null) {
            if (body != null) lastBodyForTest = new String(body, StandardCharsets.UTF_8);
            // Fixture keys are the bare path for GET and "METHOD path" otherwise, for example
            // "POST /api/x.php".
            String r = fx.apply("GET".equals(method) ? path : method + " " + path);
            if (r == null) throw new Err(Err.NOT_FOUND, 404, null, null);
            // A fixture reply like "!422{...}" simulates status 422 with body "{...}". It goes
            // through httpErr and rejected exactly like a real reply.
            if (r.length() >= 4 && r.charAt(0) == '!'
                    && r.substring(1, 4).matches("\\d{3}")) {
                throw rejected(httpErr(Integer.parseInt(r.substring(1, 4)), r.substring(4).trim()), tok);
            }
            return r;
        }
        HttpURLConnection c = null;
        try {
            int readMs = body == null ? READ_MS : POST_READ_MS;
            c = open(path, method, readMs);
            c.setRequestProperty("Accept", "application/json");
            if (tok != null) c.setRequestProperty(TOKEN_HEADER, tok);
            if (csrfToken != null) c.setRequestProperty("X-CSRF-Token", csrfToken);
            if (body != null) write(c, body, contentType);
            // getResponseCode performs the exchange. A 204 yields "", which the JSON callers then
            // reject as BAD_DATA.
            int code = c.getResponseCode();
            String text = readBody(c, code);
            // rejected runs before the throw, so a 401 on the current token notifies
            // onTokenRejected.
            if (code < 200 || code > 299) throw rejected(httpErr(code, text), tok);
            return text;
        } catch (IOException e) {
            throw netErr(e);
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * This is read by team requests and postTeam when they are issued; upload takes a copy before
     * converting the image.
     */
    static volatile String token;

    /** Wird auf dem Hauptfaden gerufen, wenn der Server das aktuelle Token mit 401 ablehnt. */
    static volatile Runnable onTokenRejected;

    /**
     * The callback fires only for a 401 sent with the token that is still current. The main-thread
     * check repeats the comparison, so a token replaced in the meantime, for example by a new
     * login, does not trigger it. The method returns e so callers can throw it.
     */
    private static Err rejected(Err e, String tok) {
        if (e.status == 401 && tok != null && tok.equals(token)) {
            MAIN.post(() -> {
                Runnable r = onTokenRejected;
                if (r != null && tok.equals(token)) r.run();
            });
        }
        return e;
    }

    /**
     * Wirft BAD_DATA, wenn die Antwort kein JSON-Objekt oder -Array ist (z. B. eine HTML-Seite),
     * damit so etwas nicht in den Cache gelangt.
     */
    private static void requireJson(String s) throws Err {
        // An empty string makes nextValue throw, and a bare value such as "true" or a number is
        // neither object nor array. Both end as BAD_DATA with status 200, so text() shows the
        // fixed message.
        try {
            Object v = new JSONTokener(s).nextValue();
            if (v instanceof JSONObject || v instanceof JSONArray) return;
        } catch (JSONException ignored) { }
        throw new Err(Err.BAD_DATA, 200, null, null);
    }

    // ---- geschriebene Dinge (CSRF) ------------------------------------------

    private static volatile String csrf;

    /**
     * The lock is held during the network fetch, so concurrent token-less posts wait for one
     * shared token instead of each fetching their own.
     */
    private static final Object CSRF_LOCK = new Object();

    /**
     * Without refresh, the remembered token is reused. Otherwise it is fetched from /api/auth.php
     * without the app token. A missing or empty "csrf" field, or a non-object reply, becomes
     * BAD_DATA.
     */
    private static String csrfToken(boolean refresh) throws Err {
        synchronized (CSRF_LOCK) {
            if (!refresh && csrf != null) return csrf;
            String r = request("GET", "/api/auth.php", null, false, null);
            try {
                String t = new JSONObject(r).optString("csrf", "");
                if (t.isEmpty()) throw new Err(Err.BAD_DATA, 200, null, null);
                csrf = t;
                return t;
            } catch (JSONException e) {
                throw new Err(Err.BAD_DATA, 200, null, null);
            }
        }
    }

    /** Bei 403 mit Code "csrf" wird ein neues CSRF-Token geholt und genau einmal wiederholt;
     *  andere Fehler gehen unverändert durch. */
    private static String sendWithCsrf(String path, String json, boolean team) throws Err {
        // Only send calls this, and it always passes team=false.
        String t = csrfToken(false);
        try {
            return request("POST", path, json, team, t);
        } catch (Err e) {
            // The retry happens once. If the second request fails, including another csrf 403,
            // that error goes to the caller.
            if (e.status == 403 && "csrf".equals(e.code)) {
                return request("POST", path, json, team, csrfToken(true));
            }
            throw e;
        }
    }

    /**
     * No token is sent, so this goes through the CSRF path.
     */
    static void postJson(Context ctx, String path, JSONObject body, Ok ok, Fail fail) {
        post(ctx, path, body.toString(), false, ok, fail);
    }

    /** Schickt mit dem gemerkten Token. */
    static void postTeam(Context ctx, String path, JSONObject body, Ok ok, Fail fail) {
        // The token is read now, on the caller's thread. If no token is set, this behaves like
        // postJson and uses CSRF.
        post(ctx, path, body.toString(), true, ok, fail);
    }

    static void post(Context ctx, String path, String json, boolean withToken, Ok ok, Fail fail) {
        postAs(ctx, path, json, withToken ? token : null, ok, fail);
    }

    /** Schickt mit genau dem Token des Aufrufers; ohne Token mit CSRF-Token. */
    static void postAs(Context ctx, String path, String json, String tok, Ok ok, Fail fail) {
        send(ctx, path, json, tok, true, ok, fail);
    }

    /** Ohne Token und ohne CSRF-Token. */
    static void postPlain(Context ctx, String path, String json, Ok ok, Fail fail) {
        send(ctx, path, json, null, false, ok, fail);
    }

    /**
     * A null tok with withCsrf uses the CSRF flow. Any other combination sends tok, which may be
     * null for postPlain, and no CSRF header. Runtime exceptions and Errors become NETWORK, so
     * every call ends in exactly one of ok or fail.
     */
    private static void send(Context ctx, String path, String json, String tok, boolean withCsrf,
                             Ok ok, Fail fail) {
        // init runs first, so hasNetwork and netErr have a context during the request.
        init(ctx);
        EX.execute(() -> {
            String r;
            try {
                byte[] b = json.getBytes(StandardCharsets.UTF_8);
                if (tok == null && withCsrf) r = sendWithCsrf(path, json, false);
                else r = request("POST", path, b, "application/json; charset=utf-8", tok, null);
            } catch (Err e) {
                MAIN.post(() -> fail.fail(e));
                return;
            } catch (RuntimeException | Error t) {
                Err e = new Err(Err.NETWORK, 0, null, null);
                MAIN.post(() -> fail.fail(e));
                return;
            }
            MAIN.post(() -> ok.ok(r, SRC_NET));
        });
    }

    /**
     * Rechnet das Bild in ein JPEG um, lädt es hoch und liefert die Bild-Adresse.
     */
    static void upload(Context ctx, Uri uri, String purpose, Uploaded done, Fail fail) {
        init(ctx);
        Context a = ctx.getApplicationContext();
        // Das Token von jetzt festhalten, nicht erst nach dem Umrechnen lesen.
        String tok = Api.token;
        EX.execute(() -> {
            try {
                // A null image becomes INVALID with status 400. Because 400 is in the 4xx range,
                // text() shows this local sentence.
                byte[] jpg = Img.jpeg(a, uri, UPLOAD_PX, UPLOAD_Q);
                if (jpg == null) throw new Err(Err.INVALID, 400, "Das Bild konnte nicht gelesen werden.", null);
                String r = sendUpload(jpg, purpose, tok);
                // A non-JSON reply throws JSONException, which is mapped to BAD_DATA below. A
                // missing or empty "url" is also BAD_DATA.
                String url = new JSONObject(r).optString("url", "");
                if (url.isEmpty()) throw new Err(Err.BAD_DATA, 200, null, null);
                // Absolute Links auf den eigenen Server werden relativ gemacht.
                if (url.startsWith(BASE)) url = url.substring(BASE.length());
                // For example, if url is BASE followed by "/img/a.jpg", done receives
                // "/img/a.jpg". Other URLs are passed on untouched.
                String u = url;
                MAIN.post(() -> done.done(u));
            } catch (Err e) {
                MAIN.post(() -> fail.fail(e));
            } catch (JSONException e) {
                MAIN.post(() -> fail.fail(new Err(Err.BAD_DATA, 200, null, null)));
            } catch (RuntimeException | Error t) {
                MAIN.post(() -> fail.fail(new Err(Err.NETWORK, 0, null, null)));
            }
        });
    }

    /**
     * The multipart body is built fully in memory: a "purpose" text part, then the JPEG as the
     * "image" part, then the closing boundary. The boundary is the nanoTime in hex, so it differs
     * on each call.
     */
    private static String sendUpload(byte[] jpg, String purpose, String tok) throws Err {
        String bound = "----BetweenApp" + Long.toHexString(System.nanoTime());
        ByteArrayOutputStream o = new ByteArrayOutputStream(jpg.length + 512);
        try {
            o.write(("--" + bound + "\r\nContent-Disposition: form-data; name=\"purpose\"\r\n\r\n"
                    + purpose + "\r\n").getBytes(StandardCharsets.UTF_8));
            o.write(("--" + bound + "\r\nContent-Disposition: form-data; name=\"image\";"
                    + " filename=\"bild.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            o.write(jpg);
            o.write(("\r\n--" + bound + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new Err(Err.NETWORK, 0, null, null);
        }
        byte[] body = o.toByteArray();
        String ct = "multipart/form-data; boundary=" + bound;
        // With a token, no CSRF header is sent. Without one, the same single csrf retry as in
        // sendWithCsrf applies.
        if (tok != null) return request("POST", "/api/upload.php", body, ct, tok, null);
        try {
            return request("POST", "/api/upload.php", body, ct, null, csrfToken(false));
        } catch (Err e) {
            if (e.status == 403 && "csrf".equals(e.code)) {
                return request("POST", "/api/upload.php", body, ct, null, csrfToken(true));
            }
            throw e;
        }
    }

    // ---- geholte Dinge (Speicher → Platte → Leitung) -------------------------

    private static final Map<String, Mem> MEM = new ConcurrentHashMap<>();
    /**
     * Maps a request key to the {ok, fail} pairs waiting for it. It is a plain HashMap, so every
     * access stays inside synchronized (FLIGHT).
     */
    private static final Map<String, List<Object[]>> FLIGHT = new HashMap<>();

    /**
     * at is the creation time, which get compares with reuseMs. src lets a memory hit report
     * SRC_OFFLINE if the entry came from the fallback.
     */
    private static final class Mem {
        final String json;
        final long at;
        // Herkunft (SRC_*), damit ein Speicher-Treffer sie weitergeben kann.
        final int src;
        Mem(String json, int src) { this.json = json; at = System.currentTimeMillis(); this.src = src; }
    }

    /**
     * reuseMs 0 never answers from memory, so this always goes through fetchAsync.
     */
    static void get(Context ctx, String path, Ok ok, Fail fail) {
        get(ctx, path, 0, ok, fail);
    }

    /** Antwortet aus dem Speicher, wenn der Eintrag höchstens reuseMs alt ist; sonst frisch. */
    static void get(Context ctx, String path, long reuseMs, Ok ok, Fail fail) {
        init(ctx);
        Mem m = MEM.get(path);
        // With reuseMs 30000, a 10-second-old entry is delivered with its stored src, while a
        // 40-second-old one triggers a fetch. The age test is inclusive at exactly reuseMs.
        if (reuseMs > 0 && m != null && System.currentTimeMillis() - m.at <= reuseMs) {
            // The answer is posted rather than called directly, so ok never runs before get
            // returns.
            MAIN.post(() -> ok.ok(m.json, m.src));
            return;
        }
        fetchAsync(path, false, ok, fail);
    }

    /**
     * Liefert zuerst, was zuletzt auf der Platte lag (als SRC_STALE), und holt danach frisch
     * über denselben Rückruf. Steht der Pfad schon im Speicher, gilt {@link #get}.
     */
    static void getStale(Context ctx, String path, long reuseMs, Ok ok, Fail fail) {
        init(ctx);
        // A path already in memory skips the stale-first step. With reuseMs 0, the caller then
        // gets only the fresh answer.
        if (MEM.containsKey(path)) { get(ctx, path, reuseMs, ok, fail); return; }
        EX.execute(() -> {
            // ok can run twice: first the stale copy, then fresh or fallback data. It can also run
            // once and then be followed by fail.
            String c = cached(app, path);
            if (c != null) MAIN.post(() -> ok.ok(c, SRC_STALE));
            fetchAsync(path, false, ok, fail);
        });
    }

    /** Team-Daten: immer frisch, gleichzeitige Anfragen teilen sich eine Antwort. */
    static void getTeam(Context ctx, String path, Ok ok, Fail fail) {
        init(ctx);
        fetchAsync(path, true, ok, fail);
    }

    private static void fetchAsync(String path, boolean team, Ok ok, Fail fail) {
        // The prefix keeps a team fetch and a plain fetch of the same path from merging, since
        // only the plain fetch caches and falls back.
        String key = (team ? "t:" : "p:") + path;
        synchronized (FLIGHT) {
            List<Object[]> wait = FLIGHT.get(key);
            // A request is already running for this key, so the caller only joins the list. Two
            // get("/a") calls in quick succession cause one request, and both callbacks receive
            // the same result.
            if (wait != null) { wait.add(new Object[]{ok, fail}); return; }
            wait = new ArrayList<>();
            wait.add(new Object[]{ok, fail});
            FLIGHT.put(key, wait);
        }
        EX.execute(() -> {
            String json = null;
            int src = SRC_NET;
            Err err = null;
            try {
                try {
                    // fetch stores into MEM and on disk; fetchTeam stores nothing.
                    json = team ? fetchTeam(path) : fetch(app, path);
                } catch (RuntimeException | Error t) {
                    // Unexpected exceptions become NETWORK so that they, too, may fall back to the
                    // cache below.
                    throw new Err(Err.NETWORK, 0, null, null);
                }
            } catch (Err e) {
                // Seiten dürfen einen gemerkten Stand haben, Team-Daten niemals.
                boolean degrade = e.network() || e.kind == Err.SERVER || e.kind == Err.BAD_DATA;
                // Only pages degrade, and only on transport, 5xx or unreadable replies. A 404 or
                // 401, for example, is reported even when a copy exists. The copy may come from
                // memory or from disk.
                String c = (degrade && !team) ? cached(app, path) : null;
                if (c != null) {
                    json = c;
                    // Auch in den Speicher, damit spätere Treffer SRC_OFFLINE melden.
                    src = SRC_OFFLINE;
                    // Later get calls with reuse report SRC_OFFLINE until a successful fetch
                    // replaces the entry.
                    MEM.put(path, new Mem(c, SRC_OFFLINE));
                } else err = e;
            }
            List<Object[]> wait;
            // The key is removed before the answer is posted. A caller arriving after this starts
            // a new request instead of joining one that has already finished.
            synchronized (FLIGHT) { wait = FLIGHT.remove(key); }
            // These effectively final copies are needed for capture in the main-thread lambda.
            String fj = json;
            int fs = src;
            Err fe = err;
            MAIN.post(() -> {
                // Every waiter gets the same result, in the order it joined.
                for (Object[] w : wait) {
                    if (fe == null) ((Ok) w[0]).ok(fj, fs);
                    else ((Fail) w[1]).fail(fe);
                }
            });
        });
    }

    private static String fetchTeam(String path) throws Err {
        String r = request("GET", path, null, true, null);
        requireJson(r);
        return r;
    }

    /** Holt mit dem angegebenen Token, ohne Speicher und Platte. */
    static String fetchAs(Context ctx, String path, String tok) throws Err {
        init(ctx);
        // The content type has no effect here because there is no body. The reply is checked for
        // JSON but never cached.
        String r = request("GET", path, null, "application/json; charset=utf-8", tok, null);
        requireJson(r);
        return r;
    }

    /** Holt netz-frisch und merkt es in Speicher und Platte. Blockiert – nicht auf dem UI-Thread rufen. */
    static String fetch(Context ctx, String path) throws Err {
        init(ctx);
        String r = request("GET", path, null, false, null);
        // The JSON check runs before storing, so non-JSON replies never reach memory or disk.
        requireJson(r);
        MEM.put(path, new Mem(r, SRC_NET));
        // The disk write happens on the calling thread, which is a pool thread when reached
        // through fetchAsync.
        store(ctx, path, r);
        return r;
    }

    /** Holt Rohtext im Hintergrund, ohne JSON-Prüfung und ohne Cache. */
    static void getText(Context ctx, String path, Ok ok, Fail fail) {
        init(ctx);
        EX.execute(() -> {
            final String r;
            try {
                // No JSON check and no caching take place, so any 2xx body, including "", reaches
                // ok.
                r = request("GET", path, null, false, null);
            } catch (Err e) {
                MAIN.post(() -> fail.fail(e));
                return;
            } catch (RuntimeException | Error t) {
                Err e = new Err(Err.NETWORK, 0, null, null);
                MAIN.post(() -> fail.fail(e));
                return;
            }
            MAIN.post(() -> ok.ok(r, SRC_NET));
        });
    }

    /** Merkt eine vorhandene Antwort im Speicher und im Hintergrund auf der Platte. */
    static void keep(Context ctx, String path, String json) {
        init(ctx);
        // The memory entry is visible at once, while the disk write follows on the pool. The
        // content is not checked as JSON.
        MEM.put(path, new Mem(json, SRC_NET));
        Context a = ctx.getApplicationContext();
        EX.execute(() -> store(a, path, json));
    }

    // ---- der Cache: was zuletzt da war ---------------------------------------
    // Eine Datei pro Pfad im No-Backup-Ordner.

    private static File dir(Context c) {
        return new File(c.getApplicationContext().getNoBackupFilesDir(), "api");
    }

    private static File file(Context c, String path) {
        // Every character outside A-Z, a-z and 0-9 becomes "_". For example, "/api/feed.php?p=2"
        // becomes the file "_api_feed_php_p_2".
        return new File(dir(c), path.replaceAll("[^A-Za-z0-9]", "_"));
    }

    /** Was zuletzt da war (Speicher, dann Platte) – ohne Netz. */
    static String cached(Context c, String path) {
        // Memory wins regardless of age. Only when memory has no entry is the file read, up to
        // MAX_BODY, and any read error yields null.
        Mem m = MEM.get(path);
        if (m != null) return m.json;
        File f = file(c, path);
        if (!f.isFile()) return null;
        try {
            return new String(U.readAll(new FileInputStream(f), MAX_BODY), StandardCharsets.UTF_8);
        } catch (IOException e) { return null; }
    }

    // Was seit dem Start schon auf die Platte geschrieben wurde; unveränderte Inhalte
    // werden nicht erneut geschrieben.
    private static final Map<String, String> STORED = new ConcurrentHashMap<>();

    private static void store(Context c, String path, String json) {
        // Content equal to the last successful write in this process is skipped without touching
        // the disk.
        if (json.equals(STORED.get(path))) return;   // seit dem Start schon notiert – fasst die Platte nicht an
        File d = dir(c);
        // If the directory cannot be created, the write is dropped silently and the cache simply
        // stays empty.
        if (!d.isDirectory() && !d.mkdirs()) return;
        File f = file(c, path);
        // The data is written to a temporary file beside the target and then renamed, so readers
        // see either the old file or the complete new one.
        File tmp = new File(d, f.getName() + ".tmp");
        try (FileOutputStream o = new FileOutputStream(tmp)) {
            o.write(json.getBytes(StandardCharsets.UTF_8));
            // Absturz/Stromausfall zwischen Schreiben und Umbenennen darf keinen gleich langen,
            // aber nur halben Cache hinterlassen.
            o.getFD().sync();
        } catch (IOException e) {
            // If deletion fails, the temporary file is scheduled for removal when the VM exits.
            if (!tmp.delete()) tmp.deleteOnExit();
            return;
        }
        // STORED changes only after a successful rename, so a failed write is tried again with the
        // same content next time.
        if (tmp.renameTo(f)) STORED.put(path, json);
    }

    /** Entfernt im Hintergrund alle "c:"-Einträge aus den Einstellungen. */
    static void clearTeam(Context c) {
        // This only removes "c:" keys from Prefs. MEM, STORED and the files under dir() are left
        // as they are.
        Context a = c.getApplicationContext();
        EX.execute(() -> migrate(a));
    }

    /** Entfernt alte Cache-Einträge mit Schlüssel "c:…" aus den Einstellungen. */
    private static void migrate(Context c) {
        // A single editor is created lazily, on the first matching key, and applied once at the
        // end, so preferences without "c:" keys are never edited.
        SharedPreferences sp = Prefs.sp(c);
        SharedPreferences.Editor e = null;
        for (String k : sp.getAll().keySet()) {
            if (!k.startsWith("c:")) continue;
            if (e == null) e = sp.edit();
            e.remove(k);
        }
        if (e != null) e.apply();
    }
}

/*
 * Stand-in for the club's server: the PHP backend behind Api.BASE (/api/*.php), which cannot be
 * had here. Serves the calls the app makes with the JDK's HTTP server on 127.0.0.1. All state
 * lives in memory and is seeded at every start from stubs/server/seed.json, read relative to the
 * working directory (the project root). In the seed, "@N" is the date N days from today, "@N HH:mm"
 * a timestamp on that day, and "#RRGGBB" a small JPEG of that colour that is served under
 * /uploads/ like uploaded pictures.
 *
 * In tests: ClubServer.start(0) returns the bound port, ClubServer.stop() ends the server.
 * Alone: mvn -q test-compile exec:java -Dexec.mainClass=stub.server.ClubServer
 *        -Dexec.classpathScope=test -Dexec.args=8080
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ClubServer {

    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    private static final Pattern REL = Pattern.compile("@(-?\\d+)(?: (\\d\\d:\\d\\d))?");
    private static final Set<String> STOP = new HashSet<>(Arrays.asList(("eine einen einem einer kann"
            + " dass habe gibt auch sind wird oder aber nicht wenn noch bitte between").split(" ")));
    private static final String[] STATUS = {"neu", "in_bearbeitung", "bestaetigt", "abgelehnt"};
    private static final String[] PROFILE = {"name", "rolle", "text", "geburtstag", "foto", "sichtbar"};
    private static final String[] IDEA = {"id", "text", "likes", "c", "created_at"};
    private static final SecureRandom RND = new SecureRandom();

    private static HttpServer server;
    /** Der ganze Stand: die Listen und Objekte aus seed.json, von jedem Schreiben geändert. */
    private static JSONObject db;
    /** Fortlaufende Nummer für neue Einträge und Bilder, über allen Nummern der Saat. */
    private static int seq;
    private static final Map<String, Integer> tokens = new HashMap<>();
    private static final Map<String, String> sessions = new HashMap<>();
    private static final Map<String, byte[]> files = new HashMap<>();

    /** Abgelehnte Anfrage: Status, deutscher Text und Code für {"error","code"}. */
    private static final class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String error, String code) {
            super(error);
            this.status = status;
            this.code = code;
        }
    }

    private ClubServer() {}

    /** Startet mit frischem Stand aus der Saat; Port 0 = ein freier. Gibt den Port zurück. */
    public static synchronized int start(int port) throws Exception {
        stop();
        tokens.clear();
        sessions.clear();
        files.clear();
        seq = 1000;
        db = (JSONObject) seed(new JSONObject(new String(
                Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8)));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ClubServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "club-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Club-Server läuft auf http://127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    // ---- Leitung -------------------------------------------------------------

    private static void handle(HttpExchange x) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Object r;
            synchronized (ClubServer.class) { r = route(x); }
            if (r instanceof String[]) { stream(x, (String[]) r); return; }
            if (r instanceof byte[]) { out = (byte[]) r; type = "image/jpeg"; }
            else out = r.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Fail f) {
            status = f.status;
            out = error(f.getMessage(), f.code);
        } catch (Exception e) {
            status = 500;
            out = error("Fehler im Server: " + e, "server");
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, out.length);
        try (OutputStream o = x.getResponseBody()) { o.write(out); }
    }

    private static byte[] error(String msg, String code) {
        return ("{\"error\":" + JSONObject.quote(msg) + ",\"code\":" + JSONObject.quote(code) + "}")
                .getBytes(StandardCharsets.UTF_8);
    }

    /** Helpys Antwort stückweise als text/plain. */
    private static void stream(HttpExchange x, String[] parts) throws IOException {
        x.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        x.sendResponseHeaders(200, 0);
        try (OutputStream o = x.getResponseBody()) {
            for (String p : parts) {
                o.write(p.getBytes(StandardCharsets.UTF_8));
                o.flush();
                Thread.sleep(120);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Object route(HttpExchange x) throws Exception {
        String path = x.getRequestURI().getPath();
        boolean get = "GET".equals(x.getRequestMethod());
        if (get && files.containsKey(path)) return files.get(path);
        if (!path.matches("/api/\\w+\\.php")) throw new Fail(404, "Nicht gefunden.", "not_found");
        String name = path.substring(5, path.length() - 4);
        JSONObject me = me(x);
        if (get) return read(x, name, query(x.getRequestURI().getRawQuery()), me);
        // Ohne Team-Token braucht jedes Schreiben das CSRF-Token der Sitzung (außer Login und Helpy).
        if (me == null && !name.equals("app_auth") && !name.equals("assistent")) csrf(x);
        byte[] raw = x.getRequestBody().readAllBytes();
        if (name.equals("upload")) return upload(x, raw, me);
        JSONObject b;
        try {
            b = new JSONObject(new String(raw, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new Fail(400, "Ungültige Anfrage.", "invalid");
        }
        return write(x, name, b, me);
    }

    // ---- Lesen ---------------------------------------------------------------

    private static Object read(HttpExchange x, String n, Map<String, String> q, JSONObject me) throws Exception {
        switch (n) {
            case "auth": return csrfToken(x);
            case "news":
            case "specials": return rows(n, "id", "title", "text", "art", "created_at");
            case "faq": return faq(me);
            case "content": {
                JSONObject c = db.getJSONObject("content"), out = new JSONObject();
                JSONArray keys = c.names();
                for (int i = 0; keys != null && i < keys.length(); i++) out.put(keys.getString(i), c.get(keys.getString(i)).toString());
                return out;
            }
            case "profil": return q.containsKey("all") ? profiles(team(me)) : publicProfiles();
            case "galerie": {
                JSONArray out = new JSONArray(), g = db.getJSONArray("galerie");
                for (int i = 0; i < g.length() && i < 30; i++) out.put(pick(g.getJSONObject(i), "url"));
                return out;
            }
            case "app_version":
            case "fcm": return db.getJSONObject(n);
            case "fundkiste": return rows(n, "id", "text", "abholbar", "foto");
            case "musik": return rows(n, "id", "titel", "laeuft", "votes");
            case "ideen": return rows(n, IDEA);
            case "frage":
                if (q.containsKey("keys")) return answers(q.get("keys"));
                need(me, "fragen");
                return rows("fragen", "id", "text", "datum", "antwort", "von", "antwortbar");
            case "team_stand": return stand(team(me));
            case "team_heute": team(me); return heute();
            case "uebergabe": team(me); return rows(n, "id", "text", "autor", "datum");
            case "aufschliessen": team(me); return rows(n, "datum", "person", "vertretung");
            case "einkauf": need(me, "einkauf"); return rows(n, "id", "text", "von", "erledigt", "fast_leer", "weg");
            case "kasse": need(me, "kasse_sehen"); return rows(n, "id", "datum", "betrag", "text", "kat", "person", "notiz");
            case "app_auth": return obj("me", meJson(team(me)));
            case "admin": return adminRead(q, me);
            default: throw new Fail(404, "Nicht gefunden.", "not_found");
        }
    }

    /** Öffentlich nur die gezeigten Punkte; fürs Team alle und der Posteingang. */
    private static JSONObject faq(JSONObject me) throws Exception {
        if (me != null) need(me, "fragen");
        List<JSONObject> all = objs("faq");
        all.sort((a, b) -> Integer.compare(a.optInt("pos"), b.optInt("pos")));
        JSONArray items = new JSONArray();
        for (JSONObject f : all)
            if (me != null || f.optBoolean("shown")) items.put(pick(f, "id", "question", "answer", "shown", "pos"));
        JSONObject out = obj("items", items);
        if (me != null) out.put("inbox", rows("faq_inbox", "id", "question", "created_at"));
        return out;
    }

    private static List<JSONObject> byPos() throws Exception {
        List<JSONObject> users = objs("users");
        users.sort((a, b) -> Integer.compare(a.optJSONObject("profile").optInt("pos"), b.optJSONObject("profile").optInt("pos")));
        return users;
    }

    private static JSONArray publicProfiles() throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject u : byPos()) {
            JSONObject p = u.getJSONObject("profile");
            if (p.optBoolean("sichtbar")) out.put(pick(p, "name", "rolle", "foto"));
        }
        return out;
    }

    private static JSONArray profiles(JSONObject me) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject u : byPos()) {
            JSONObject p = pick(u.getJSONObject("profile"), PROFILE);
            Object alter = JSONObject.NULL;
            try {
                alter = Period.between(LocalDate.parse(p.optString("geburtstag")), LocalDate.now()).getYears();
            } catch (RuntimeException ignored) { }
            out.put(p.put("user_id", u.getInt("id")).put("alter", alter));
        }
        return out;
    }

    /** Antworten zu den Schlüsseln der fragenden Geräte; fehlt ein Schlüssel, ist die Frage gelöscht. */
    private static JSONObject answers(String keys) throws Exception {
        JSONArray items = new JSONArray();
        List<String> want = Arrays.asList(keys.split(","));
        want = want.subList(0, Math.min(20, want.size()));
        for (JSONObject f : objs("fragen"))
            if (want.contains(f.optString("key")))
                items.put(pick(f, "key", "antwort", "von"));
        return obj("items", items);
    }

    /** Offene Dinge fürs Team, jeweils mit steigenden Nummern. */
    private static JSONObject stand(JSONObject me) throws Exception {
        JSONArray heute = new JSONArray(), fragen = new JSONArray(), postfach = new JSONArray(), antraege = new JSONArray();
        for (JSONObject h : objs("heute"))
            if (today().equals(h.optString("datum"))) heute.put(pick(h, "id", "uid", "name", "op", "zeit"));
        for (JSONObject f : objs("fragen"))
            if (f.optString("antwort").isEmpty()) fragen.put(pick(f, "id", "text"));
        for (JSONObject f : objs("faq_inbox")) postfach.put(obj("id", f.get("id"), "text", f.optString("question")));
        for (JSONObject a : objs("antraege"))
            if (a.optString("status").matches("neu|in_bearbeitung")) antraege.put(pick(a, "id", "art", "datum"));
        return obj("uid", me.getInt("id"), "heute", heute, "fragen", fragen,
                "notizen", rows("uebergabe", "id", "uid", "autor", "text"), "postfach", postfach, "antraege", antraege);
    }

    /** Wer heute da ist: je Name zählt der letzte Eintrag des Tages. */
    private static JSONObject heute() throws Exception {
        Map<String, String> last = new LinkedHashMap<>();
        List<JSONObject> all = objs("heute");
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject h = all.get(i);
            if (!today().equals(h.optString("datum"))) continue;
            last.remove(h.getString("name"));
            last.put(h.getString("name"), h.getString("op"));
        }
        JSONArray namen = new JSONArray(), weg = new JSONArray();
        for (Map.Entry<String, String> e : last.entrySet()) ("in".equals(e.getValue()) ? namen : weg).put(e.getKey());
        return obj("namen", namen, "weg", weg);
    }

    private static Object adminRead(Map<String, String> q, JSONObject me) throws Exception {
        switch (q.getOrDefault("what", "")) {
            case "users": {
                admin(me);
                JSONArray out = new JSONArray();
                for (JSONObject u : objs("users"))
                    out.put(pick(u, "id", "username", "email", "role", "owner", "is_active", "rights", "last_login")
                            .put("name", u.getJSONObject("profile").optString("name")));
                return out;
            }
            case "smtp": {
                admin(me);
                JSONObject s = new JSONObject(db.getJSONObject("smtp").toString());
                s.put("smtp_pass_set", !s.optString("smtp_pass").isEmpty()).remove("smtp_pass");
                return s;
            }
            case "galerie": need(me, "galerie"); return rows("galerie", "id", "url", "original_name", "created_at");
            case "antraege": need(me, "antraege"); return rows("antraege", "id", "name", "status", "art", "datum", "nr", "created_at");
            case "antrag": {
                need(me, "antraege");
                JSONObject a = find("antraege", Integer.parseInt(q.getOrDefault("id", "0")));
                if ("neu".equals(a.optString("status"))) a.put("status", "in_bearbeitung");
                return obj("item", new JSONObject(a.toString()));
            }
            default: throw new Fail(404, "Nicht gefunden.", "not_found");
        }
    }

    // ---- Schreiben -----------------------------------------------------------

    private static Object write(HttpExchange x, String n, JSONObject b, JSONObject me) throws Exception {
        String op = b.optString("op", b.optString("action"));
        switch (n) {
            case "faq_frage":
                add("faq_inbox", obj("question", text(b, "frage", 300, "Schreib bitte zuerst deine Frage auf."),
                        "email", b.optString("email"), "created_at", now()));
                return ok();
            case "submit_antrag": return antrag(b);
            case "frage": return frage(b, op, me);
            case "fundkiste":
            case "musik": return publicList(n, b, op, me);
            case "ideen": return ideen(b, op, me);
            case "app_auth": return auth(x, b, op, me);
            case "team_heute":
                team(me);
                if (!op.matches("in|out")) throw bad();
                add("heute", obj("uid", me.getInt("id"), "name", b.optString("name"), "op", op,
                        "zeit", LocalTime.now().toString().substring(0, 5), "datum", today()));
                return ok();
            case "uebergabe":
                team(me);
                if (op.equals("add")) {
                    add(n, obj("uid", me.getInt("id"), "text", text(b, "text", 1000, "Bitte etwas eintragen."),
                            "autor", b.optString("autor"), "datum", b.optString("datum", today())));
                    return ok();
                }
                return delete(n, b, op);
            case "einkauf": need(me, "einkauf"); return einkauf(b, op);
            case "kasse": need(me, "kasse"); return kasse(b, op);
            case "faq": need(me, "fragen"); return faqWrite(b, op);
            case "news":
            case "specials":
                need(me, "news");
                if (op.equals("delete")) return delete(n, b, op);
                String title = text(b, "title", 200, "Bitte eine Überschrift eingeben."),
                        body = text(b, "text", 5000, "Bitte einen Text eingeben.");
                (op.equals("create") ? add(n, obj("created_at", now())) : find(n, b.optInt("id")))
                        .put("title", title).put("text", body);
                return ok();
            case "profil": return profil(b, op, team(me));
            case "admin": return adminWrite(b, op, me);
            case "assistent": team(me); return helpy(b);
            default: throw new Fail(404, "Nicht gefunden.", "not_found");
        }
    }

    private static Object antrag(JSONObject b) throws Exception {
        String nr = b.optString("antragsnr");
        // Dieselbe Nummer noch einmal (Wiederholung nach Zeitüberschreitung) ist derselbe Antrag.
        for (JSONObject a : objs("antraege")) if (a.optString("nr").equals(nr)) return obj("success", true, "nr", nr);
        for (String k : new String[]{"antragsnr", "name", "kontakt", "art", "datum", "von", "bis"})
            if (b.optString(k).trim().isEmpty()) throw new Fail(422, "Bitte fülle alle Pflichtfelder aus.", "invalid");
        add("antraege", obj("status", "neu", "nr", nr, "art", b.optString("art"), "datum", b.optString("datum"),
                "uhrzeit_von", b.optString("von") + ":00", "uhrzeit_bis", b.optString("bis") + ":00",
                "teilnehmer", b.optInt("teilnehmer"), "geburtstag", b.optString("geburtstag"),
                "beschreibung", b.optString("beschreibung"), "wuensche", b.optString("wuensche"),
                "name", b.optString("name"), "email", b.optString("kontakt"), "telefon", b.optString("telefon"),
                "kontaktweg", b.optString("kontaktweg"), "created_at", now()));
        return obj("success", true, "nr", nr);
    }

    private static Object frage(JSONObject b, String op, JSONObject me) throws Exception {
        if (op.equals("add")) {
            String key = hex(16);
            add("fragen", obj("key", key, "text", text(b, "text", 500, "Bitte etwas eintragen."),
                    "datum", b.optString("datum", today()), "antwort", "", "von", "", "antwortbar", true));
            return obj("key", key);
        }
        need(me, "fragen");
        if (!op.equals("answer")) return delete("fragen", b, op);
        find("fragen", b.optInt("id")).put("antwort", text(b, "antwort", 2000, "Bitte eine Antwort eingeben."))
                .put("von", b.optString("von"));
        return ok();
    }

    /** Fundkiste und Musikwünsche: melden und abstimmen darf jeder, ändern und löschen das Team. */
    private static Object publicList(String n, JSONObject b, String op, JSONObject me) throws Exception {
        boolean fund = n.equals("fundkiste");
        if (op.equals("add")) {
            if (fund) add(n, obj("text", text(b, "text", 300, "Bitte etwas eintragen."), "abholbar", false,
                    "foto", b.optString("foto").isEmpty() ? "" : store(Base64.getDecoder().decode(b.getString("foto"))),
                    "datum", b.optString("datum")));
            else add(n, obj("titel", text(b, "titel", 150, "Bitte etwas eintragen."), "laeuft", false, "votes", 0,
                    "datum", b.optString("datum")));
            return ok();
        }
        if (op.equals("vote") && !fund) {
            JSONObject o = find(n, b.optInt("id"));
            if (!mark(o, b.optString("device"), true)) throw new Fail(409, "Du hast schon abgestimmt.", "voted");
            o.put("votes", o.optInt("votes") + 1);
            return ok();
        }
        team(me);
        if (!op.equals("set")) return delete(n, b, op);
        JSONObject o = find(n, b.optInt("id"));
        String key = fund ? "abholbar" : "laeuft";
        if (b.has(key)) o.put(key, b.optBoolean(key));
        return ok();
    }

    private static Object ideen(JSONObject b, String op, JSONObject me) throws Exception {
        if (op.equals("add"))
            return pick(add("ideen", obj("text", text(b, "text", 140, "Schreib bitte zuerst deine Idee auf."),
                    "likes", 0, "c", b.optInt("c"), "created_at", now())), IDEA);
        if (op.equals("like")) {
            JSONObject o = find("ideen", b.optInt("id"));
            boolean on = b.optBoolean("on", true);
            if (mark(o, b.optString("voter"), on)) o.put("likes", Math.max(0, o.optInt("likes") + (on ? 1 : -1)));
            return pick(o, IDEA);
        }
        need(me, "ideen");
        if (!op.equals("clear")) return delete("ideen", b, op);
        db.put("ideen", new JSONArray());
        return ok();
    }

    /** Eine Stimme je Gerät; true, wenn sie sich dadurch geändert hat. */
    private static boolean mark(JSONObject o, String who, boolean on) throws Exception {
        JSONArray v = o.optJSONArray("voters");
        if (v == null) o.put("voters", v = new JSONArray());
        for (int i = 0; i < v.length(); i++) {
            if (!v.getString(i).equals(who)) continue;
            if (!on) v.remove(i);
            return !on;
        }
        if (on) v.put(who);
        return on;
    }

    private static Object auth(HttpExchange x, JSONObject b, String op, JSONObject me) throws Exception {
        switch (op) {
            case "login": {
                String u = b.optString("user").trim();
                JSONObject acc = null;
                for (JSONObject a : objs("users"))
                    if (a.optString("username").equalsIgnoreCase(u) || a.optString("email").equalsIgnoreCase(u)) acc = a;
                if (acc == null || !hash(acc.getString("salt"), b.optString("password")).equals(acc.getString("hash")))
                    throw new Fail(401, "Benutzername oder Passwort stimmt nicht.", "login");
                if (acc.optInt("is_active", 1) == 0) throw new Fail(403, "Dieses Konto ist gesperrt.", "inactive");
                return session(acc);
            }
            case "register": {
                if (!b.optString("invite").equals(db.getString("invite")))
                    throw new Fail(403, "Das Team-Passwort stimmt nicht.", "invite");
                return session(newUser(b, "editor", new JSONArray(), b.optString("name").trim()));
            }
            case "logout":
                team(me);
                tokens.remove(x.getRequestHeaders().getFirst("X-App-Token"));
                return ok();
            case "password":
                team(me);
                if (!hash(me.getString("salt"), b.optString("old")).equals(me.getString("hash")))
                    throw new Fail(403, "Das alte Passwort stimmt nicht.", "password");
                password(me, b.optString("new"));
                return ok();
            default: throw bad();
        }
    }

    private static JSONObject session(JSONObject acc) throws Exception {
        String token = hex(32);
        tokens.put(token, acc.getInt("id"));
        acc.put("last_login", now());
        return obj("token", token, "me", meJson(acc));
    }

    private static JSONObject meJson(JSONObject u) throws Exception {
        return pick(u, "id", "username", "email", "role", "rights").put("profile", pick(u.getJSONObject("profile"), PROFILE));
    }

    /** Neues Konto aus username, email und password des Bodys; Name und Benutzername müssen frei sein. */
    private static JSONObject newUser(JSONObject b, String role, JSONArray rights, String name) throws Exception {
        String user = b.optString("username").trim(), mail = b.optString("email").trim();
        for (JSONObject a : objs("users"))
            if (a.optString("username").equalsIgnoreCase(user) || a.optString("email").equalsIgnoreCase(mail))
                throw new Fail(409, "Benutzername oder E-Mail gibt es schon.", "taken");
        JSONObject u = add("users", obj("username", user, "email", mail, "role", role, "owner", false,
                "is_active", 1, "rights", rights, "last_login", "",
                "profile", obj("name", name, "rolle", "", "text", "", "geburtstag", "", "foto", "", "sichtbar", false, "pos", seq)));
        password(u, b.optString("password"));
        return u;
    }

    private static void password(JSONObject u, String pw) throws Exception {
        if (pw.length() < 8) throw new Fail(400, "Das Passwort braucht mindestens 8 Zeichen.", "invalid");
        String salt = hex(8);
        u.put("salt", salt).put("hash", hash(salt, pw));
    }

    private static Object einkauf(JSONObject b, String op) throws Exception {
        switch (op) {
            case "add": {
                String t = text(b, "text", 100, "Bitte eintragen, was fehlt.");
                // Ein weggeräumter Eintrag mit demselben Text kommt zurück auf die Liste.
                for (JSONObject o : objs("einkauf"))
                    if (o.optBoolean("weg") && o.optString("text").equalsIgnoreCase(t)) {
                        o.put("weg", false).put("erledigt", false).put("fast_leer", false).put("von", b.optString("von"));
                        return ok();
                    }
                add("einkauf", obj("text", t, "von", b.optString("von"), "erledigt", false, "fast_leer", false, "weg", false));
                return ok();
            }
            case "set": {
                JSONObject o = find("einkauf", b.optInt("id"));
                for (String k : new String[]{"erledigt", "fast_leer"}) if (b.has(k)) o.put(k, b.optBoolean(k));
                return ok();
            }
            case "weg": find("einkauf", b.optInt("id")).put("weg", true); return ok();
            case "aufraeumen":
                for (JSONObject o : objs("einkauf"))
                    if (o.optBoolean("erledigt")) o.put("weg", true).put("erledigt", false);
                return ok();
            default: return delete("einkauf", b, op);
        }
    }

    private static Object kasse(JSONObject b, String op) throws Exception {
        if (!op.matches("add|edit")) return delete("kasse", b, op);
        String t = text(b, "text", 200, "Bitte eintragen, wofür die Buchung war.");
        (op.equals("add") ? add("kasse", new JSONObject()) : find("kasse", b.optInt("id")))
                .put("text", t).put("betrag", b.optDouble("betrag", 0)).put("kat", b.optString("kat"))
                .put("datum", b.optString("datum", today())).put("person", b.optString("person"))
                .put("notiz", b.optString("notiz"));
        return ok();
    }

    private static Object faqWrite(JSONObject b, String op) throws Exception {
        int shown = 0, pos = 0;
        for (JSONObject f : objs("faq")) {
            if (f.optBoolean("shown")) shown++;
            pos = Math.max(pos, f.optInt("pos"));
        }
        switch (op) {
            case "answer":
            case "create": {
                String q, a = text(b, "answer", 2000, "Bitte eine Antwort eingeben.");
                if (op.equals("answer")) {
                    JSONObject in = find("faq_inbox", b.optInt("question_id"));
                    q = in.optString("question");
                    remove("faq_inbox", in.getInt("id"));
                } else q = text(b, "question", 300, "Bitte eine Frage eingeben.");
                // Höchstens zehn Punkte stehen auf der Website; weitere werden versteckt gespeichert.
                boolean s = b.optBoolean("shown") && shown < 10;
                add("faq", obj("question", q, "answer", a, "shown", s, "pos", pos + 1));
                return obj("shown", s);
            }
            case "update": {
                JSONObject f = find("faq", b.optInt("id"));
                if (b.has("question")) f.put("question", text(b, "question", 300, "Bitte eine Frage eingeben."));
                if (b.has("answer")) f.put("answer", text(b, "answer", 2000, "Bitte eine Antwort eingeben."));
                boolean s = b.optBoolean("shown", f.optBoolean("shown")) && (f.optBoolean("shown") || shown < 10);
                f.put("shown", s);
                return obj("shown", s);
            }
            case "swap": {
                JSONObject out = find("faq", b.optInt("out")), in = find("faq", b.optInt("in"));
                int p = out.optInt("pos");
                out.put("shown", false).put("pos", in.optInt("pos"));
                in.put("shown", true).put("pos", p);
                return ok();
            }
            case "delete_question": return delete("faq_inbox", b, "delete");
            default: return delete("faq", b, op);
        }
    }

    private static Object profil(JSONObject b, String op, JSONObject me) throws Exception {
        if (op.equals("order")) {
            admin(me);
            JSONArray ids = b.optJSONArray("ids");
            for (int i = 0; ids != null && i < ids.length(); i++)
                find("users", ids.optInt(i)).getJSONObject("profile").put("pos", i + 1);
            return ok();
        }
        if (!op.equals("save")) throw bad();
        int id = b.optInt("user_id", me.getInt("id"));
        if (id != me.getInt("id")) admin(me);
        JSONObject p = find("users", id).getJSONObject("profile");
        String name = text(b, "name", 60, "Der Name braucht mindestens 2 Zeichen.");
        if (name.length() < 2) throw new Fail(400, "Der Name braucht mindestens 2 Zeichen.", "invalid");
        p.put("name", name);
        for (String k : new String[]{"rolle", "text", "geburtstag", "foto"}) if (b.has(k)) p.put(k, b.optString(k));
        p.put("sichtbar", b.optBoolean("sichtbar"));
        return obj("profile", pick(p, PROFILE));
    }

    private static Object adminWrite(JSONObject b, String op, JSONObject me) throws Exception {
        switch (op) {
            case "galerie_delete": need(me, "galerie"); return delete("galerie", b, "delete");
            case "antrag_delete": need(me, "antraege"); return delete("antraege", b, "delete");
            case "antrag_status":
                need(me, "antraege");
                if (!Arrays.asList(STATUS).contains(b.optString("status"))) throw bad();
                find("antraege", b.optInt("id")).put("status", b.optString("status"));
                return ok();
            case "smtp_save": {
                admin(me);
                JSONObject s = db.getJSONObject("smtp");
                for (String k : new String[]{"smtp_host", "smtp_user", "smtp_encryption", "from_email", "from_name", "admin_email"})
                    s.put(k, b.optString(k));
                s.put("smtp_port", b.optInt("smtp_port"));
                if (b.has("smtp_pass")) s.put("smtp_pass", b.optString("smtp_pass"));
                return ok();
            }
            case "smtp_test": {
                admin(me);
                JSONObject s = db.getJSONObject("smtp");
                if (s.optString("smtp_host").isEmpty())
                    throw new Fail(400, "Es ist noch kein SMTP-Server eingetragen.", "smtp");
                // Kein Mailserver hier: die Test-Mail, die er senden würde, geht auf die Standardausgabe.
                System.out.println("Test-Mail an " + b.optString("email", s.optString("admin_email")) + " von "
                        + s.optString("from_name") + " <" + s.optString("from_email") + "> über "
                        + s.optString("smtp_host") + ":" + s.optInt("smtp_port"));
                return ok();
            }
            case "user_create":
                admin(me);
                newUser(b, "admin".equals(b.optString("role")) ? "admin" : "editor",
                        b.optJSONArray("rights") == null ? new JSONArray() : b.optJSONArray("rights"), b.optString("username").trim());
                return ok();
        }
        admin(me);
        JSONObject u = find("users", b.optInt("id"));
        // Das Konto der Leitung und das eigene ändert hier niemand.
        if (u.optBoolean("owner") || u.getInt("id") == me.getInt("id"))
            throw new Fail(403, "Dieses Konto kann hier nicht geändert werden.", "protected");
        switch (op) {
            case "user_role":
                if (!b.optString("role").matches("admin|editor")) throw bad();
                u.put("role", b.optString("role"));
                return ok();
            case "user_rights": u.put("rights", b.optJSONArray("rights") == null ? new JSONArray() : b.optJSONArray("rights")); return ok();
            case "user_password": password(u, b.optString("password")); return ok();
            case "user_toggle": u.put("is_active", u.optInt("is_active", 1) == 0 ? 1 : 0); return ok();
            case "user_delete": return delete("users", b, "delete");
            default: throw bad();
        }
    }

    /** Helpy: die FAQ-Antwort mit den meisten gemeinsamen Wörtern, in ein paar Stücken. */
    private static String[] helpy(JSONObject b) throws Exception {
        JSONArray m = b.optJSONArray("messages");
        String q = "";
        for (int i = 0; m != null && i < m.length(); i++)
            if ("user".equals(m.getJSONObject(i).optString("role"))) q = m.getJSONObject(i).optString("text");
        Set<String> want = words(q);
        String best = "Dazu weiß ich leider nichts.";
        int top = 0;
        for (JSONObject f : objs("faq")) {
            Set<String> w = words(f.optString("question") + " " + f.optString("answer"));
            w.retainAll(want);
            if (w.size() > top) { top = w.size(); best = f.optString("answer"); }
        }
        List<String> parts = new ArrayList<>();
        StringBuilder s = new StringBuilder();
        for (String w : best.split("(?<= )")) {
            s.append(w);
            if (s.length() > best.length() / 3) { parts.add(s.toString()); s.setLength(0); }
        }
        if (s.length() > 0) parts.add(s.toString());
        return parts.toArray(new String[0]);
    }

    /** Wortstämme (die ersten fünf Buchstaben) aller Wörter ab vier Buchstaben. */
    private static Set<String> words(String s) {
        Set<String> out = new HashSet<>();
        for (String w : s.toLowerCase(Locale.GERMAN).split("[^\\p{L}\\p{N}]+"))
            if (w.length() >= 4 && !STOP.contains(w)) out.add(w.substring(0, Math.min(5, w.length())));
        return out;
    }

    private static Object upload(HttpExchange x, byte[] raw, JSONObject me) throws Exception {
        team(me);
        String ct = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> heads = new HashMap<>();
        Map<String, byte[]> parts = multipart(raw, "--" + ct.substring(ct.indexOf("boundary=") + 9), heads);
        byte[] img = parts.get("image");
        if (img == null || img.length == 0) throw new Fail(400, "Das Bild konnte nicht gelesen werden.", "image");
        boolean gallery = "gallery".equals(new String(parts.getOrDefault("purpose", new byte[0]), StandardCharsets.UTF_8));
        if (gallery) need(me, "galerie");
        String url = store(img);
        if (gallery) {
            Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(heads.getOrDefault("image", ""));
            add("galerie", obj("url", url, "original_name", f.find() ? f.group(1) : "", "created_at", now()));
        }
        return obj("url", url);
    }

    /** Teile eines multipart/form-data-Bodys nach Namen; heads bekommt die Kopfzeilen jedes Teils. */
    private static Map<String, byte[]> multipart(byte[] raw, String bound, Map<String, String> heads) {
        Map<String, byte[]> out = new HashMap<>();
        byte[] sep = bound.getBytes(StandardCharsets.ISO_8859_1);
        int i = indexOf(raw, sep, 0);
        while (i >= 0) {
            int start = i + sep.length + 2, head = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = head < 0 ? -1 : indexOf(raw, sep, head + 4);
            if (next < 0) break;
            String h = new String(raw, start, head - start, StandardCharsets.UTF_8);
            Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(h);
            if (n.find()) {
                out.put(n.group(1), Arrays.copyOfRange(raw, head + 4, next - 2));
                heads.put(n.group(1), h);
            }
            i = next;
        }
        return out;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int k = 0; k < needle.length; k++) if (hay[i + k] != needle[k]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- Anmeldung, Rechte, Sitzung -------------------------------------------

    /** Das Konto zum X-App-Token; null ohne Token, 401 für ein unbekanntes oder widerrufenes. */
    private static JSONObject me(HttpExchange x) throws Exception {
        String t = x.getRequestHeaders().getFirst("X-App-Token");
        if (t == null || t.isEmpty()) return null;
        Integer id = tokens.get(t);
        for (JSONObject u : objs("users"))
            if (id != null && u.getInt("id") == id && u.optInt("is_active", 1) != 0) return u;
        throw new Fail(401, "Bitte melde dich neu an.", "token");
    }

    private static JSONObject team(JSONObject me) {
        if (me == null) throw new Fail(401, "Dafür musst du angemeldet sein.", "login");
        return me;
    }

    private static void need(JSONObject me, String right) throws Exception {
        team(me);
        JSONArray r = me.optJSONArray("rights");
        Set<String> has = new HashSet<>();
        for (int i = 0; r != null && i < r.length(); i++) has.add(r.optString(i));
        if ("admin".equals(me.optString("role")) || has.contains(right)
                || ("kasse_sehen".equals(right) && has.contains("kasse"))) return;
        throw new Fail(403, "Das darfst du leider nicht.", "right");
    }

    private static void admin(JSONObject me) {
        if (!"admin".equals(team(me).optString("role"))) throw new Fail(403, "Das dürfen nur Admins.", "admin");
    }

    private static JSONObject csrfToken(HttpExchange x) throws Exception {
        String sid = sid(x);
        if (sid == null || !sessions.containsKey(sid)) {
            sid = hex(16);
            sessions.put(sid, hex(16));
            x.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/; HttpOnly");
        }
        return obj("csrf", sessions.get(sid));
    }

    private static void csrf(HttpExchange x) {
        String sid = sid(x), t = x.getRequestHeaders().getFirst("X-CSRF-Token");
        if (sid == null || t == null || !t.equals(sessions.get(sid)))
            throw new Fail(403, "Deine Sitzung ist abgelaufen.", "csrf");
    }

    private static String sid(HttpExchange x) {
        String c = x.getRequestHeaders().getFirst("Cookie");
        Matcher m = Pattern.compile("(?:^|;\\s*)sid=(\\w+)").matcher(c == null ? "" : c);
        return m.find() ? m.group(1) : null;
    }

    // ---- kleine Helfer ---------------------------------------------------------

    private static List<JSONObject> objs(String list) throws Exception {
        JSONArray a = db.getJSONArray(list);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    /** Eine Liste mit nur den genannten Feldern, in gespeicherter Reihenfolge (neueste zuerst). */
    private static JSONArray rows(String list, String... keys) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject o : objs(list)) out.put(pick(o, keys));
        return out;
    }

    private static JSONObject pick(JSONObject o, String... keys) throws Exception {
        JSONObject p = new JSONObject();
        for (String k : keys) if (o.has(k)) p.put(k, o.get(k));
        return p;
    }

    private static JSONObject obj(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /** Neuer Eintrag mit neuer Nummer vorne in der Liste. */
    private static JSONObject add(String list, JSONObject o) throws Exception {
        JSONArray a = db.getJSONArray(list);
        o.put("id", ++seq);
        for (int i = a.length(); i > 0; i--) a.put(i, a.get(i - 1));
        a.put(0, o);
        return o;
    }

    private static JSONObject find(String list, int id) throws Exception {
        for (JSONObject o : objs(list)) if (o.optInt("id") == id) return o;
        throw new Fail(404, "Diesen Eintrag gibt es nicht mehr.", "not_found");
    }

    private static void remove(String list, int id) throws Exception {
        find(list, id);
        JSONArray a = db.getJSONArray(list);
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).optInt("id") == id) a.remove(i);
    }

    private static JSONObject delete(String list, JSONObject b, String op) throws Exception {
        if (!op.equals("delete")) throw bad();
        remove(list, b.optInt("id"));
        return ok();
    }

    /** Pflichttext: leer oder zu lang gibt 400 mit deutscher Meldung. */
    private static String text(JSONObject b, String key, int max, String empty) {
        String t = b.optString(key).trim();
        if (t.isEmpty()) throw new Fail(400, empty, "invalid");
        if (t.length() > max) throw new Fail(400, "Der Text ist zu lang (höchstens " + max + " Zeichen).", "invalid");
        return t;
    }

    private static Fail bad() {
        return new Fail(400, "Unbekannte Aktion.", "invalid");
    }

    private static JSONObject ok() throws Exception {
        return obj("ok", true);
    }

    private static String store(byte[] jpeg) {
        String path = "/uploads/" + (++seq) + ".jpg";
        files.put(path, jpeg);
        return path;
    }

    private static String today() {
        return LocalDate.now().toString();
    }

    private static String now() {
        return ZonedDateTime.now().format(TS);
    }

    /** Zufällige Hex-Zeichen (zwei je Byte). */
    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte v : b) s.append(String.format("%02x", v));
        return s.toString();
    }

    /** SHA-256 von Salz und Passwort, wie in seed.json gespeichert. */
    private static String hash(String salt, String pw) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest((salt + pw).getBytes(StandardCharsets.UTF_8)));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            int e = p.indexOf('=');
            q.put(URLDecoder.decode(e < 0 ? p : p.substring(0, e), StandardCharsets.UTF_8),
                    e < 0 ? "" : URLDecoder.decode(p.substring(e + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** Löst in der Saat "@N", "@N HH:mm" und "#RRGGBB" auf (siehe Kopf). */
    private static Object seed(Object v) throws Exception {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            JSONArray n = o.names();
            for (int i = 0; n != null && i < n.length(); i++) o.put(n.getString(i), seed(o.get(n.getString(i))));
        } else if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) a.put(i, seed(a.get(i)));
        } else if (v instanceof String) {
            String s = (String) v;
            Matcher m = REL.matcher(s);
            if (m.matches()) {
                LocalDate d = LocalDate.now().plusDays(Integer.parseInt(m.group(1)));
                return m.group(2) == null ? d.toString()
                        : d.atTime(LocalTime.parse(m.group(2))).atZone(ZoneId.systemDefault()).format(TS);
            }
            if (s.matches("#[0-9A-Fa-f]{6}")) {
                BufferedImage im = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
                int[] px = new int[320 * 200];
                Arrays.fill(px, Integer.parseInt(s.substring(1), 16));
                im.setRGB(0, 0, 320, 200, px, 0, 320);
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                ImageIO.write(im, "jpg", o);
                return store(o.toByteArray());
            }
        }
        return v;
    }
}

package de.ralnetix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Gemeinsame Test-Hilfen: Antworten über Api.fixtureForTest statt Server, die Hauptschleife
 * abarbeiten, sichtbare Ansichten finden und antippen.
 */
@RunWith(AppTest.Runner.class)
public abstract class AppTest {

    /**
     * Startet vor dem ersten Sandkasten den Ersatz-Server (stubs/server) auf einem freien Port und
     * richtet base.url darauf aus, bevor Api geladen wird (Api.BASE liest es einmal). Ohne
     * fixtureForTest geht die App dorthin.
     */
    public static class Runner extends RobolectricTestRunner {
        static {
            try {
                System.setProperty("base.url", "http://127.0.0.1:" + stub.server.ClubServer.start(0));
            } catch (Exception e) { throw new ExceptionInInitializerError(e); }
        }

        public Runner(Class<?> c) throws org.junit.runners.model.InitializationError { super(c); }
    }

    /** Fixture-Antworten: GET nach Pfad, sonst "METHOD pfad" (Api.request). */
    final Map<String, String> fx = new ConcurrentHashMap<>();
    final List<String> posts = new ArrayList<>();
    Application app;
    ActivityController<MainActivity> ctl;
    MainActivity act;

    @Before public void baseSetUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Api.offlineForTest = false;
        Api.lastBodyForTest = null;
        Api.token = null;
        // Gemerkte Antworten aus früheren Tests vergessen (statische Zustände leben im Sandkasten weiter).
        for (String f : new String[]{"MEM", "STORED"}) {
            java.lang.reflect.Field m = Api.class.getDeclaredField(f);
            m.setAccessible(true);
            ((Map<?, ?>) m.get(null)).clear();
        }
        // Ein offener Antrag-Entwurf würde sonst im nächsten Test wieder aufgehen.
        AntragDraft.clear();
        fx.put("/api/auth.php", "{\"csrf\":\"t1\"}");
        Api.fixtureForTest = p -> {
            if (!p.startsWith("/")) synchronized (posts) { posts.add(p + " " + Api.lastBodyForTest); }
            return fx.get(p);
        };
    }

    @After public void baseTearDown() {
        Api.fixtureForTest = null;
        Api.offlineForTest = false;
    }

    /** Startet die App wie das Handy, ohne Tour und ohne "Neu in Version". */
    MainActivity start() {
        Prefs.setTourDone(app, true);
        Prefs.setLastVersion(app, 20);
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        act = ctl.get();
        idle(3000);
        return act;
    }

    /** Hauptschleife und Hintergrund-Arbeit ms Millisekunden (Uhr und Wanduhr) laufen lassen. */
    void idle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        }
    }

    /** Alle sichtbaren Ansichten mit Text oder Beschreibung. */
    List<View> visible() {
        List<View> out = new ArrayList<>();
        walk(act.getWindow().getDecorView(), out);
        return out;
    }

    private static void walk(View v, List<View> out) {
        if (!v.isShown()) return;
        if (label(v) != null) out.add(v);
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) walk(g.getChildAt(i), out);
    }

    static String label(View v) {
        CharSequence s = v instanceof TextView t && t.getText().length() > 0 ? t.getText()
                : v.getContentDescription();
        return s == null || s.length() == 0 ? null : s.toString();
    }

    /** Sichtbare Texte, einer je Zeile. */
    String screen() {
        StringBuilder b = new StringBuilder();
        for (View v : visible()) b.append(label(v)).append('\n');
        return b.toString();
    }

    /** Die zuletzt gezeichnete sichtbare Ansicht, deren Text text enthält. */
    View find(String text) {
        View hit = null;
        for (View v : visible()) if (label(v).contains(text)) hit = v;
        if (hit == null) throw new AssertionError("nicht sichtbar: " + text + "\n" + screen());
        return hit;
    }

    /** Tippt die Ansicht (oder ihren nächsten klickbaren Vorfahren) mit diesem Text an. */
    void tap(String text) {
        View v = find(text);
        while (!v.isClickable() && v.getParent() instanceof View p) v = p;
        v.performClick();
        idle(1500);
    }

    /** Tippt den Tab i in der Leiste an. */
    void tab(int i) {
        act.chrome.tabs[i].performClick();
        idle(1500);
    }

    /** Schreibt in das sichtbare Feld mit diesem Hinweis, wie getippt (die Eingabefilter des Felds gelten). */
    void type(String hint, String text) {
        for (View v : all(act.getWindow().getDecorView(), new ArrayList<>())) {
            if (v.isShown() && v instanceof EditText e && e.getHint() != null
                    && e.getHint().toString().contains(hint)) { e.setText(""); e.append(text); return; }
        }
        throw new AssertionError("kein Feld: " + hint + "\n" + screen());
    }

    static List<View> all(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) all(g.getChildAt(i), out);
        return out;
    }

    /** Der letzte gesendete Aufruf, der mit prefix beginnt ("POST /api/x"), samt Body; sonst null. */
    String sent(String prefix) {
        synchronized (posts) {
            for (int i = posts.size() - 1; i >= 0; i--) if (posts.get(i).startsWith(prefix)) return posts.get(i);
        }
        return null;
    }

    /** Wartet bis zu zehn Sekunden Wanduhr (die Uhr der App läuft dabei kaum), bis done gilt. */
    boolean until(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        }
        return done.getAsBoolean();
    }

    /** Wartet, bis eine Ansicht mit diesem Text sichtbar ist, etwa nach Arbeit im Hintergrund. */
    View await(String text) {
        until(() -> visible().stream().anyMatch(v -> label(v).contains(text)));
        return find(text);
    }

    /** Text der letzten Kurzmeldung; sie selbst blendet sich schon beim nächsten Abarbeiten wieder aus. */
    String snack() {
        return String.valueOf(act.chrome.snackView.getText());
    }

    /** Body des letzten gesendeten Aufrufs, der mit prefix beginnt, als JSON. */
    org.json.JSONObject posted(String prefix) throws org.json.JSONException {
        String s = sent(prefix);
        if (s == null) throw new AssertionError("nicht gesendet: " + prefix);
        return new org.json.JSONObject(s.substring(prefix.length()).trim());
    }

    /** Wie oft ein Aufruf mit diesem Anfang gesendet wurde. */
    int count(String prefix) {
        synchronized (posts) { return (int) posts.stream().filter(p -> p.startsWith(prefix)).count(); }
    }

    /** Die sichtbare Ansicht mit genau dieser Beschreibung für Screenreader. */
    View desc(String d) {
        for (View v : visible()) if (d.equals(String.valueOf(v.getContentDescription()))) return v;
        throw new AssertionError("keine Ansicht: " + d + "\n" + screen());
    }

    /** Die nächste Absicht, die die App an andere Apps gibt. */
    Intent nextIntent() {
        return shadowOf(app).getNextStartedActivity();
    }
}

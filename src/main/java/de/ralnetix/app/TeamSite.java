/*
 * Static builders for the team area. tab fills the website card with one row per right the account
 * holds, and tiles lays out count tiles two per row. Each returns loaders that fetch
 * team_stand.php and push the counts into setter lambdas captured while building. The rest are
 * shared widgets and helpers for the team screens: page and section layout, loading and error
 * notes, badges, a character counter, a confirmation dialog, an unsaved-changes guard and an icon
 * button. It also provides JSON parsing and building and a team POST wrapper that drops results
 * once the activity is destroyed. open maps a jump-target string to its team screen.
 */
package de.ralnetix.app;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Website-Reiter und Zähl-Kacheln des Team-Bereichs sowie die gemeinsamen Bausteine der Team-Bildschirme. */
final class TeamSite {

    /**
     * Holds only static members and is never instantiated.
     */
    private TeamSite() {}

    /** Offene Einträge je Bereich; dieselbe Quelle wie die Team-Mitteilungen. */
    private static final String STAND = "/api/team_stand.php";

    // ---- Website-Reiter ----

    static List<Runnable> tab(MainActivity act, LinearLayout box) {
        // The caller runs these loaders. The list stays empty when neither counted row is shown.
        List<Runnable> loads = new ArrayList<>();
        LinearLayout c = U.card(act);
        // The card starts with this label as its only child; a count of 1 after all entries means
        // no row was added.
        c.addView(U.label(act, "Website pflegen", U.DIM));
        // News and specials share the "news" right and keep no count setter.
        entry(act, c, "news", R.drawable.ic_l_bell, U.BLUE, "Neuigkeiten",
                "Meldungen für Website und App", v -> TeamFeed.show(act, "news"));
        entry(act, c, "news", R.drawable.ic_l_sparkle, U.YELLOW, "Specials",
                "Aktionen wie Pizza-Abend oder Turnier", v -> TeamFeed.show(act, "specials"));
        // Only the FAQ and Anträge rows keep their setters, because only they show open counts;
        // each is null when the right is missing.
        IntConsumer faq = entry(act, c, "fragen", R.drawable.ic_l_chat, U.PURPLE, "FAQ & Fragen",
                "Fragen beantworten, häufige Fragen pflegen", v -> TeamFaq.show(act));
        entry(act, c, "ideen", R.drawable.ic_l_bulb, U.GREEN, "Ideen-Tafel",
                "Ideen von der Tafel nehmen", v -> TeamIdeen.show(act));
        entry(act, c, "galerie", R.drawable.ic_l_palette, U.RED, "Galerie",
                "Fotos hochladen und löschen", v -> TeamGalerie.show(act));
        entry(act, c, "website", R.drawable.ic_l_users, U.BLUE, "Team-Profile",
                "So stellt sich das Team vor", v -> TeamPersonal.show(act));
        IntConsumer req = entry(act, c, "antraege", R.drawable.ic_l_calendar, U.YELLOW, "Anträge",
                "Raumanfragen prüfen und beantworten", v -> TeamAntraege.show(act));
        // Without any website right a placeholder card is shown, so the tab is never blank.
        if (c.getChildCount() == 1) {
            c.removeAllViews();
            c.addView(U.text(act, "Noch nichts für dich hier", 17, U.TEXT, true));
            U.add(c, U.text(act, "Die Werkzeuge für die Website schaltet dir ein Admin frei.",
                    13, U.DIM, false), 4);
        }
        U.add(box, c, 0);
        // One team_stand request feeds both counters.
        if (faq != null || req != null) loads.add(() -> stand(act, o -> {
            // The FAQ screen lists website questions and open app questions together.
            if (faq != null) faq.accept(size(o, "postfach") + size(o, "fragen"));
            // Example: an "antraege" array of 3 entries shows the badge with "3".
            if (req != null) req.accept(size(o, "antraege"));
        }));
        return loads;
    }

    /** Eine Zeile, sofern das Konto das Recht hat; liefert den Setzer für die Zahl oder null. */
    private static IntConsumer entry(MainActivity act, LinearLayout c, String right, int icon, int color,
                                     String title, String sub, View.OnClickListener l) {
        // Null tells the caller that no row exists and there is no count to set.
        if (!Team.can(act, right)) return null;
        LinearLayout row = U.row(act, icon, color, title, sub, l);
        // The badge stays hidden and empty until a count arrives.
        TextView n = badge(act, "", TeamArea.TAPE);
        n.setVisibility(View.GONE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.rightMargin = U.dp(act, 8);
        row.addView(n, 2, lp);   // vor dem Pfeil
        // The first row gets 12 dp of spacing below the label and later rows get 8 dp.
        U.add(c, row, c.getChildCount() == 1 ? 12 : 8);
        // A count of 0 hides the badge. The content description includes the count only when it is
        // above 0. Example: k=2 on the Anträge row gives "Anträge, 2 offen. Raumanfragen prüfen
        // und beantworten".
        return k -> {
            n.setText(String.valueOf(k));
            n.setVisibility(k > 0 ? View.VISIBLE : View.GONE);
            row.setContentDescription(title + (k > 0 ? ", " + k + " offen" : "") + ". " + sub);
        };
    }

    // ---- Kacheln auf „Heute“ ----

    static Runnable tiles(MainActivity act, LinearLayout box) {
        LinearLayout grid = new LinearLayout(act);
        grid.setOrientation(LinearLayout.VERTICAL);
        List<IntConsumer> setters = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        // Holds the row currently being filled while the loop runs.
        LinearLayout[] line = new LinearLayout[1];
        // {Recht oder null, Schlüssel in team_stand, Beschriftung, Farbe}
        Object[][] all = {
                {"antraege", "antraege", "Anträge offen", U.YELLOW},
                {"fragen", "fragen", "Fragen ans Team", U.PURPLE},
                {"fragen", "postfach", "Fragen über die Website", U.BLUE},
                {null, "heute", "heute da", U.GREEN}};
        // Tiles whose right is missing are skipped; the "heute" tile needs no right and is always
        // shown.
        for (Object[] t : all) {
            if (t[0] != null && !Team.can(act, (String) t[0])) continue;
            String key = (String) t[1], label = (String) t[2];
            LinearLayout tile = tile(act);
            // The dash stands until the first count arrives.
            TextView num = U.display(act, "–", 30, U.brandText((Integer) t[3]));
            tile.addView(num);
            tile.addView(U.caption(act, label));
            tile.setContentDescription(label);
            // Zwei Kacheln je Reihe.
            if (keys.size() % 2 == 0) {
                line[0] = new LinearLayout(act);
                U.add(grid, line[0], keys.isEmpty() ? 0 : 8);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1);
            // The second tile in a row gets a left margin as the gap.
            if (keys.size() % 2 == 1) lp.leftMargin = U.dp(act, 8);
            line[0].addView(tile, lp);
            keys.add(key);
            // keys and setters grow together, so index i in one matches index i in the other.
            setters.add(k -> { num.setText(String.valueOf(k)); tile.setContentDescription(k + " " + label); });
        }
        U.add(box, grid, 0);
        // Each run of the returned loader refetches and updates all tiles.
        return () -> stand(act, o -> {
            for (int i = 0; i < keys.size(); i++)
                setters.get(i).accept("heute".equals(keys.get(i)) ? here(o.optJSONArray("heute")) : size(o, keys.get(i)));
        });
    }

    /** Wer zuletzt „in“ eingetragen hat; je Person zählt der Eintrag mit der höchsten id. */
    private static int here(JSONArray rows) {
        // Keeps one entry per name, the one with the larger id, then counts those whose op is
        // "in". Example: Anna id 5 "in", Anna id 7 "out" and Ben id 6 "in" give 1.
        Map<String, JSONObject> last = new HashMap<>();
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            if (r != null) last.merge(r.optString("name"), r, (a, b) -> a.optLong("id") > b.optLong("id") ? a : b);
        }
        int n = 0;
        for (JSONObject r : last.values()) if ("in".equals(r.optString("op"))) n++;
        return n;
    }

    private static int size(JSONObject o, String key) {
        JSONArray a = o.optJSONArray(key);
        // A missing key or a value that is not an array counts as 0.
        return a == null ? 0 : a.length();
    }

    /** Stand holen; Fehler lassen die alten Zahlen stehen. */
    private static void stand(MainActivity act, Consumer<JSONObject> done) {
        // done runs only for a JSON object and only while the activity lives; errors are dropped.
        Api.getTeam(act, STAND, (json, src) -> {
            JSONObject o = obj(json);
            if (!act.isDestroyed() && o != null) done.accept(o);
        }, e -> { });
    }

    // ---- Sprungziele ----

    static void open(MainActivity act, String where) {
        // Unknown targets do nothing.
        switch (where) {
            case "faq" -> TeamFaq.show(act);
            case "antraege" -> TeamAntraege.show(act);
            case "profil" -> TeamProfil.show(act, null, null);
            case "passwort" -> TeamProfil.password(act);
            case "users" -> TeamAdmin.users(act);
            case "smtp" -> TeamAdmin.smtp(act);
        }
    }

    /** Zählwerte haben sich geändert: Heute und Website neu laden. */
    static void changed(MainActivity act) {
        TeamArea t = TeamArea.find(act);
        // Nothing happens when no TeamArea is found.
        if (t != null) t.countsChanged();
    }

    // ---- Bausteine ----

    /** Spalte für Screen.push: Überschrift und optional ein Einleitungstext. */
    static LinearLayout page(MainActivity act, String title, String intro) {
        LinearLayout c = new LinearLayout(act);
        c.setOrientation(LinearLayout.VERTICAL);
        c.addView(U.display(act, title, U.TS_H1, U.TEXT));
        if (intro != null) U.add(c, U.body(act, intro), 8);
        return c;
    }

    /** Leert box und zeigt eine Zeile (Laden, leer oder Fehler). */
    static void note(MainActivity act, LinearLayout box, String text, boolean error) {
        box.removeAllViews();
        U.add(box, U.text(act, text, 13, error ? U.err() : U.MUTED, false), 0);
    }

    /** Umrandete Fläche für einen Listeneintrag. */
    static LinearLayout tile(MainActivity act) {
        LinearLayout t = new LinearLayout(act);
        t.setOrientation(LinearLayout.VERTICAL);
        // The background is chosen from U.dark at build time.
        t.setBackground(U.framed(act, U.dark ? U.SURFACE2 : U.BG, 14, U.LINE));
        int p = U.dp(act, 14);
        t.setPadding(p, p, p, p);
        return t;
    }

    /** Abschnitts-Überschrift, rechts eine Metazeile (oder nichts). */
    static View section(MainActivity act, String title, String meta) {
        LinearLayout r = new LinearLayout(act);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.addView(U.title(act, title), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (meta != null) r.addView(U.caption(act, meta));
        return r;
    }

    static String count(int n, String one, String many) {
        // Example: count(1, "Antrag", "Anträge") gives "1 Antrag", and 0 gives "0 Anträge".
        return n + " " + (n == 1 ? one : many);
    }

    /** ISO-Zeit oder „yyyy-MM-dd“ → „dd.MM.yyyy“; leer, wenn nicht lesbar. */
    static String date(String s) {
        long ms = U.parseDate(s);
        // parseDate returns 0 for strings without a zone, such as "2026-07-01"; only then is the
        // plain year-month-day form tried.
        Date d = ms == 0 ? U.parseYmd(s) : null;
        return U.fmtDate(d == null ? ms : d.getTime());
    }

    /** Kleines Schild in einer Markenfarbe. */
    static TextView badge(MainActivity act, String text, int color) {
        TextView b = U.chip(act, text, true, color);
        b.setMinHeight(0);
        b.setTextSize(12);
        b.setPadding(U.dp(act, 10), U.dp(act, 3), U.dp(act, 10), U.dp(act, 3));
        return b;
    }

    /** Begrenzt das Feld auf max Zeichen und zeigt „n/max“. */
    static TextView counter(MainActivity act, EditText field, int max) {
        // Replaces any filters the field already had.
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        // The label starts at "0/max" and updates after each text change.
        TextView t = U.caption(act, "0/" + max);
        t.setGravity(Gravity.END);
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { t.setText(s.length() + "/" + max); }
        });
        return t;
    }

    static View deleteRow(MainActivity act, String title, String sub, View.OnClickListener l) {
        return U.row(act, R.drawable.ic_l_close, U.RED, title, sub, l);
    }

    static void confirm(MainActivity act, String title, String message, String ok, Runnable onOk) {
        // Showing a dialog on a destroyed activity fails.
        if (act.isDestroyed()) return;
        new AlertDialog.Builder(act,
                U.dark ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                        : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(ok, (d, w) -> onOk.run())
                .setNegativeButton("Abbrechen", null)
                .show();
    }

    /** Fragt beim Verlassen nach, solange dirty true liefert; ohne Screen passiert nichts. */
    static void guard(MainActivity act, Screen s, BooleanSupplier dirty) {
        if (s == null) return;
        // The guard returns true when it takes over leaving: the dialog appears, and leave runs
        // only on "Verwerfen". It returns false to let leaving go ahead at once.
        s.guard = leave -> {
            if (!dirty.getAsBoolean()) return false;
            confirm(act, "Änderungen verwerfen?", "Was du hier geändert hast, ist noch nicht gespeichert.",
                    "Verwerfen", leave);
            return true;
        };
    }

    /** Runder Symbol-Knopf mit 48 dp Tippfläche. */
    static View iconButton(MainActivity act, int icon, int tint, String description, View.OnClickListener l) {
        ImageView b = new ImageView(act);
        b.setImageResource(icon);
        b.setColorFilter(U.brandText(tint));
        int p = U.dp(act, 13);
        b.setPadding(p, p, p, p);
        // The fill alpha depends on the theme: U.TINT when dark and 31 otherwise.
        b.setBackground(U.box(act, U.alpha(tint, U.dark ? U.TINT : 31), U.R_PILL));
        b.setContentDescription(description);
        b.setOnClickListener(l);
        b.setLayoutParams(new LinearLayout.LayoutParams(U.dp(act, 48), U.dp(act, 48)));
        return b;
    }

    /** Antwort als Objekt; null, wenn es keins ist. */
    static JSONObject obj(String json) {
        // Any parse failure gives null, including a JSON array or a non-JSON error page.
        try { return new JSONObject(json); } catch (Exception e) { return null; }
    }

    static String val(EditText e) {
        return e.getText().toString().trim();
    }

    /** Schlüssel/Wert-Paare als Objekt; null-Werte fehlen. */
    static JSONObject body(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            // Reads key/value pairs; a trailing key without a value is skipped. putOpt leaves out
            // null values. Example: body("a", 1, "b", null) gives {"a":1}.
            for (int i = 0; i + 1 < kv.length; i += 2) o.putOpt((String) kv[i], kv[i + 1]);
        } catch (JSONException ignored) { }
        return o;
    }

    static void post(MainActivity act, String path, JSONObject body, Api.Ok ok) {
        // The same as the full version with no failure callback.
        post(act, path, body, ok, null);
    }

    /** Mit Team-Token senden; ein Fehler zeigt den Text des Servers, dann läuft onFail. */
    static void post(MainActivity act, String path, JSONObject body, Api.Ok ok, Runnable onFail) {
        Api.postTeam(act, path, body, (json, src) -> {
            // Results that arrive after the activity is destroyed are dropped.
            if (!act.isDestroyed()) ok.ok(json, src);
        }, e -> {
            if (act.isDestroyed()) return;
            // The server's message is shown before onFail runs.
            act.snack(e.text());
            if (onFail != null) onFail.run();
        });
    }
}

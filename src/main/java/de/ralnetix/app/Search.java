/*
 * Shows a full-screen search overlay on the activity's frame, with a text field in the header bar
 * and a scrolling column of results below it. Building it starts loads of news, specials and FAQ
 * through Api.getStale, and of price items through PreisePage.loadItems. Each answer stores its
 * data and calls render, as does every text change. render matches the trimmed, lowercased query
 * against each data set and groups the hits under headings. open allows only one instance by
 * checking act.search, and close clears that field and animates the overlay out.
 */
package de.ralnetix.app;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Die Lupe: sucht Neuigkeiten, Specials, Preise und FAQ auf einmal in den Daten der App. */
final class Search {

    /**
     * The order is relied on: render reads raw[0] as news, raw[1] as specials and raw[2] as FAQ.
     */
    private static final String[] PATHS = {"/api/news.php", "/api/specials.php", "/api/faq.php"};

    private final MainActivity act;
    private final LinearLayout root, box;
    private final EditText field;
    /** Rohdaten von news.php, specials.php und faq.php. */
    private final String[] raw = new String[3];
    /**
     * Starts empty so render can loop over prices before loadItems has answered.
     */
    private JSONArray prices = new JSONArray();
    /**
     * Set once by close; render checks it because network callbacks can still arrive after the
     * overlay is gone.
     */
    private boolean closed;

    static void open(MainActivity act) { open(act, ""); }

    static void open(MainActivity act, String query) {
        // While a search is open, a second open does nothing, and its query is dropped.
        if (act.search != null || act.isDestroyed()) return;
        act.search = new Search(act, query);
        act.overlayChanged();
    }

    private Search(MainActivity a, String query) {
        act = a;
        root = Screen.column(a, false, "Suche schließen", v -> close());
        // The first child of the Screen.column layout serves as the header bar, so the field sits
        // next to its close control.
        LinearLayout bar = (LinearLayout) root.getChildAt(0);
        field = U.input(a, "Suchen …", "t");
        field.setSingleLine(true);
        // Width 0 with weight 1 makes the field take the bar's remaining width; -2 is
        // WRAP_CONTENT.
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(0, -2, 1);
        fp.leftMargin = U.dp(a, 8);
        fp.rightMargin = U.dp(a, 8);
        bar.addView(field, fp);

        box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = U.dp(a, 20);
        box.setPadding(pad, U.dp(a, 8), pad, pad);
        ScrollView sv = new ScrollView(a);
        sv.addView(box, new FrameLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 gives the results all the space below the bar.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        a.frame.addView(root, new FrameLayout.LayoutParams(-1, -1));
        Anim.overlayIn(root);

        // The text is set before the watcher is attached, so the first render comes from a data
        // callback and not from this call.
        field.setText(query);
        field.setSelection(query.length());
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int af) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { render(); }
        });
        field.requestFocus();
        // The keyboard is raised only for an empty query. It is posted so it runs on a later pass
        // of the UI queue, after the field has been added and focused.
        if (query.isEmpty()) field.post(() -> {
            InputMethodManager imm = a.getSystemService(InputMethodManager.class);
            if (imm != null) imm.showSoftInput(field, 0);
        });

        // Erst das Gemerkte, dann frisch; jede Antwort sucht neu.
        for (int i = 0; i < PATHS.length; i++) {
            // The index is copied so the lambda captures a fixed slot of raw.
            int k = i;
            // getStale can answer twice, first with the stored copy and then with the fresh one.
            // Each answer overwrites its slot and renders again. Errors are ignored, so whatever
            // was shown before stays.
            Api.getStale(a, PATHS[i], a.reuseMs(), (j, src) -> { raw[k] = j; render(); }, e -> {});
        }
        // The cached and error flags are ignored; any answer replaces prices and renders again.
        PreisePage.loadItems(a, a.reuseMs(), (items, cached, e) -> { prices = items; render(); });
    }

    View root() { return root; }

    String query() { return field.getText().toString(); }

    void close() {
        if (closed) return;
        closed = true;
        U.hideKeyboard(act);
        // Clears the slot only if it still points to this instance.
        if (act.search == this) act.search = null;
        act.overlayChanged();
        Anim.overlayOut(root, () -> {
            // The view is removed only if it is still attached when the animation ends.
            if (root.getParent() != null) ((FrameLayout) root.getParent()).removeView(root);
        });
    }

    /** Treffer nach Gruppen: Neuigkeiten, Specials, Preise, FAQ. Leere Suche zeigt nichts. */
    private void render() {
        if (closed) return;
        // Every render rebuilds the whole list from scratch, so repeated callbacks never duplicate
        // rows.
        box.removeAllViews();
        // The query and all fields are lowercased with the same locale, so has compares like with
        // like.
        String q = query().trim().toLowerCase(Locale.GERMANY);
        if (q.isEmpty()) return;
        // Pass 0 covers news and pass 1 covers specials. Both use the same title, text and
        // created_at fields and differ only in heading, colour and icon.
        for (int g = 0; g < 2; g++) {
            boolean special = g == 1;
            boolean first = true;
            // raw[g] is still null until its load answers; the loop condition then skips the
            // group.
            JSONArray a = U.items(raw[g]);
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o == null || !has(q, o.optString("title"), o.optString("text"))) continue;
                // The heading is added just before the first hit, so a group with no hits shows
                // nothing.
                if (first) { group(special ? "Specials" : "Neuigkeiten", special ? U.YELLOW : U.BLUE); first = false; }
                int color = U.brand(o.optInt("id"));
                long ts = U.parseDate(o.optString("created_at"));
                // parseDate yields 0 when it cannot read a date, and the row then has no subtitle.
                String date = ts > 0 ? U.fmtDate(ts) : "";
                String title = o.optString("title"), text = o.optString("text");
                U.add(box, U.row(act, special ? R.drawable.ic_star : R.drawable.ic_news, color, title,
                        date.isEmpty() ? null : date,
                        v -> Detail.open(act, v, color, date, title, text, special)), 8);
            }
        }
        boolean first = true;
        for (int i = 0; i < prices.length(); i++) {
            JSONObject p = prices.optJSONObject(i);
            if (p == null) continue;
            String zutaten = p.optString("zutaten").trim(), hinweis = p.optString("hinweis").trim();
            if (!has(q, p.optString("name"), p.optString("kat"), zutaten, hinweis)) continue;
            if (first) { group("Preise", U.GREEN); first = false; }
            // The ingredients and the note are joined by a blank line. If both are empty, a fixed
            // hint is shown instead.
            String more = (zutaten.isEmpty() ? "" : zutaten + "\n\n") + hinweis;
            hit(R.drawable.ic_tag, U.GREEN, p.optString("name"), PreisePage.priceText(p),
                    more.trim().isEmpty() ? "Noch nicht eingetragen. Frag bei uns nach." : more.trim());
        }
        first = true;
        JSONArray faq = U.items(raw[2]);
        for (int i = 0; faq != null && i < faq.length(); i++) {
            JSONObject o = faq.optJSONObject(i);
            if (o == null || !has(q, o.optString("question"), o.optString("answer"))) continue;
            if (first) { group("FAQ", U.PURPLE); first = false; }
            hit(R.drawable.ic_help, U.PURPLE, o.optString("question"), null, o.optString("answer"));
        }
        // An empty box after all groups means no field matched.
        if (box.getChildCount() == 0)
            U.add(box, U.text(act, "Nichts gefunden für „" + query().trim() + "“.", 15, U.MUTED, false), 8);
    }

    private static boolean has(String q, String... fields) {
        // Plain substring test, true on the first field that contains q. For example, q "pizza"
        // matches the title "Pizza-Abend". optString gives "" for missing keys, so a missing field
        // never matches.
        for (String f : fields) if (f.toLowerCase(Locale.GERMANY).contains(q)) return true;
        return false;
    }

    private void group(String name, int color) {
        // The first heading gets 8 dp of spacing and later headings get 24 dp, to separate the
        // groups.
        U.add(box, U.hug(U.sectionLabel(act, name, color)), box.getChildCount() == 0 ? 8 : 24);
    }

    /** Zeile, deren Text sich beim Antippen darunter auf- und zuklappt. */
    private void hit(int icon, int color, String title, String sub, String text) {
        // The body starts hidden and is added directly after its row. Tapping the row toggles it.
        TextView t = U.body(act, text);
        t.setTextColor(U.TEXT);
        t.setPadding(U.dp(act, 4), 0, U.dp(act, 4), 0);
        t.setVisibility(View.GONE);
        U.add(box, U.row(act, icon, color, title, sub,
                v -> t.setVisibility(t.getVisibility() == View.GONE ? View.VISIBLE : View.GONE)), 8);
        U.add(box, t, 8);
    }
}

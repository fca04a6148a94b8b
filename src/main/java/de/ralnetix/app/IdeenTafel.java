/*
 * Builds the idea board card for the start page and drives it against one server endpoint. fetch
 * loads the ideas and lists them newest first, like toggles a like, and pin checks a new idea and
 * posts it. The loaded ideas list is shared by rendering, the like counts and pin's duplicate
 * check against the board. After dispose, the callbacks that check gone leave the card alone,
 * because answers can arrive after the page has closed.
 */
package de.ralnetix.app;

import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Die Ideen-Tafel auf der Startseite: Ideen lesen, eine eigene anheften, Ideen liken. */
final class IdeenTafel {

    private static final String PATH = "/api/ideen.php";
    private static final String INTRO =
        "Was sollen wir im Treffpunkt machen? Häng deine Idee an die Tafel und like die Ideen der anderen.";
    private static final String PIN = "An die Tafel heften";

    /**
     * Receives the number of ideas now held and the error, or null after a successful load.
     */
    interface Got { void got(int count, Api.Err err); }

    final View card;
    private final MainActivity act;
    private final TextView title, intro, msg, pin;
    private final EditText field;
    private final LinearLayout list;
    private final List<JSONObject> ideas = new ArrayList<>();
    private boolean sending, gone;

    IdeenTafel(MainActivity a) {
        act = a;
        LinearLayout c = U.card(a);
        card = c;
        title = U.display(a, "Ideen-Tafel", 19, U.TEXT);
        c.addView(title);
        intro = U.text(a, INTRO, 13, U.MUTED, false);
        U.add(c, intro, 6);
        field = U.input(a, "Deine Idee …", "m");
        field.setMinLines(2);
        // Input is capped at IdeenFilter.MAX characters while typing, and the description
        // announces the same limit.
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(IdeenFilter.MAX)});
        field.setContentDescription("Deine Idee, höchstens " + IdeenFilter.MAX + " Zeichen");
        U.add(c, field, 12);
        msg = U.text(a, "", 13, U.TEXT, true);
        msg.setVisibility(View.GONE);
        // A polite live region lets screen readers announce result and error messages.
        msg.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        U.add(c, msg, 8);
        pin = U.filled(a, PIN, U.PURPLE, v -> pin());
        U.add(c, pin, 12);
        list = new LinearLayout(a);
        list.setOrientation(LinearLayout.VERTICAL);
        U.add(c, list, 16);
        // Placeholder until the first load replaces the list.
        info("Die Ideen werden geladen …");
    }

    void load(MainActivity a, Got cb) { fetch(a.reuseMs(), cb); }

    /** Überschrift und Einleitung aus den Inhaltstexten. */
    void content(JSONObject c) {
        Inhalte.set(title, Inhalte.t(act, c, "t:ideen:1", "Ideen-Tafel"));
        Inhalte.set(intro, Inhalte.t(act, c, "t:ideen:2", INTRO));
    }

    /** Die Seite ist weg: späte Antworten fassen die Karte nicht mehr an. */
    void dispose() { gone = true; }

    private void fetch(long reuseMs, Got cb) {
        Api.get(act, PATH, reuseMs, (json, src) -> {
            if (gone) return;
            ideas.clear();
            JSONArray rows = U.items(json);
            // Only objects with a positive id are kept, since the id drives sorting and likes; a
            // missing rows array leaves the list empty.
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject o = rows.optJSONObject(i);
                if (o != null && o.optInt("id") > 0) ideas.add(o);
            }
            // Die neuesten zuerst.
            ideas.sort((x, y) -> Integer.compare(y.optInt("id"), x.optInt("id")));
            if (ideas.isEmpty()) info("Noch hängt keine Idee an der Tafel. Mach den Anfang!");
            else {
                list.removeAllViews();
                // The first note gets no top margin and each later one gets 8.
                for (JSONObject o : ideas) U.add(list, note(o), list.getChildCount() == 0 ? 0 : 8);
            }
            cb.got(ideas.size(), null);
        }, e -> {
            if (gone) return;
            // After a failed reload, ideas already shown stay; the error text replaces the list
            // only when nothing has been loaded.
            if (ideas.isEmpty()) info(e.message());
            cb.got(ideas.size(), e);
        });
    }

    private void info(String s) {
        list.removeAllViews();
        list.addView(U.text(act, s, 13, U.MUTED, false));
    }

    /** Ein Zettel in der Farbe der Idee, rechts der Like-Knopf. */
    private View note(JSONObject o) {
        int color = U.brand(o.optInt("c"));
        LinearLayout n = new LinearLayout(act);
        n.setGravity(Gravity.CENTER_VERTICAL);
        // Translucent tint of the idea's colour, with alpha 0x33 in dark mode and 0x40 in light
        // mode.
        n.setBackground(U.box(act, U.alpha(color, U.dark ? 0x33 : 0x40), 14));
        n.setPadding(U.dp(act, 14), U.dp(act, 6), U.dp(act, 4), U.dp(act, 6));
        TextView t = U.text(act, o.optString("text"), 15, U.TEXT, false);
        t.setLineSpacing(0, 1.15f);
        n.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        TextView like = U.text(act, "", 13, U.TEXT, true);
        like.setGravity(Gravity.CENTER_VERTICAL);
        like.setMinHeight(U.dp(act, 48));
        like.setPadding(U.dp(act, 10), 0, U.dp(act, 10), 0);
        like.setCompoundDrawablePadding(U.dp(act, 5));
        showLike(like, o);
        like.setOnClickListener(v -> like(like, o));
        n.addView(like);
        return n;
    }

    private void showLike(TextView b, JSONObject o) {
        // The liked state comes from the ids this device stored as strings in Prefs, not from the
        // server.
        boolean on = Prefs.ideaLikes(act).contains(String.valueOf(o.optInt("id")));
        // mutate gives this button its own drawable, so tinting it does not change other uses of
        // the icon.
        Drawable h = act.getDrawable(on ? R.drawable.ic_l_heart_fill : R.drawable.ic_l_heart).mutate();
        h.setTint(on ? U.brandText(U.RED) : U.MUTED);
        int s = U.dp(act, 18);
        h.setBounds(0, 0, s, s);
        b.setCompoundDrawablesRelative(h, null, null, null);
        int n = o.optInt("likes");
        b.setText(String.valueOf(n));
        U.state(b, "Gefällt mir, " + n + (n == 1 ? " Like" : " Likes"), on ? "ausgewählt" : "nicht ausgewählt");
    }

    /** Like setzen oder zurücknehmen; das Gerät merkt sich seine Likes. */
    private void like(TextView b, JSONObject o) {
        int id = o.optInt("id");
        // The target state is the opposite of what Prefs holds, and the button stays disabled
        // until the server answers.
        boolean on = !Prefs.ideaLikes(act).contains(String.valueOf(id));
        b.setEnabled(false);
        Api.postJson(act, PATH, TeamSite.body("action", "like", "id", id,
                "voter", Prefs.voter(act), "on", on), (r, src) -> {
            Prefs.setIdeaLike(act, id, on);
            // The count is updated locally and clamped at 0, so unliking at 0 likes stays at 0.
            try { o.put("likes", Math.max(0, o.optInt("likes") + (on ? 1 : -1))); }
            catch (JSONException ignored) { }
            b.setEnabled(true);
            showLike(b, o);
        }, e -> {
            b.setEnabled(true);
            if (!gone) act.snack(e.text());
        });
    }

    /** Prüft die Idee und heftet sie an; was die Prüfung nicht durchlässt, wird nicht gesendet. */
    private void pin() {
        if (sending) return;
        String t = IdeenFilter.clean(field.getText().toString());
        if (t.isEmpty()) { say("Schreib zuerst deine Idee auf.", false); return; }
        List<String> board = new ArrayList<>();
        for (JSONObject o : ideas) board.add(o.optString("text"));
        // The checks run in order, first the content scan against the board texts and then the
        // local send limit from Prefs.bremse; the first reason found is shown and nothing is sent.
        String why = IdeenFilter.scan(t, board);
        if (why == null) why = Prefs.bremse(act, "ideen", 30, 5);
        if (why != null) { say(why, false); return; }
        sending = true;
        msg.setVisibility(View.GONE);
        U.busy(pin, true, "Wird angeheftet …");
        U.hideKeyboard(act);
        Api.postJson(act, PATH, TeamSite.body("action", "add", "text", t,
                "c", (int) (Math.random() * U.BRAND.length)), (r, src) -> {
            sending = false;
            U.busy(pin, false, PIN);
            if (gone) return;
            field.setText("");
            say("Deine Idee hängt jetzt an der Tafel. Danke!", true);
            // Reloads without reuse so that the new idea appears; the callback ignores the result.
            fetch(0, (n, e) -> { });
        }, e -> {
            sending = false;
            U.busy(pin, false, PIN);
            // Nur eine Sperre des Servers zählt als Versuch.
            if (e.kind != Api.Err.RATE) Prefs.bremseZurueck(act, "ideen");
            if (!gone) say(e.text(), false);
        });
    }

    private void say(String s, boolean ok) {
        msg.setText(s);
        msg.setTextColor(ok ? U.ok() : U.err());
        msg.setVisibility(View.VISIBLE);
    }
}

/*
 * Runs a staff screen for one of two entry kinds: "news" goes to /api/news.php, and any other kind
 * goes to /api/specials.php. The constructor builds and pushes the list page. If the push
 * succeeds, load() fetches the entries, sorted() orders them and render() fills the list. Tapping
 * a row opens edit() for that entry, and the add button opens edit(null). Saving in edit() posts
 * create or update to the same path, and delete() posts delete. Both reload the list and close the
 * form only while it is still the top screen.
 */
package de.ralnetix.app;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Redaktion für Neuigkeiten (news) und Specials (specials) – /api/news.php
 * bzw. /api/specials.php. Beide Typen haben nur Überschrift und Freitext,
 * darum teilen sie sich diesen einen Bildschirm.
 *
 * Ein neuer Eintrag löst beim Veröffentlichen Push-Mitteilungen aus – darauf
 * weist der Bildschirm vor dem Veröffentlichen hin.
 */
final class TeamFeed {

    /**
     * Cap passed to the title counter in edit(); the save handler itself only rejects an empty
     * title.
     */
    final static int MAX_TITLE = 255;
    final static int MAX_TEXT = 5000;

    private final MainActivity act;
    private final LinearLayout list;
    /**
     * True only when show() received exactly "news"; any other kind, including null, gives the
     * specials variant.
     */
    private final boolean news;
    private final String path;

    /**
     * The new instance is not stored. The listeners and callbacks it registers capture it, so the
     * screen keeps working after show() returns.
     */
    static void show(MainActivity act, String kind) {
        new TeamFeed(act, "news".equals(kind));
    }

    private TeamFeed(MainActivity activity, boolean isNews) {
        act = activity;
        news = isNews;
        // One path serves both the list request and every create, update and delete post.
        path = news ? "/api/news.php" : "/api/specials.php";

        LinearLayout c = TeamSite.page(activity,
            news ? "Neuigkeiten" : "Specials",
            news
                ? "Meldungen für die Startseite der Website und den Tab „News“ der App."
                : "Besondere Aktionen wie Pizza-Abend oder Turnier – auf der Website und im Tab „Specials“.");

        // Knopf für neue Einträge über der Liste.
        TextView add = U.primary(activity,
            news ? "Neue Neuigkeit" : "Neues Special", color(), v -> edit(null));
        U.add(c, add, 20);

        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        TeamSite.note(activity, list, "Wird geladen …", false);
        U.add(c, list, 20);

        // If the screen could not be pushed, no request is made.
        if (Screen.push(activity, c) != null) load();
    }

    /**
     * Blue for news, yellow for specials. The same color is used for the add button, date badges,
     * row stripes and the save button.
     */
    private int color() { return news ? U.BLUE : U.YELLOW; }
    private String one() { return news ? "Neuigkeit" : "Special"; }

    private void load() {
        // The response can arrive after the activity is gone, so both callbacks check
        // isDestroyed() before touching views.
        Api.getTeam(act, path, (json, src) -> {
            if (act.isDestroyed()) return;
            render(sorted(U.items(json)));
        }, e -> { if (!act.isDestroyed()) TeamSite.note(act, list, e.message(), true); });
    }

    /**
     * Neueste zuerst: nach Anlagedatum und bei gleichem Datum nach der
     * Kennung, höhere zuerst.
     */
    static List<JSONObject> sorted(JSONArray array) {
        // A null array gives an empty list, and entries that are not JSON objects are skipped.
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++)
            if (array.optJSONObject(i) != null) out.add(array.optJSONObject(i));
        // The comparator takes y before x, so both keys sort in descending order. For example, two
        // entries with the same created_at and ids 5 and 7 come out as 7, then 5.
        out.sort((x, y) -> {
            int d = Long.compare(U.parseDate(y.optString("created_at")),
                U.parseDate(x.optString("created_at")));
            return d != 0 ? d : Integer.compare(y.optInt("id"), x.optInt("id"));
        });
        return out;
    }

    private void render(List<JSONObject> items) {
        // Clears the loading note, an error note or the rows of an earlier load, so a reload never
        // shows duplicates.
        list.removeAllViews();
        if (items.isEmpty()) {
            TeamSite.note(act, list, news
                ? "Noch keine Neuigkeiten. Schreib die erste!"
                : "Gerade keine Specials geplant.", false);
            return;
        }
        // Singular and plural nouns are handed to TeamSite.count so the caption matches the number
        // of items.
        U.add(list, U.caption(act,
            TeamSite.count(items.size(), news ? "Meldung" : "Special",
                news ? "Meldungen" : "Specials")
                + " · antippen zum Bearbeiten"), 0);
        // The first row gets a smaller top spacing than the rows after it.
        for (int i = 0; i < items.size(); i++)
            U.add(list, row(items.get(i)), i == 0 ? 8 : 12);
    }

    private View row(JSONObject o) {
        LinearLayout r = TeamSite.tile(act);
        int col = color();

        LinearLayout top = new LinearLayout(act);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView t = U.text(act, o.optString("title"), 16, U.TEXT, true);
        top.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Shows the date badge only when TeamSite.date yields a non-empty string; the content
        // description below follows the same rule.
        String d = TeamSite.date(o.optString("created_at"));
        if (!d.isEmpty()) {
            LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dp.leftMargin = U.dp(act, 8);
            top.addView(TeamSite.badge(act, d, col), dp);
        }
        r.addView(top);

        TextView body = U.text(act, o.optString("text"), 13, U.MUTED, false);
        body.setMaxLines(3);
        body.setEllipsize(TextUtils.TruncateAt.END);
        body.setLineSpacing(0, 1.15f);
        U.add(r, body, 4);

        FeedPage.stripe(r, col);
        r.setContentDescription(o.optString("title") + (d.isEmpty() ? "" : ", " + d) + ". Antippen zum Bearbeiten");
        // The row passes its loaded JSON object to edit(), so the form is prefilled from the last
        // load, not from a fresh request.
        r.setOnClickListener(v -> edit(o));
        return r;
    }

    /**
     * Anlegen (o == null) oder Bearbeiten.
     */
    private void edit(JSONObject o) {
        // A null entry means create mode: there is no id, no delete row, and a push warning is
        // shown.
        boolean create = o == null;
        LinearLayout c = TeamSite.page(act,
            create ? (news ? "Neue Neuigkeit" : "Neues Special") : one() + " bearbeiten", null);

        EditText title = U.input(act,
            news ? "Überschrift, z. B. Kicker-Turnier am Freitag" : "Name der Aktion", "t");
        TextView tc = TeamSite.counter(act, title, MAX_TITLE);

        EditText text = U.input(act,
            news ? "Was gibt es Neues?" : "Was passiert, wann und was kostet es?", "m");
        text.setMinLines(7);
        TextView xc = TeamSite.counter(act, text, MAX_TEXT);

        // Prefill happens before the baselines are read, so opening an entry and leaving it
        // unchanged does not count as unsaved.
        if (!create) {
            title.setText(o.optString("title"));
            text.setText(o.optString("text"));
        }
        // Ausgangswerte für die Nachfrage beim Verlassen mit ungespeicherten
        // Änderungen.
        String t0 = TeamSite.val(title);
        String x0 = TeamSite.val(text);

        // Beim Anlegen warnen wir vorher: „Veröffentlichen“ verschickt gleich
        // Mitteilungen.
        if (create) {
            // Only in create mode, because publishing a new entry is what sends the push
            // notifications.
            LinearLayout hint = new LinearLayout(act);
            hint.setGravity(Gravity.CENTER_VERTICAL);
            hint.setBackground(U.box(act,
                U.alpha(U.YELLOW, U.dark ? U.TINT : 31), 14));
            int p = U.dp(act, 12); hint.setPadding(p, p, p, p);
            hint.addView(U.iconTile(act, R.drawable.ic_l_bell, U.YELLOW, 36),
                new LinearLayout.LayoutParams(U.dp(act, 36), U.dp(act, 36)));
            TextView ht = U.text(act, "Wer auf der Website Mitteilungen "
                + "abonniert hat, bekommt beim Veröffentlichen sofort eine "
                + "Push-Nachricht mit der Überschrift.", 13, U.TEXT, false);
            LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            hp.leftMargin = U.dp(act, 12);
            hint.addView(ht, hp);
            U.add(c, hint, 16);
        }

        U.add(c, U.label(act, "Überschrift", U.DIM), 20);
        U.add(c, title, 8);
        U.add(c, tc, 4);
        U.add(c, U.label(act, "Text", U.DIM), 12);
        U.add(c, text, 8);
        U.add(c, xc, 4);

        TextView err = TeamAuth.errorLine(act);
        U.add(c, err, 12);

        TextView save = U.primary(act,
            create ? "Veröffentlichen" : "Speichern", color(), null);
        U.add(c, save, 16);

        // The delete lambda is created before the screen exists. This one-element array lets it
        // read the screen once push() has filled it in.
        Screen[] own = new Screen[1];
        if (!create) {
            U.add(c, TeamSite.deleteRow(act, one() + " löschen",
                "Verschwindet sofort von der Website und aus der App",
                v -> TeamSite.confirm(act, one() + " löschen?",
                    "„" + o.optString("title") + "“ wird gelöscht. Das lässt sich "
                        + "nicht rückgängig machen.", "Löschen",
                    () -> delete(o, own[0]))), 24);
        }

        Screen s = Screen.push(act, c);
        // If the push fails, the function returns without setting up the guard or the save
        // listener.
        if (s == null) return;
        own[0] = s;

        // Beim Verlassen nachfragen, solange Änderungen ungespeichert sind und
        // gerade nichts gesendet wird.
        boolean[] sending = {false};
        // Leaving asks for confirmation only while no request is running and the title or text
        // differs from its starting value.
        TeamSite.guard(act, s, () -> !sending[0]
            && (!TeamSite.val(title).equals(t0) || !TeamSite.val(text).equals(x0)));

        save.setOnClickListener(v -> {
            // Ignores repeat taps while a request is in flight.
            if (sending[0]) return;
            String newTitle = TeamSite.val(title);
            String newText = TeamSite.val(text);
            // The title is checked before the text, so only one message shows at a time; neither
            // field's length is checked here.
            String bad = newTitle.isEmpty() ? "Bitte eine Überschrift eingeben."
                : newText.isEmpty() ? "Bitte einen Text eingeben." : null;
            TeamAuth.showError(err, bad);
            if (bad != null) return;

            U.hideKeyboard(act);
            // Wrapped in a Runnable so that create can run it after the confirm dialog, while
            // update runs it directly. If the dialog is cancelled, sending stays false.
            Runnable send = () -> {
                sending[0] = true;
                U.busy(save, true, create ? "Wird veröffentlicht …" : "Wird gespeichert …");
                // Update sends the id from the loaded object; optInt yields 0 if that field is
                // missing.
                JSONObject b = create
                    ? TeamSite.body("action", "create", "title", newTitle, "text", newText)
                    : TeamSite.body("action", "update", "id", o.optInt("id"), "title", newTitle, "text", newText);
                // On success the list behind the form is reloaded and TeamSite.changed is notified
                // before the form closes.
                TeamSite.post(act, path, b, (r, src) -> {
                    act.snack(create
                        ? (news ? "Neuigkeit veröffentlicht" : "Special veröffentlicht")
                        : "Gespeichert");
                    load();
                    TeamSite.changed(act);
                    // Nur schließen, wenn dieser Bildschirm noch obenauf liegt.
                    if (act.screen == s) s.dismiss();
                }, () -> {
                    // Only the failure callback resets the flag and the button label, so the user
                    // can try again.
                    sending[0] = false;
                    U.busy(save, false, create ? "Veröffentlichen" : "Speichern");
                });
            };
            if (create)
                TeamSite.confirm(act, "Jetzt veröffentlichen?",
                    "„" + newTitle + "“ steht dann sofort auf der Website und in der "
                        + "App. Alle Abonnenten bekommen eine Push-Nachricht.",
                    "Veröffentlichen", send);
            else send.run();
        });
    }

    /**
     * The id comes from the object the row was built from. The form is dismissed only if it is
     * still the top screen.
     */
    private void delete(JSONObject o, Screen s) {
        TeamSite.post(act, path, TeamSite.body("action", "delete", "id", o.optInt("id")),
            (r, src) -> {
                act.snack(one() + " gelöscht");
                load();
                TeamSite.changed(act);
                if (s != null && act.screen == s) s.dismiss();
            });
    }
}

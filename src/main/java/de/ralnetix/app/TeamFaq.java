/*
 * Builds a team screen that lists open visitor questions and the website's FAQ items, and lets the
 * user answer, delete, create, edit, show, hide and swap them. The constructor pushes the page and
 * then calls load, which sends two independent requests: the FAQ endpoint fills items and inbox,
 * and the app-question endpoint fills anon with unanswered entries. render rebuilds the whole box
 * from these three lists. Successful writes do not patch the lists locally; they call load again
 * so the server's state is redrawn. The MAX_SHOWN limit is checked on the client for hints, but
 * the saved visibility is read back from the server's echoed "shown".
 */
package de.ralnetix.app;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * FAQ-Verwaltung (Website-Inhalt) + Postfach: Fragen von Besuchern der
 * Website und anonym aus der App gestellte Fragen lassen sich hier
 * beantworten. Hoechstens MAX_SHOWN FAQ-Punkte stehen sichtbar auf der
 * Website; sichtbare stehen in der Liste oben, danach die versteckten.
 */
final class TeamFaq {

    /**
     * Reads and all FAQ writes go to this endpoint; anonymous app questions are read, answered and
     * deleted through "/api/frage.php" instead.
     */
    static final String PATH = "/api/faq.php";
    /**
     * MIN_Q is checked only when saving a created or edited item, not when answering a website
     * question; MAX_Q and MAX_A are only handed to the character counters.
     */
    static final int MIN_Q = 3, MAX_Q = 300, MAX_A = 2000;
    static final int MAX_SHOWN = 10;

    /**
     * Set after the first FAQ response is processed and never reset; it keeps the app-question
     * response from rendering before the FAQ lists exist.
     */
    private boolean loaded;
    private final MainActivity act;
    private final LinearLayout box;
    /**
     * items holds FAQ entries sorted visible-first, inbox holds website questions, and anon holds
     * unanswered app questions; each is cleared and refilled in place on reload.
     */
    private final List<JSONObject> items = new ArrayList<>();
    private final List<JSONObject> inbox = new ArrayList<>();
    private final List<JSONObject> anon = new ArrayList<>();

    private TeamFaq(MainActivity act) {
        this.act = act;
        LinearLayout page = TeamSite.page(act, "FAQ & Fragen",
                "Beantworte Fragen von Besuchern und pflege die häufigen Fragen auf der Website.");
        box = new LinearLayout(act);
        box.setOrientation(LinearLayout.VERTICAL);
        TeamSite.note(act, box, "Wird geladen …", false);
        U.add(page, box, 20);
        // A null result from Screen.push means no screen was shown, so nothing is loaded.
        if (Screen.push(act, page) != null) load();
    }

    static void show(MainActivity act) {
        // The instance is not stored anywhere; the pushed views and request callbacks are what
        // keep it reachable.
        new TeamFaq(act);
    }

    private void load() {
        Api.getTeam(act, PATH, (json, src) -> {
            if (act.isDestroyed()) return;
            // If the response is not an object, both lists stay empty and the page renders as if
            // there were no questions and no FAQ items.
            JSONObject o = TeamSite.obj(json);
            items.clear();
            inbox.clear();
            add(items, o != null ? o.optJSONArray("items") : null);
            add(inbox, o != null ? o.optJSONArray("inbox") : null);
            // Visible items come first, then each group is ordered by ascending pos. Example:
            // {shown:false,pos:1}, {shown:true,pos:5}, {shown:true,pos:2} becomes pos 2, pos 5,
            // then the hidden pos 1. render relies on this to insert a single "Versteckt" header.
            items.sort((a, b) -> {
                int s = Boolean.compare(b.optBoolean("shown"), a.optBoolean("shown"));
                return s != 0 ? s : Integer.compare(a.optInt("pos"), b.optInt("pos"));
            });
            loaded = true;
            render();
        }, e -> {
            // A failure replaces the whole box with the error note, so nothing stale is shown.
            if (!act.isDestroyed()) TeamSite.note(act, box, e.message(), true);
        });
        // Anonyme Fragen aus der App: nur die noch unbeantworteten
        Api.getTeam(act, "/api/frage.php", (json, src) -> {
            if (act.isDestroyed()) return;
            // anon is cleared only on success; on failure the previous entries stay and only a
            // snack is shown.
            anon.clear();
            JSONArray a = U.items(json);
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                // A missing "antwort" also yields an empty string, so such entries count as
                // unanswered.
                if (o != null && o.optString("antwort").isEmpty()) anon.add(o);
            }
            // If this response arrives first, anon waits and is drawn by the render that the FAQ
            // response triggers.
            if (loaded) render();
        }, e -> { if (!act.isDestroyed()) act.snack(e.text()); });
    }

    /** App-Fragen haben "text" statt "question". */
    static boolean fromApp(JSONObject q) {
        // An object that has both "question" and "text" counts as a website question.
        return !q.has("question") && q.has("text");
    }

    /**
     * Website questions are dated by "created_at" and app questions by "datum"; an unparseable
     * "datum" gives 0, which sorts the question to the end of the newest-first list.
     */
    static long asked(JSONObject q) {
        if (!fromApp(q)) return U.parseDate(q.optString("created_at"));
        Date d = U.parseYmd(q.optString("datum"));
        return d == null ? 0L : d.getTime();
    }

    /** Offene Fragen aus Website und App, neueste zuerst. */
    private List<JSONObject> open() {
        // A new list is built so that sorting does not reorder inbox or anon.
        List<JSONObject> all = new ArrayList<>(inbox);
        all.addAll(anon);
        // y is compared before x, so larger timestamps come first.
        all.sort((x, y) -> Long.compare(asked(y), asked(x)));
        return all;
    }

    private static void add(List<JSONObject> out, JSONArray a) {
        // Entries that are not JSON objects are skipped.
        for (int i = 0; a != null && i < a.length(); i++)
            if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
    }

    /** Wie viele Punkte auf der Website stehen — nur shown zaehlt gegen MAX_SHOWN. */
    static int shown(List<JSONObject> items) {
        int n = 0;
        for (JSONObject it : items) if (it.optBoolean("shown")) n++;
        return n;
    }

    private void render() {
        // Every render recreates all views and listeners, so switch states always come from the
        // current lists.
        box.removeAllViews();
        List<JSONObject> open = open();
        U.add(box, TeamSite.section(act, "Offene Fragen",
                open.isEmpty() ? null : TeamSite.count(open.size(), "offene Frage", "offene Fragen")), 0);
        if (open.isEmpty())
            U.add(box, U.text(act, "Gerade keine offenen Fragen – alles beantwortet.",
                    13, U.MUTED, false), 8);
        for (int i = 0; i < open.size(); i++) {
            U.add(box, question(open.get(i)), i == 0 ? 12 : 8);
        }
        // n is computed once and passed to each tile, which offers "Austauschen" only while at
        // least one item is visible.
        int n = shown(items);
        U.add(box, TeamSite.section(act, "FAQ", n + " von " + MAX_SHOWN + " sichtbar"), 28);
        U.add(box, U.caption(act, "Schalter = auf der Website zeigen. Antippen zum Bearbeiten."), 4);
        U.add(box, U.button(act, "Neue Frage anlegen", v -> edit(null, null)), 12);
        boolean hiddenHead = false;
        for (int i = 0; i < items.size(); i++) {
            JSONObject it = items.get(i);
            // Because items is sorted visible-first, this branch runs at most once, before the
            // first hidden item. If no item is hidden, no header appears; if the first item is
            // already hidden, it gets the 8 margin instead of 16.
            if (!hiddenHead && !it.optBoolean("shown")) {
                hiddenHead = true;
                U.add(box, U.label(act, "Versteckt", U.DIM), 20);
                U.add(box, item(it, n), 8);
            } else {
                U.add(box, item(it, n), i == 0 ? 16 : 8);
            }
        }
        if (items.isEmpty())
            U.add(box, U.text(act, "Noch keine FAQ-Punkte.", 13, U.MUTED, false), 12);
    }

    private View question(JSONObject q) {
        boolean app = fromApp(q);
        LinearLayout row = TeamSite.tile(act);
        row.setBackground(U.framed(act, U.alpha(U.PURPLE, U.dark ? 26 : 18),
                14, U.alpha(U.PURPLE, 85)));
        // The text field follows fromApp: app questions use "text", website questions use
        // "question".
        TextView t = U.text(act, "„" + q.optString(app ? "text" : "question") + "“", 15, U.TEXT, true);
        t.setLineSpacing(0, 1.15f);
        row.addView(t);
        String date = TeamSite.date(q.optString(app ? "datum" : "created_at"));
        String from = app ? "Anonym aus der App" : "Über die Website";
        U.add(row, U.caption(act, from
                + (date.isEmpty() ? "" : " · gestellt am " + date)), 4);
        LinearLayout btns = new LinearLayout(act);
        btns.setGravity(Gravity.CENTER_VERTICAL);
        TextView ans = U.filled(act, "Beantworten", U.PURPLE, v -> {
            // App questions are answered in TeamFragen with postAnon as the sender; website
            // questions open the editor in answer mode, where the answer becomes an FAQ item.
            if (app) TeamFragen.open(act, this::postAnon, q);
            else edit(null, q);
        });
        ans.setMinHeight(U.dp(act, 44));
        ans.setPadding(U.dp(act, 18), U.dp(act, 8), U.dp(act, 18), U.dp(act, 8));
        btns.addView(ans, new LinearLayout.LayoutParams(-2, -2));
        // A zero-width spacer with weight 1 pushes the delete icon to the right edge.
        btns.addView(new View(act), new LinearLayout.LayoutParams(0, 1, 1));
        btns.addView(TeamSite.iconButton(act, R.drawable.ic_l_close, U.err(),
                "Frage löschen", v -> TeamSite.confirm(act, "Frage löschen?",
                        app ? "Die Frage wird ohne Antwort gelöscht – für alle, auch beim Fragenden."
                                : "Die Frage wird ohne Antwort gelöscht.", "Löschen",
                        () -> {
                            // Shared by both delete paths: confirm, reload the lists and report
                            // the change through TeamSite.changed.
                            Runnable done = () -> {
                                act.snack("Frage gelöscht");
                                load();
                                TeamSite.changed(act);
                            };
                            if (app) {
                                // App deletions use the "op" key and pass the id untyped via opt,
                                // while website deletions use "action" and optInt, which gives 0
                                // if the id is missing.
                                TeamSite.post(act, "/api/frage.php", TeamSite.body("op", "delete", "id", q.opt("id")),
                                        (res, s) -> done.run());
                            } else {
                                TeamSite.post(act, PATH,
                                        TeamSite.body("action", "delete_question", "id", q.optInt("id")),
                                        (res, s) -> done.run());
                            }
                        })));
        U.add(row, btns, 12);
        return row;
    }

    /**
     * Called from TeamFragen with a prepared body; done runs before the reload, and fail is passed
     * straight to the post.
     */
    private void postAnon(JSONObject b, Runnable done, Runnable fail) {
        TeamSite.post(act, "/api/frage.php", b, (j, src) -> {
            done.run();
            load();
            TeamSite.changed(act);
        }, fail);
    }

    private View item(JSONObject it, int shownCount) {
        boolean on = it.optBoolean("shown");
        LinearLayout tile = TeamSite.tile(act);
        LinearLayout top = new LinearLayout(act);
        top.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        TextView title = U.text(act, it.optString("question"), 15,
                on ? U.TEXT : U.MUTED, true);
        col.addView(title);
        TextView ans = U.text(act, it.optString("answer"), 13, U.MUTED, false);
        ans.setMaxLines(2);
        ans.setEllipsize(TextUtils.TruncateAt.END);
        U.add(col, ans, 2);
        // Width 0 with weight 1 lets the text column take the remaining space, so the switch stays
        // at the right edge.
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1);
        cp.rightMargin = U.dp(act, 8);
        top.addView(col, cp);
        Switch sw = new Switch(act);
        sw.setChecked(on);
        U.styleSwitch(sw);
        sw.setContentDescription("„" + it.optString("question") + "“ auf der Website zeigen");
        // Flipping the switch sends the update immediately; there is no separate confirm step.
        sw.setOnCheckedChangeListener((b, v) -> toggle(it, v, sw));
        top.addView(sw);
        tile.addView(top);
        // The swap link appears only on hidden items and only if something is visible to swap out;
        // the tile's bottom padding shrinks to 2dp to make room for the 44dp touch target.
        if (!on && shownCount > 0) {
            TextView swap = U.text(act, "Austauschen", 13,
                    U.brandText(U.PURPLE), true);
            swap.setGravity(Gravity.CENTER_VERTICAL);
            swap.setPadding(0, 0, U.dp(act, 12), 0);
            swap.setMinHeight(U.dp(act, 44));
            tile.setPadding(tile.getPaddingLeft(), tile.getPaddingTop(), tile.getPaddingRight(),
                    U.dp(act, 2));
            swap.setContentDescription("„" + it.optString("question") + "“ gegen einen sichtbaren Punkt austauschen");
            swap.setOnClickListener(v -> swap(it));
            tile.addView(U.hug(swap));
        }
        col.setContentDescription(it.optString("question") + (on ? "" : ", versteckt")
                + ". Antippen zum Bearbeiten");
        tile.setOnClickListener(v -> edit(it, null));
        return tile;
    }

    private void toggle(JSONObject it, boolean on, Switch sw) {
        // Disabled while the request runs; on success the reload rebuilds the tile, so only the
        // failure path re-enables it.
        sw.setEnabled(false);
        TeamSite.post(act, PATH,
                TeamSite.body("action", "update", "id", it.optInt("id"), "shown", on),
                (j, src) -> {
            // The backend may hold the point back at the limit and echoes the actual "shown".
            JSONObject o = TeamSite.obj(j);
            // Without an echo, the requested state is assumed. Example: on=true with an echoed
            // shown=false produces the "already MAX_SHOWN points" message.
            boolean got = o == null || !o.has("shown") ? on : o.optBoolean("shown");
            act.snack(on && !got
                    ? "Versteckt: Es stehen schon " + MAX_SHOWN + " Punkte auf der Website."
                    : on ? "Steht jetzt auf der Website" : "Auf der Website versteckt");
            load();
        }, () -> {
            // The listener is detached first; otherwise setChecked(!on) would call toggle and send
            // the reverse request.
            sw.setOnCheckedChangeListener(null);
            sw.setChecked(!on);
            sw.setEnabled(true);
            sw.setOnCheckedChangeListener((b2, v) -> toggle(it, v, sw));
        });
    }

    /** Einen sichtbaren Punkt waehlen lassen, der fuer diesen versteckt wird. */
    private void swap(JSONObject in) {
        List<JSONObject> vis = new ArrayList<>();
        // vis keeps the list order, so names[which] and vis.get(which) refer to the same item.
        for (JSONObject it : items) if (it.optBoolean("shown")) vis.add(it);
        CharSequence[] names = new CharSequence[vis.size()];
        for (int i = 0; i < vis.size(); i++) names[i] = vis.get(i).optString("question");
        // Building a dialog on a destroyed activity would fail, so this case returns before show.
        if (act.isDestroyed()) return;
        new AlertDialog.Builder(act,
                U.dark ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                        : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setTitle("Welcher Punkt soll dafür verschwinden?")
                .setItems(names, (dlg, which) -> TeamSite.post(act, PATH,
                        TeamSite.body("action", "swap", "out", vis.get(which).optInt("id"), "in", in.optInt("id")),
                        (j, src) -> {
                            act.snack("Ausgetauscht – „" + in.optString("question") + "“ steht jetzt auf der Website");
                            load();
                        }))
                .setNegativeButton("Abbrechen", null)
                .show();
    }

    /** Bearbeiten: q != null heisst Antwort auf eine Website-Frage, sonst
     *  ein neuer (it == null) oder ein bestehender FAQ-Punkt. */
    private void edit(JSONObject it, JSONObject q) {
        // q != null means answer mode, which is reached as edit(null, q), so isNew is also true
        // there: the fields start empty and visibility defaults like a new item.
        boolean answer = q != null;
        boolean isNew = it == null;
        LinearLayout c = TeamSite.page(act, answer ? "Frage beantworten"
                : isNew ? "Neue Frage" : "Frage bearbeiten",
                answer ? "Die Antwort wird ein FAQ-Punkt. Die Frage verschwindet danach aus dem Postfach." : null);
        EditText question = U.input(act, "Frage, z. B. Was kostet der Eintritt?", "t");
        TextView qc = TeamSite.counter(act, question, MAX_Q);
        EditText ans = U.input(act, "Antwort", "m");
        ans.setMinLines(5);
        TextView ac = TeamSite.counter(act, ans, MAX_A);
        Switch vis = new Switch(act);
        vis.setText("Auf der Website zeigen");
        vis.setTextColor(U.TEXT);
        vis.setTextSize(15);
        U.font(vis, false, U.W_EXTRABOLD);
        vis.setMinHeight(U.dp(act, 48));
        U.styleSwitch(vis);
        int shownCount = shown(items);
        // Counts visible items other than this one. Example: with 10 visible, editing a visible
        // item gives 9 >= 10, false; editing a hidden item or creating one gives 10 >= 10, full.
        boolean full = shownCount - (it != null && it.optBoolean("shown") ? 1 : 0) >= MAX_SHOWN;
        // New items and answers default to visible unless the limit is reached; existing items
        // keep their current state.
        vis.setChecked(isNew ? !full : it.optBoolean("shown"));
        if (!isNew) {
            question.setText(it.optString("question"));
            ans.setText(it.optString("answer"));
        }
        // In answer mode the question is shown read-only and its EditText is never added, so it
        // stays empty; this is why the MIN_Q check skips answers.
        if (answer) {
            U.add(c, U.label(act, "Frage", U.DIM), 20);
            LinearLayout qb = new LinearLayout(act);
            qb.setOrientation(LinearLayout.VERTICAL);
            qb.setBackground(U.framed(act, U.alpha(U.PURPLE, U.dark ? 26 : 18),
                    14, U.alpha(U.PURPLE, 85)));
            int p = U.dp(act, 14);
            qb.setPadding(p, p, p, p);
            TextView qt = U.text(act, "„" + q.optString("question") + "“", 16, U.TEXT, true);
            qt.setLineSpacing(0, 1.15f);
            qb.addView(qt);
            String d = TeamSite.date(q.optString("created_at"));
            if (!d.isEmpty()) U.add(qb, U.caption(act, "Gestellt am " + d), 4);
            U.add(c, qb, 8);
        } else {
            U.add(c, U.label(act, "Frage", U.DIM), 20);
            U.add(c, question, 8);
            U.add(c, qc, 4);
        }
        U.add(c, U.label(act, "Antwort", U.DIM), 16);
        U.add(c, ans, 8);
        U.add(c, ac, 4);
        U.add(c, vis, 12);
        TextView fullNote = U.caption(act,
                "Es stehen schon " + MAX_SHOWN + " Punkte auf der Website. "
                        + (isNew || answer ? "Dieser wird erst einmal versteckt gespeichert – tausche ihn danach "
                                + "gegen einen anderen aus." : "Versteck erst einen anderen oder nutze in der Liste "
                                + "„Austauschen“."));
        fullNote.setTextColor(U.err());
        // The warning is only a hint; saving still sends the chosen state, and the server's echo
        // decides the result.
        fullNote.setVisibility(full && vis.isChecked() ? View.VISIBLE : View.GONE);
        U.add(c, fullNote, 4);
        vis.setOnCheckedChangeListener((v, checked) ->
                fullNote.setVisibility(full && checked ? View.VISIBLE : View.GONE));
        TextView err = TeamAuth.errorLine(act);
        U.add(c, err, 12);
        String saveLabel = answer ? "Antwort speichern" : "Speichern";
        TextView save = U.primary(act, saveLabel, U.PURPLE, null);
        U.add(c, save, 16);
        // A one-element array lets the delete callback reach the screen, which is assigned only
        // after the push below.
        Screen[] own = new Screen[1];
        if (!isNew) {
            U.add(c, TeamSite.deleteRow(act, "FAQ-Punkt löschen", "Verschwindet von der Website",
                    v -> TeamSite.confirm(act, "FAQ-Punkt löschen?",
                            "„" + it.optString("question") + "“ wird gelöscht. Das lässt sich nicht rückgängig machen.",
                            "Löschen", () -> TeamSite.post(act, PATH,
                                    TeamSite.body("action", "delete", "id", it.optInt("id")), (j, f) -> {
                                act.snack("FAQ-Punkt gelöscht");
                                load();
                                // The editor is dismissed only if it is still the top screen.
                                if (own[0] != null && act.screen == own[0]) own[0].dismiss();
                            }))), 24);
        }
        Screen s = Screen.push(act, c);
        // If the push failed, no guard or save handler is attached.
        if (s == null) return;
        own[0] = s;
        // Starting values used by the unsaved-changes guard.
        String q0 = TeamSite.val(question), a0 = TeamSite.val(ans);
        boolean v0 = vis.isChecked();
        boolean[] sending = {false};
        // Edits count as unsaved only when no save is in flight; the visibility switch counts only
        // for existing items.
        TeamSite.guard(act, s, () -> !sending[0] && (!TeamSite.val(question).equals(q0)
                || !TeamSite.val(ans).equals(a0) || (!isNew && vis.isChecked() != v0)));
        save.setOnClickListener(v -> {
            // Blocks double taps; sending is reset only on failure, because success dismisses the
            // editor.
            if (sending[0]) return;
            String qq = TeamSite.val(question), aa = TeamSite.val(ans);
            String bad = null;
            // Example: "Ja" has length 2, which is below 3, so this error is shown and the answer
            // check is not reached.
            if (!answer && qq.length() < MIN_Q) bad = "Bitte eine Frage mit mindestens " + MIN_Q + " Zeichen eingeben.";
            else if (aa.isEmpty()) bad = "Bitte eine Antwort eingeben.";
            TeamAuth.showError(err, bad);
            if (bad != null) return;
            boolean want = vis.isChecked();
            JSONObject b;
            if (answer) {
                // Answer mode sends only the question's id; the server takes the question text
                // from its inbox entry.
                b = TeamSite.body("action", "answer", "question_id", q.optInt("id"),
                        "answer", aa, "shown", want);
            } else if (isNew) {
                b = TeamSite.body("action", "create", "question", qq,
                        "answer", aa, "shown", want);
            } else {
                b = TeamSite.body("action", "update", "id", it.optInt("id"),
                        "question", qq, "answer", aa, "shown", want);
            }
            sending[0] = true;
            U.hideKeyboard(act);
            U.busy(save, true, "Wird gespeichert …");
            TeamSite.post(act, PATH, b, (j, src) -> {
                // Das Backend kann die Grenze durchsetzen: es liefert
                // dann das tatsaechliche shown im Echo zurueck.
                JSONObject o = TeamSite.obj(j);
                // The same echo rule as in toggle applies here.
                boolean got = o == null || !o.has("shown") ? want : o.optBoolean("shown");
                String msg;
                if (want && !got) msg = "Gespeichert, aber versteckt: Es stehen schon "
                        + MAX_SHOWN + " Punkte auf der Website.";
                else msg = answer ? "Beantwortet" + (got ? " – steht jetzt auf der Website" : "")
                        : "Gespeichert";
                act.snack(msg);
                load();
                // TeamSite.changed is called only when answering, because only that removes a
                // question from the open list.
                if (answer) TeamSite.changed(act);
                if (act.screen == s) s.dismiss();
            }, () -> {
                // On failure the button is restored and a new save is allowed.
                sending[0] = false;
                U.busy(save, false, saveLabel);
            });
        });
    }

}

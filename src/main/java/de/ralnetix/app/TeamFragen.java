/*
 * Shows one anonymously asked question so staff can answer it, also copy it into the FAQ, or
 * delete it. Every request to the question endpoint goes through a caller-supplied Poster, and the
 * ListCard overload adapts its card's post method to that interface. row() builds the three
 * strings of a list entry. After a successful answer, and only if the switch was on, a second post
 * creates an FAQ entry through /api/faq.php.
 */
package de.ralnetix.app;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;

final class TeamFragen {
    final static String PATH = "/api/frage.php";
    /**
     * Upper bound on the answer length, checked with String.length() when the save button is
     * tapped.
     */
    final static int MAX_ANSWER = 1000;

    private TeamFragen() {}

    /** Öffnet die Frage; gesendet wird über die Listenkarte. */
    static void open(MainActivity act, ListCard lc, JSONObject o) {
        // Forwards every request to lc.post, always passing false as its second argument.
        open(act, (b, ok, fail) -> lc.post(b, false, ok, fail), o);
    }

    /** {text, Untertitel, Badge}. */
    static String[] row(JSONObject o) {
        String answer = o.optString("antwort");
        String von = o.optString("von");
        String sub = U.shortDate(o.optString("datum"));
        if (!answer.isEmpty()) sub += " · beantwortet" + (von.isEmpty() ? "" : " von " + von);
        return new String[]{o.optString("text"), sub, answer.isEmpty() ? "neu" : "✓"};
    }

    static void open(MainActivity act, Poster send, JSONObject o) {
        LinearLayout c = new LinearLayout(act);
        c.setOrientation(LinearLayout.VERTICAL);

        TextView h = U.display(act, "Frage ans Team", 22, U.TEXT);
        h.setAccessibilityHeading(true);
        c.addView(h);
        U.add(c, U.caption(act,
            "Anonym gestellt am " + U.shortDate(o.optString("datum"))), 4);

        // Die Frage selbst, hervorgehoben – worauf bezieht sich die Antwort?
        LinearLayout qb = new LinearLayout(act);
        qb.setOrientation(LinearLayout.VERTICAL);
        qb.setBackground(U.framed(act,
            U.alpha(U.PURPLE, U.dark ? 26 : 18), 14,
            U.alpha(U.PURPLE, 85)));
        int p = U.dp(act, 14);
        qb.setPadding(p, p, p, p);
        TextView qt = U.text(act, "„" + o.optString("text") + "“", 16, U.TEXT, true);
        qt.setLineSpacing(0, 1.15f);
        qt.setTextIsSelectable(true);
        qb.addView(qt);
        U.add(c, qb, 16);

        // Ob die fragende Person die Antwort in ihrer App sehen kann.
        boolean reach = o.optBoolean("antwortbar", true);

        // The "antwortbar" flag defaults to true when it is missing. It chooses the caption below
        // and the switch's starting state.
        U.add(c, U.label(act, "Antwort", U.DIM), 20);
        EditText ans = U.input(act, "Was möchtest du antworten?", "m");
        // Prefilled with the stored answer; a0 is read from the same field, so an unchanged answer
        // does not trigger the leave guard.
        ans.setText(o.optString("antwort"));
        U.add(c, ans, 8);

        // Sagt, wer die Antwort zu sehen bekommt.
        U.add(c, U.caption(act, reach
            ? "Die Antwort sieht nur die Person, die gefragt hat – in ihrer "
                + "App, mit einer Mitteilung. Dein Vorname steht dabei."
            : "Diese Frage kam aus einer älteren App-Version: Die Person sieht "
                + "die Antwort nicht. Übernimm sie in die FAQ, dann können sie "
                + "alle lesen."), 4);

        Switch faq = new Switch(act);
        faq.setText("Auch in die FAQ der Website übernehmen");
        faq.setTextColor(U.TEXT);
        faq.setTextSize(15f);
        U.font(faq, false, U.W_EXTRABOLD);
        faq.setMinHeight(U.dp(act, 48));
        U.styleSwitch(faq);
        // Starts switched on when the asker cannot see the answer, because the FAQ is then the
        // only way it reaches anyone.
        faq.setChecked(!reach);
        U.add(c, faq, 12);

        TextView err = TeamAuth.errorLine(act);
        U.add(c, err, 8);
        TextView save = U.primary(act, "Antwort senden", U.GREEN, null);
        U.add(c, save, 16);

        // Filled once push() succeeds. The delete callback checks it for null before dismissing.
        Screen[] own = new Screen[1];
        U.add(c, TeamSite.deleteRow(act, "Frage löschen",
            "Sie verschwindet für alle, auch beim Fragenden",
            v -> TeamSite.confirm(act, "Frage löschen?",
                "„" + o.optString("text") + "“ wird gelöscht. Das lässt sich "
                    + "nicht rückgängig machen.", "Löschen",
                () -> send.post(TeamSite.body("op", "delete", "id", o.opt("id")),
                    () -> {
                        // The delete passes null as onFail, so a failed delete has no handler
                        // here.
                        act.snack("Frage gelöscht");
                        if (own[0] != null && act.screen == own[0]) own[0].dismiss();
                    }, null))), 24);

        Screen s = Screen.push(act, c);
        if (s == null) return;
        own[0] = s;

        String a0 = o.optString("antwort");
        boolean[] sending = {false};
        TeamSite.guard(act, s, () -> !sending[0] && !TeamSite.val(ans).equals(a0));

        save.setOnClickListener(v -> {
            if (sending[0]) return;
            String answer = TeamSite.val(ans);
            // An empty answer is rejected first. Then anything over MAX_ANSWER characters is
            // rejected; for example, 1001 characters fails and 1000 passes.
            String bad = answer.isEmpty() ? "Bitte eine Antwort eingeben."
                : answer.length() > MAX_ANSWER ? "Die Antwort darf höchstens "
                    + MAX_ANSWER + " Zeichen haben." : null;
            TeamAuth.showError(err, bad);
            if (bad != null) return;

            // Set before posting and cleared only in the failure callback; on success the screen
            // is dismissed instead.
            sending[0] = true;
            U.hideKeyboard(act);
            U.busy(save, true, "Wird gesendet …");

            // The switch is read at tap time, so toggling it during the request does not change
            // what happens afterwards.
            boolean toFaq = faq.isChecked();
            send.post(TeamSite.body("op", "answer", "id", o.opt("id"),
                "antwort", answer, "von", Team.name(act)), () -> {
                // The FAQ post starts only after the answer has succeeded, and it has no failure
                // callback.
                if (toFaq) {
                    TeamSite.post(act, "/api/faq.php",
                        TeamSite.body("action", "create",
                            "question", o.optString("text"),
                            "answer", answer, "shown", true),
                        (r, src) -> {
                            // The "hidden" message appears only when the response has a "shown"
                            // field that is false. A missing object or missing field gives the
                            // normal success message.
                            JSONObject res = TeamSite.obj(r);
                            act.snack(res != null && res.has("shown") && !res.optBoolean("shown")
                                ? "Beantwortet – in der FAQ versteckt gespeichert (sie ist voll)"
                                : "Beantwortet und in die FAQ übernommen");
                            TeamSite.changed(act);
                        });
                } else {
                    act.snack("Antwort gesendet");
                }
                // Runs right after starting the optional FAQ post, without waiting for its
                // response.
                if (act.screen == s) s.dismiss();
            }, () -> {
                sending[0] = false;
                U.busy(save, false, "Antwort senden");
            });
        });
    }

    /**
     * Sends a body and then calls onOk or onFail. Callers here may pass null for onFail.
     */
    interface Poster { void post(JSONObject body, Runnable onOk, Runnable onFail); }
}

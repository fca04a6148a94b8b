package de.ralnetix.app;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three public lists: lost and found, music wishes and anonymous questions
 * to the team. Each is one ListCard, built here, voted and sent from here.
 */

final class PublicLists {

    final List<ListCard> lists = new ArrayList<>();
    /** the answers box under the question card, null until built */
    private LinearLayout mine;
    private final MainActivity act;
    final ListCard ask;
    PublicLists(final MainActivity act, LinearLayout box) {
        this.act = act;

        // fundkiste: lost and found with photo
        final ListCard fund = new ListCard(act, "Fundkiste", "/api/fundkiste.php");
        fund.addLabel = "Fundstück melden"; fund.photo = true;
        fund.empty = "Die Fundkiste ist leer.";
        fund.hint = "Etwas vergessen? Schau, ob es hier liegt.";
        fund.fields = new String[][]{ {"text", "Was ist es? Wo gefunden?", "m"} };
        fund.fmt = o -> new String[]{ o.optString("text"),
                !o.optBoolean("abholbar") ? "wird geprüft" : "abholbar" };
        fund.build(box); lists.add(fund);

        final ListCard music = new ListCard(act, "Musikwunsch", "/api/musik.php");
        music.addLabel = "Titel vorschlagen";
        music.empty = "Noch keine Wünsche.";
        music.hint = "Tippen = Stimme geben (einmal pro Titel).";
        music.fields = new String[][]{ {"titel", "Titel und Interpret", "t"} };
        music.fmt = o -> new String[]{ o.optString("titel"),
                o.optBoolean("laeuft") ? "Läuft jetzt" : "", "▲ " + o.optInt("votes") };
        music.tap = (lc, o) -> vote(act, lc, o);
        music.build(box); lists.add(music);

        // Fragen an das Team sind anonym, die Antworten stehen unter dem Eingabefeld.
        ask = new ListCard(act, "Frage ans Team (anonym)", "/api/frage.php");
        ask.addLabel = "Frage stellen"; ask.anon = true; ask.sendOnly = true;
        ask.okText = "Frage gesendet";
        ask.hint = "Ohne Namen. Antwortet das Team, steht die Antwort hier und du bekommst eine Mitteilung.";
        ask.fields = new String[][]{ {"text", "Deine Frage oder Idee", "m"} };
        ask.fmt = o -> new String[]{ o.optString("text") };
        // gesendete Frage lokal merken, dann im Hintergrund abgleichen
        ask.onSent = (r, b) -> { Antworten.add(act, r, b.optString("text"));
            showMine();
            Context app = act.getApplicationContext();
            Api.bg(() -> PollJob.sync(app)); };
        ask.build(box);
        // Antworten direkt unter dem Eingabefeld
        mine = new LinearLayout(act); mine.setOrientation(LinearLayout.VERTICAL);
        // Added after build(), so card exists; the answers end up below the input inside the
        // question card.
        ask.card.addView(mine, new LinearLayout.LayoutParams(-1, -2));
        showMine();
        lists.add(ask);
    }

    /** shows the locally known questions and answers below the input. The check for
     *  new answers lives in loadMine, here we only paint what is already there */
    private String mineShown;   // what was painted last, repaint only when it changed
    void showMine() {
        if (mine == null || act.isDestroyed()) return;
        List<JSONObject> l = Antworten.all(act);
        // The string of the whole list compares all fields at once, so a changed answer also
        // triggers a repaint.
        String sig = l.toString();   // cheap full-state signature
        if (sig.equals(mineShown)) return;   // nothing new, nothing rebuilt
        mineShown = sig;
        mine.removeAllViews();
        // mineShown is updated before this return, so an empty list is not cleared over and over.
        if (l.isEmpty()) return;
        TextView h = U.label(act, "Deine Fragen", U.DIM);
        U.add(mine, h, 12);
        // Walks backwards, so the newest stored question is painted first.
        for (int i = l.size() - 1; i >= 0; i--) {
            JSONObject o = l.get(i);
            LinearLayout r = new LinearLayout(act); r.setOrientation(LinearLayout.VERTICAL);
            r.setBackground(U.framed(act, U.dark ? U.SURFACE2 : U.BG, 14, U.LINE));
            r.setPadding(U.dp(act, 12), U.dp(act, 10), U.dp(act, 12), U.dp(act, 10));
            TextView t = U.text(act, o.optString("text"), 14, U.TEXT, true);
            r.addView(t);
            String ant = o.optString("antwort");
            if (ant.isEmpty()) {
                U.add(r, U.text(act, "Noch keine Antwort · " + U.shortDate(o.optString("datum")),
                        12, U.MUTED, false), 4);
            } else {
                String von = o.optString("von");
                U.add(r, U.label(act, von.isEmpty() ? "Antwort vom Team" : "Antwort von " + von,
                        U.brandText(U.GREEN)), 8);
                TextView a = U.text(act, ant, 14, U.TEXT, false);
                a.setLineSpacing(0, 1.15f);
                U.add(r, a, 4);
            }
            r.setFocusable(true);   // focusable item, so TalkBack reads it as one
            U.add(mine, r, 8);
        }
    }

    /**
     * Checks the server for new answers in the background, then repaints the rows
     * above. Nothing to check while no question was sent from here.
     */
    void loadMine() {
        if (Antworten.all(act).isEmpty()) return;
        Context app = act.getApplicationContext();
        Api.bg(() -> {
            // Failures are swallowed; the repaint below still runs and shows what is stored
            // locally.
            try { Antworten.check(app, false); } catch (Exception ignored) {}
            // Views may only be touched on the UI thread; showMine itself checks for a destroyed
            // activity.
            act.runOnUiThread(this::showMine);
        });
    }

    /** one-tap vote, locked per device. Already-voted is blocked here already */
    private final Set<String> voting = new HashSet<>();
    private void vote(MainActivity act, ListCard lc, JSONObject o) {
        final String key = "musik:" + o.optString("id");
        if (Prefs.voted(act, key)) { act.snack("Du hast schon abgestimmt"); return; }
        // The key stays in voting until the post either succeeds or fails, which blocks double
        // taps in between.
        if (!voting.add(key)) return;   // bereits unterwegs, kein Doppelklick
        try {
            JSONObject b = new JSONObject();
            b.put("op", "vote"); b.put("id", o.opt("id"));
            b.put("device", Prefs.deviceId(act));
            // Marked voted only on success, so a failed vote can be retried.
            lc.post(b, false, () -> { voting.remove(key); Prefs.setVoted(act, key); act.snack("Danke für deine Stimme!"); }, () -> voting.remove(key));
        } catch (JSONException e) { voting.remove(key); }
    }
    void load() { for (ListCard lc : lists) lc.load(); loadMine(); }
    /** the card for the given api path, or null */
    ListCard list(String path) {
        for (ListCard lc : lists) if (lc.path.equals(path)) return lc;
        return null;
    }
}

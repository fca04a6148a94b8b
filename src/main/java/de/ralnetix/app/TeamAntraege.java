/*
 * Shows the team's room requests as a list that can be filtered locally and a detail page for each
 * request. The constructor pushes the page, draws the filter bar with zero counts and starts
 * `load`. `load` replaces `items` with the server's full list. Then `renderChips` recounts each
 * status and `render` draws only the rows that match `filter`, so changing the filter never
 * fetches again. Tapping a row opens a detail page that fetches that one request, where its status
 * can be set or the request deleted via POST. Every successful change calls `load` and
 * `TeamSite.changed`, so the list and other team views stay current.
 */
package de.ralnetix.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Anträge für den Raum, z. B. Geburtstagsfeiern. Die Liste lässt sich nach Status filtern; in der
 * Detailansicht wird der Status per Hand gesetzt oder der Antrag gelöscht.
 */
final class TeamAntraege {

    /**
     * Relative path of the list request; the detail page builds its own URL with
     * `what=antrag&id=`.
     */
    final static String LIST = "/api/admin.php?what=antraege";
    // Der Wert des Filters ('' = alle), die Bezeichnung dafür, die Farbe – und in dieser Reihenfolge
    // steht der Status später auch in der Detailansicht zur Wahl.
    final static Object[][] STATUS = {
        {"",               "Alle",            U.PURPLE},
        {"neu",            "Neu",             U.YELLOW},
        {"in_bearbeitung", "In Bearbeitung",  U.BLUE},
        {"bestaetigt",     "Bestätigt",       U.GREEN},
        {"abgelehnt",      "Abgelehnt",       U.RED},
    };

    private final MainActivity act;
    /**
     * The unfiltered list from the last successful load, in server order; it is cleared and
     * refilled on every load and never trimmed by the filter.
     */
    private final List<JSONObject> items = new ArrayList<>();
    private String filter = "";   // '' = alle, sonst ein Status – der Wert, nicht die Bezeichnung

    /**
     * `chips` holds exactly one chip per `STATUS` row and is rebuilt whole each time; `list` holds
     * either the rows or a single note.
     */
    private final LinearLayout chips, list;

    private TeamAntraege(MainActivity act) {
        this.act = act;
        LinearLayout page = TeamSite.page(act, "Anträge",
                "Anfragen für den Raum, z. B. Geburtstagsfeiern. Öffnen markiert neue Anträge als „in Bearbeitung\u201c.");

        chips = new LinearLayout(act);
        HScroll strip = new HScroll(act);          // waagerecht scrollbar, damit jeder Status Platz hat
        strip.setClipToPadding(false);
        strip.addView(chips);
        U.add(page, strip, 16);

        list = new LinearLayout(act); list.setOrientation(LinearLayout.VERTICAL);
        TeamSite.note(act, list, "Wird geladen …", false);
        U.add(page, list, 16);

        // The first draw runs while `items` is still empty, so the bar shows every status with 0
        // until the data arrives.
        renderChips();
        // Loads only if the page was actually pushed; on null, nothing is fetched and the instance
        // is dropped.
        if (Screen.push(act, page) != null) load();
    }

    /**
     * The instance holds no static reference; only the listeners and callbacks it registers keep
     * it alive.
     */
    static void show(MainActivity act) { new TeamAntraege(act); }

    private void load() {
        Api.getTeam(act, LIST, (data, stale) -> {
            // The callback can arrive after the activity is gone, and touching its views then
            // would fail; the `stale` flag is not used here.
            if (act.isDestroyed()) return;
            items.clear();
            JSONArray a = U.items(data);
            // A missing array yields an empty list, and entries that are not objects are skipped
            // silently.
            for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) items.add(a.optJSONObject(i));
            // Counts are redrawn because they depend on `items`; `filter` is kept, so the selected
            // chip survives a reload even if its count drops to 0.
            renderChips();
            render();
        }, e -> { if (!act.isDestroyed()) TeamSite.note(act, list, e.message(), true); });
    }

    /** Wie viele Anträge zum Status gehören – '' zählt alle. */
    static int count(List<JSONObject> items, String status) {
        // Example: for statuses neu, neu, abgelehnt, count("neu") is 2 and count("") is 3; an item
        // without a status counts only under "" because optString then yields "".
        if (status.isEmpty()) return items.size();
        int n = 0;
        for (JSONObject i : items) if (status.equals(i.optString("status"))) n++;
        return n;
    }

    /** Die Anträge eines Status, in der Reihenfolge der Liste. */
    static List<JSONObject> filter(List<JSONObject> items, String status) {
        // Returns a copy even for "alle", so callers get their own list and never hold `items`
        // itself.
        if (status.isEmpty()) return new ArrayList<>(items);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject i : items) if (status.equals(i.optString("status"))) out.add(i);
        return out;
    }

    /** Die Filterleiste zeigt hinter jedem Status die Anzahl der Anträge. */
    private void renderChips() {
        // Every chip is recreated rather than updated, which is why a filter change calls this
        // method again.
        chips.removeAllViews();
        for (int i = 0; i < STATUS.length; i++) {
            final String key = (String) STATUS[i][0];
            int n = count(items, key);
            boolean on = key.equals(filter);
            TextView b = U.chip(act, STATUS[i][1] + "  " + n, on, U.YELLOW);
            b.setMinHeight(U.dp(act, 48));        // Fingerziel, nicht nur textbreit
            U.chip(b, on, U.YELLOW);              // Chip-Stil nach dem Setzen der Mindesthöhe erneut anwenden
            String wie = STATUS[i][1] + ", " + n + (n == 1 ? " Antrag" : " Anträge");
            U.state(b, wie, on ? "ausgewählt" : "");
            b.setOnClickListener(v -> {
                // Tapping the active chip does nothing: no haptic feedback and no redraw.
                if (key.equals(filter)) return;
                filter = key;
                U.haptic(v, U.H_TICK);
                renderChips(); render();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Only the gap between chips gets a margin, so the first chip sits flush with the
            // strip's edge.
            if (i > 0) lp.leftMargin = U.dp(act, 8);
            chips.addView(b, lp);
        }
    }

    private void render() {
        list.removeAllViews();
        List<JSONObject> shown = filter(items, filter);
        if (shown.isEmpty()) {
            // Two empty cases: nothing has come in at all, or nothing matches the chosen filter.
            TeamSite.note(act, list, items.isEmpty() ? "Noch keine Anträge eingegangen." : "Keine Anträge mit diesem Status.", false);
            return;
        }
        // The first row gets no top gap and every later row gets 8.
        for (int i = 0; i < shown.size(); i++) U.add(list, row(shown.get(i)), i == 0 ? 0 : 8);
    }

    /** Status → Bezeichnung und Farbe. Unbekanntes zeigt sich roh, statt still verschwunden zu sein. */
    static Object[] status(String key) {
        // A linear search over the table; an empty key matches the first row and therefore shows
        // as "Alle" in purple.
        for (Object[] s : STATUS) if (s[0].equals(key)) return s;
        // Example: "storniert" returns {"storniert", "storniert", PURPLE}, so the badge shows the
        // raw value.
        return new Object[]{key, key, U.PURPLE};
    }

    /** Das farbige Status-Schild – in der Zeile und auf der Detailseite dasselbe. */
    static TextView statusBadge(MainActivity act, String key) {
        Object[] s = status(key); return TeamSite.badge(act, (String) s[1], (Integer) s[2]);
    }

    /** Eine Zeile: Name, Veranstaltung, Nummer und Eingangsdatum – der Status steht als Schild rechts. */
    private View row(final JSONObject o) {
        LinearLayout row = TeamSite.tile(act);
        // The raw key feeds both the tint check and the badge; the label is looked up only in
        // `statusBadge`.
        String status = o.optString("status");
        // Ein neuer Antrag bekommt eine kräftigere Tönung und fällt beim Blättern sofort ins Auge.
        if ("neu".equals(status))
            row.setBackground(U.framed(act, U.alpha(U.YELLOW, U.dark ? 20 : 16), 14, U.alpha(U.YELLOW, 136)));

        // Oben links der Name, rechts der Stempel mit dem Status – auf einen Blick, wo ein Antrag steht.
        LinearLayout top = new LinearLayout(act); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView who = U.text(act, o.optString("name"), 16, U.TEXT, true);
        who.setSingleLine(true); who.setEllipsize(TextUtils.TruncateAt.END);   // lange Namen kappen statt brechen
        top.addView(who, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bp.leftMargin = U.dp(act, 8); top.addView(statusBadge(act, status), bp);
        row.addView(top);

        // Darunter Art und Datum der Veranstaltung.
        String datum = o.optString("datum");
        // The long form is used only when `parseYmd` accepts the value; otherwise the date appears
        // exactly as sent.
        String wann = U.parseYmd(datum) != null ? U.longDate(datum) : datum;
        // Example: art "Geburtstag" with an empty datum gives just "Geburtstag", with no
        // separator.
        String event = o.optString("art") + (datum.isEmpty() ? "" : " · " + wann);
        U.add(row, U.text(act, event, 13, U.TEXT, false), 2);
        // Zuletzt die Nummer und das Eingangsdatum.
        String seit = TeamSite.date(o.optString("created_at"));
        // Example: nr "A-12" with created_at that `TeamSite.date` turns empty gives just "A-12".
        String rest = o.optString("nr") + (seit.isEmpty() ? "" : " · eingegangen am " + seit);
        U.add(row, U.caption(act, rest), 2);

        // Für Screenreader: Name, Status und Veranstaltung.
        row.setContentDescription(o.optString("name") + ", " + status(status)[1] + ", " + event + ". Antippen zum Öffnen");
        // A missing id becomes 0 through optInt, and the name serves only as the page title.
        row.setOnClickListener(v -> open(o.optInt("id"), o.optString("name")));
        return row;
    }

    /** Öffnet die Detailseite und lädt den Antrag vom Server. */
    private void open(final int id, String who) {
        // A nameless request gets the title "Antrag".
        LinearLayout page = TeamSite.page(act, who.isEmpty() ? "Antrag" : who, null);
        LinearLayout body = new LinearLayout(act); body.setOrientation(LinearLayout.VERTICAL);
        TeamSite.note(act, body, "Wird geladen …", false);
        U.add(page, body, 8);
        final Screen screen = Screen.push(act, page);
        // When no screen was pushed, the detail request is never sent.
        if (screen == null) return;

        Api.getTeam(act, "/api/admin.php?what=antrag&id=" + id, (data, stale) -> {
            if (act.isDestroyed()) return;
            // The answer must be an object with an "item" object; anything else counts as
            // unreadable.
            JSONObject d = TeamSite.obj(data), item = d == null ? null : d.optJSONObject("item");
            if (item == null) { TeamSite.note(act, body, "Der Antrag konnte nicht gelesen werden.", true); return; }
            detail(body, item, screen);
            load();   // der Status kann sich beim Öffnen geändert haben, die Liste soll es zeigen
            TeamSite.changed(act);
        }, e -> { if (!act.isDestroyed()) TeamSite.note(act, body, e.message(), true); });
    }

    /**
     * Rebuilds `body` from `item` completely; after a status change it is called again with the
     * locally updated item instead of fetching.
     */
    private void detail(LinearLayout body, final JSONObject item, final Screen screen) {
        body.removeAllViews();
        final int id = item.optInt("id");

        LinearLayout top = new LinearLayout(act); top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(statusBadge(act, item.optString("status")));
        TextView nr = U.caption(act, item.optString("nr"));
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        np.leftMargin = U.dp(act, 8); top.addView(nr, np);
        U.add(body, top, 0);

        // Die Angaben zur Veranstaltung.
        LinearLayout veranst = U.card(act);
        veranst.addView(U.label(act, "Veranstaltung", U.DIM));
        field(veranst, "Art",         item.optString("art"));
        String vdatum = item.optString("datum");
        field(veranst, "Datum",       U.parseYmd(vdatum) != null ? U.longDate(vdatum) : vdatum);
        // `hm` drops seconds and maps JSON "null" to "".
        String von = hm(item.optString("uhrzeit_von")), bis = hm(item.optString("uhrzeit_bis"));
        // Example: von "13:00:00" and empty bis give "13:00 Uhr"; bis alone, with no von, shows no
        // time at all.
        field(veranst, "Uhrzeit",     von.isEmpty() ? "" : von + (bis.isEmpty() ? "" : " – " + bis) + " Uhr");
        int teilnehmer = item.optInt("teilnehmer");
        // 0 or a missing value yields "", so `field` leaves the line out.
        field(veranst, "Teilnehmer",  teilnehmer > 0 ? teilnehmer + (teilnehmer == 1 ? " Person" : " Personen") : "");
        field(veranst, "Geburtstag",  item.optString("geburtstag"));
        field(veranst, "Beschreibung", item.optString("beschreibung"));
        field(veranst, "Wünsche",     item.optString("wuensche"));
        U.add(body, veranst, 16);

        // Die Kontaktdaten – Mail und Telefon lassen sich direkt antippen.
        LinearLayout person = U.card(act);
        person.addView(U.label(act, "Kontakt", U.DIM));
        field(person, "Name", item.optString("name"));
        // `clean` maps the text "null" to "" so the tap rows below are skipped instead of dialing
        // or mailing "null".
        final String mail = clean(item.optString("email")), tel = clean(item.optString("telefon"));
        field(person, "Bevorzugt", item.optString("kontaktweg"));
        // The address is URI-encoded, and the subject carries the request number so the reply can
        // be matched.
        if (!mail.isEmpty())
            U.add(person, U.row(act, R.drawable.ic_l_mail, U.BLUE, mail, "E-Mail schreiben", v ->
                intent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(mail)))
                    .putExtra(Intent.EXTRA_SUBJECT, "Dein Antrag " + item.optString("nr")))), 12);
        if (!tel.isEmpty())
            U.add(person, U.row(act, R.drawable.ic_l_chat, U.GREEN, tel, "Anrufen", v ->
                intent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(tel))))), 8);
        String seit = TeamSite.date(item.optString("created_at"));
        if (!seit.isEmpty()) U.add(person, U.caption(act, "Eingegangen am " + seit), 12);
        U.add(body, person, 12);

        // Den Status setzen – in derselben Reihenfolge wie die Filterleiste, damit man ihn immer findet.
        U.add(body, U.label(act, "Status setzen", U.DIM), 20);
        LinearLayout grid = new LinearLayout(act); grid.setOrientation(LinearLayout.VERTICAL);
        LinearLayout line = null;
        String current = item.optString("status");
        for (int i = 1; i < STATUS.length; i++) {          // 0 ist der Filter „alle", nicht setzbar
            final String key = (String) STATUS[i][0];
            // Two chips per line: i=1 and 2 share the first line, 3 and 4 the second, and each new
            // line after the first gets a top gap of 8.
            if ((i - 1) % 2 == 0) { line = new LinearLayout(act); U.add(grid, line, i == 1 ? 0 : 8); }
            boolean on = key.equals(current);
            TextView b = U.chip(act, (String) STATUS[i][1], on, (Integer) STATUS[i][2]);
            b.setMinHeight(U.dp(act, 48));
            U.chip(b, on, (Integer) STATUS[i][2]);
            U.state(b, "Status " + STATUS[i][1], on ? "aktuell" : "");
            b.setOnClickListener(v -> {
                // Reads the status at tap time, not `current`, because `item` is updated after
                // each successful change.
                if (key.equals(item.optString("status"))) return;   // schon gesetzt
                TeamSite.post(act, "/api/admin.php", TeamSite.body("action", "antrag_status", "id", id, "status", key), (d, s) -> {
                    act.snack("Status: " + status(key)[1]);
                    // Updating the local object lets the redraw show the new status without a
                    // second request.
                    try { item.put("status", key); } catch (JSONException ignored) {}
                    detail(body, item, screen); load(); TeamSite.changed(act);
                });
            });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            // Only the right chip of each pair gets a left margin.
            if ((i - 1) % 2 == 1) p.leftMargin = U.dp(act, 8);
            // `line` is never null here, because the first pass (i=1) always creates it.
            line.addView(b, p);
        }
        U.add(body, grid, 8);
        U.add(body, U.caption(act, "Die Person bekommt keine automatische Mail – sag ihr Bescheid, z.\u00a0B. per E-Mail oben."), 8);

        U.add(body, TeamSite.deleteRow(act, "Antrag löschen", "Mit allen Angaben – lässt sich nicht rückgängig machen", v ->
            TeamSite.confirm(act, "Antrag löschen?", "Der Antrag " + item.optString("nr") + " von „" + item.optString("name") + "“ wird gelöscht.", "Löschen", () ->
                TeamSite.post(act, "/api/admin.php", TeamSite.body("action", "antrag_delete", "id", id), (d, s) -> {
                    act.snack("Antrag gelöscht"); load(); TeamSite.changed(act);
                    // Closes the page only if it is still the top screen, so a screen opened on
                    // top of it is not dismissed.
                    if (act.screen == screen) screen.dismiss();
                }))), 28);
    }

    /** Leere Felder werden ausgelassen. */
    private void field(LinearLayout card, String label, String value) {
        // Android's optString returns the text "null" for JSON null, so that value counts as empty
        // just like blanks.
        if (value == null || value.trim().isEmpty() || "null".equals(value)) return;
        U.add(card, U.caption(act, label), 12);
        TextView v = U.text(act, value.trim(), 15, U.TEXT, false);   // mehrzeilig, ohne Kappen
        // Selectable text lets staff copy details such as wishes or a description.
        v.setLineSpacing(0, 1.15f); v.setTextIsSelectable(true);
        U.add(card, v, 1);
    }

    /** „13:00:00" → „13:00"; alles andere bleibt. */
    static String hm(String t) {
        if (t == null || "null".equals(t)) return "";
        // Example: "13:00:00" becomes "13:00", while "9:30:00" stays as it is because index 2 is
        // not a colon.
        return t.length() >= 5 && t.charAt(2) == ':' ? t.substring(0, 5) : t;
    }

    private static String clean(String s) { return s == null || "null".equals(s) ? "" : s.trim(); }

    private void intent(Intent i) {
        // Without an app for mailto or tel, the user sees a snack instead of a crash.
        try { act.startActivity(i); } catch (ActivityNotFoundException e) { act.snack("Keine passende App gefunden"); }
    }
}

/*
 * Builds the content cards for the team section's four tabs (today, lists, club and me) into a
 * LinearLayout that the caller passes in. The today, lists and club builders return Runnables, one
 * per card that fetches data, so the cards appear empty first and are filled only when the caller
 * runs the loads. Most list cards are ListCard objects configured field by field and registered
 * through add, which builds the card and records its load. The me tab builds its cards directly
 * and relies on TeamArea.rebuild to redraw after account, lock or notification changes. The
 * presence strip shares the static SIGNING set, so a sign-in or sign-out cannot be sent twice at
 * once.
 */
package de.ralnetix.app;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Inhalts-Karten des Team-Bereichs: Heute / Listen / Club / Ich. */
final class TeamCards {

    /**
     * Holds only static builders and is never instantiated.
     */
    private TeamCards() {}

    // ---- Heute: Kacheln, wer ist da, Übergabe-Notiz, Aufschließ-Plan ----

    static List<Runnable> today(MainActivity act, LinearLayout box) {
        // Loads are collected in the same order the cards are appended: tiles, presence, handover
        // note, then unlock plan.
        List<Runnable> loads = new ArrayList<>();
        loads.add(TeamSite.tiles(act, box));
        loads.add(present(act, box));
        // The author value in extra is read once from Team.name when the tab is built, so a later
        // account switch needs a rebuild to change it.
        ListCard note = new ListCard(act, "Übergabe-Notiz", "/api/uebergabe.php");
        note.teamRead = true;
        note.addLabel = "Notiz für nächsten Freitag";
        note.empty = "Keine Notiz.";
        note.tint = 0xFFFFE57A;
        note.fields = new String[][] {{"text", "Was soll das nächste Team wissen?", "m"}};
        note.extra.put("autor", Team.name(act));
        note.hint = "Tippen: Notiz löschen";
        // Each row becomes two lines: the note text, then "von <autor> · <short date>"; missing
        // keys become empty strings through optString.
        note.fmt = o -> new String[] {o.optString("text"),
                "von " + o.optString("autor") + " · " + U.shortDate(o.optString("datum"))};
        // A tap asks for confirmation and deletes the note for everyone through remove.
        note.tap = (lc, o) -> remove(act, lc, "Notiz löschen?", o.optString("text"), o);
        add(note, box, loads);
        ListCard plan = new ListCard(act, "Aufschließ-Plan", "/api/aufschliessen.php");
        plan.teamRead = true;
        plan.empty = "Noch kein Plan eingetragen.";
        // The second line is an empty string when vertretung is empty, so a row with datum and
        // person only shows just the date and name line.
        plan.fmt = o -> new String[] {
                U.shortDate(o.optString("datum")) + " · " + o.optString("person"),
                o.optString("vertretung").isEmpty() ? "" : "Vertretung: " + o.optString("vertretung")};
        add(plan, box, loads);
        return loads;
    }

    // ---- Listen (Einkaufsliste, Kassenbuch) --------------------------------

    static List<Runnable> lists(MainActivity act, LinearLayout box) {
        List<Runnable> loads = new ArrayList<>();
        // Rights are checked once at build time; each card is added only when its right is
        // granted.
        if (Team.can(act, "einkauf")) loads.add(TeamEinkauf.card(act, box));
        if (Team.can(act, "kasse_sehen")) loads.add(TeamKasse.card(act, box));
        // Without either right, a static hint card is shown and the returned list stays empty, so
        // nothing is loaded.
        if (loads.isEmpty()) {
            LinearLayout c = U.card(act);
            c.addView(U.text(act, "Noch keine Listen für dich", 17, U.TEXT, true));
            U.add(c, U.text(act, "Einkaufsliste und Kassenbuch schaltet dir ein Admin frei.",
                    13, U.DIM, false), 4);
            U.add(box, c, 12);
        }
        return loads;
    }

    // ---- Club: Fragen, Fundkiste, Musik ------------------------------------

    static List<Runnable> club(MainActivity act, LinearLayout box) {
        List<Runnable> loads = new ArrayList<>();
        // Only the questions card depends on a right; the lost-and-found and music cards are
        // always built.
        if (Team.can(act, "fragen")) {
            ListCard ask = new ListCard(act, "Fragen ans Team", "/api/frage.php");
            ask.teamRead = true;
            ask.hint = "Anonym aus der App. Tippen: beantworten oder löschen.";
            ask.empty = "Gerade keine Fragen.";
            ask.fmt = TeamFragen::row;
            ask.tap = (lc, o) -> TeamFragen.open(act, lc, o);
            add(ask, box, loads);
        }
        ListCard fund = new ListCard(act, "Fundkiste", "/api/fundkiste.php");
        fund.photo = true;
        fund.hint = "Tippen: abholbar an oder aus · Lang drücken: löschen";
        fund.empty = "Die Fundkiste ist leer.";
        // A missing abholbar flag reads as false and shows "wird geprüft"; only true shows
        // "abholbar".
        fund.fmt = o -> new String[] {o.optString("text"),
                !o.optBoolean("abholbar") ? "wird geprüft" : "abholbar"};
        // A tap flips abholbar through lc.set, and a long press deletes after confirmation.
        fund.tap = (lc, o) -> lc.set(o, "abholbar", !o.optBoolean("abholbar"));
        fund.hold = (lc, o) -> remove(act, lc, "Fundstück löschen?", o.optString("text"), o);
        add(fund, box, loads);
        ListCard music = new ListCard(act, "Musikwünsche", "/api/musik.php");
        music.hint = "Tippen: läuft gerade an oder aus · Lang drücken: löschen";
        music.empty = "Noch keine Wünsche.";
        // Three lines per wish: title, "Läuft jetzt" or an empty string, and the vote count, where
        // a missing votes key shows as 0.
        music.fmt = o -> new String[] {o.optString("titel"),
                o.optBoolean("laeuft") ? "Läuft jetzt" : "",
                "▲ " + o.optInt("votes")};
        music.tap = (lc, o) -> lc.set(o, "laeuft", !o.optBoolean("laeuft"));
        music.hold = (lc, o) -> remove(act, lc, "Wunsch löschen?", o.optString("titel"), o);
        add(music, box, loads);
        return loads;
    }

    // ---- Ich: Profil, Konten, Mitteilungen, Abmelden -----------------------

    /** Welche Rechte hat dieses Konto. */
    static String myRights(MainActivity act) {
        // Walks Team.RIGHT_LIST in order and joins the labels of granted rights with " · ".
        // kasse_sehen is skipped when kasse is also granted, so an account holding einkauf, kasse
        // and kasse_sehen lists only the einkauf and kasse labels.
        StringBuilder b = new StringBuilder();
        for (String[] r : Team.RIGHT_LIST) {
            if (!Team.can(act, r[0]) || ("kasse_sehen".equals(r[0]) && Team.can(act, "kasse"))) continue;
            b.append(b.length() == 0 ? "" : " · ").append(r[1]);
        }
        return b.length() == 0
                ? "Noch keine extra Rechte – die schaltet dir ein Admin frei."
                : "Deine Rechte: " + b;
    }

    /**
     * Appends the me tab in a fixed order: identity, own account, device accounts, notifications,
     * admin tools for admins, help, logout, footer. Names and account lists are read once here, so
     * any change needs area.rebuild to show up.
     */
    static void me(MainActivity act, LinearLayout box, TeamArea area) {
        LinearLayout c = U.card(act);
        LinearLayout who = new LinearLayout(act);
        who.setGravity(Gravity.CENTER_VERTICAL);
        String n = Team.name(act);
        who.addView(U.avatar(act, n, TeamArea.TAPE, 24),
                new LinearLayout.LayoutParams(U.dp(act, 56), U.dp(act, 56)));
        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        // An empty name is shown as "Team", but the avatar still gets the empty name.
        TextView nm = U.display(act, n.isEmpty() ? "Team" : n, 22, U.TEXT);
        nm.setAccessibilityHeading(true);
        col.addView(nm);
        String login = Team.username(act);
        // The "@login · " prefix is dropped when there is no username, leaving only the role
        // label.
        col.addView(U.caption(act, (login.isEmpty() ? "" : "@" + login + " · ")
                + Team.roleLabel(Team.role(act))));
        // Width 0 with weight 1 lets the text column take all space left beside the 56dp avatar.
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        cp.leftMargin = U.dp(act, 14);
        who.addView(col, cp);
        c.addView(who);
        // Only non-admins see the rights line.
        if (!Team.admin(act)) {
            U.add(c, U.text(act, myRights(act), 13, U.DIM, false), 12);
        }
        U.add(box, c, 0);
        // Konto: Profil, Passwort, Sperre
        LinearLayout acc = U.card(act);
        acc.addView(U.label(act, "Mein Konto", U.DIM));
        U.add(acc, U.row(act, R.drawable.ic_l_user, U.BLUE,
                "Mein Profil", "Foto, Aufgabe und Text für die Website",
                v -> TeamSite.open(act, "profil")), 12);
        U.add(acc, U.row(act, R.drawable.ic_l_lock, U.YELLOW,
                "Passwort ändern", "Gilt für App und Website",
                v -> TeamSite.open(act, "passwort")), 8);
        // The label is chosen from Team.bio at build time, but the click reads Team.bio again, so
        // a stale label cannot invert the action.
        if (TeamAuth.bioAvailable(act)) {
            boolean bio = Team.bio(act);
            U.add(acc, U.row(act, R.drawable.ic_l_fingerprint, U.GREEN,
                    bio ? "Fingerabdruck-Sperre ausschalten" : "Mit Fingerabdruck sperren",
                    bio ? "Der Bereich ist geschützt" : "Dann bleibt der Bereich zu, bis du ihn entsperrst",
                    v -> {
                        if (Team.bio(act)) {
                            // Switching off writes the teamBio preference directly; switching on
                            // goes through TeamAuth.enableBio, with rebuild as its callback.
                            Prefs.sp(act).edit().putBoolean("teamBio", false).apply();
                            area.rebuild();
                        } else {
                            TeamAuth.enableBio(act, area::rebuild);
                        }
                    }), 8);
        }
        U.add(box, acc, 12);
        // Konten auf diesem Gerät: wechseln, hinzufügen
        U.add(box, TeamCards.accounts(act, area), 12);
        // Mitteilungen
        U.add(box, notifCard(act, area), 12);
        // Admins: Benutzer und Versand
        if (Team.admin(act)) {
            LinearLayout adm = U.card(act);
            adm.addView(U.label(act, "Nur für Admins", U.DIM));
            U.add(adm, U.row(act, R.drawable.ic_l_users, U.PURPLE,
                    "Benutzer verwalten", "Konten anlegen, Rollen, Passwörter",
                    v -> TeamSite.open(act, "users")), 12);
            U.add(adm, U.row(act, R.drawable.ic_l_mail, U.RED,
                    "E-Mail-Versand", "Absender und Server für Mails der Website",
                    v -> TeamSite.open(act, "smtp")), 8);
            U.add(box, adm, 12);
        }
        // Hilfe und Website
        LinearLayout tools = U.card(act);
        tools.addView(U.row(act, R.drawable.ic_l_chat, U.YELLOW,
                "Helpy fragen", "KI-Assistent fürs Team – keine Namen eintippen",
                v -> Assistant.show(act)));
        U.add(tools, U.row(act, R.drawable.ic_l_external, U.BLUE,
                "Website-Verwaltung", "Die Admin-Seiten im Browser",
                v -> act.open("https://club-site.example/admin/")), 8);
        U.add(box, tools, 12);
        // Abmelden
        LinearLayout out = U.card(act);
        out.addView(U.row(act, R.drawable.ic_l_arrow_left, U.PURPLE,
                "Zurück zur App", "Der Team-Bereich bleibt angemeldet", v -> area.close()));
        // Mehrere Konten: sagen, WESSEN Sitzung endet und wer danach dran ist.
        List<JSONObject> more = Team.others(act);
        String me = Team.name(act);
        U.add(out, U.row(act, R.drawable.ic_l_logout, U.RED,
                more.isEmpty() ? "Abmelden" : "„" + me + "“ abmelden",
                more.isEmpty() ? "Team-Daten werden von diesem Gerät gelöscht"
                        : "Danach bist du als „" + more.get(0).optString("name") + "“ angemeldet",
                v -> {
            // The boolean from Team.logout picks the outcome. On true the area is rebuilt and the
            // snack names the old account (me, captured before logout) and the current Team.name.
            // On false only "Abgemeldet" is shown.
            if (Team.logout(act)) {
                area.rebuild();
                act.snack("„" + me + "“ abgemeldet – jetzt angemeldet als " + Team.name(act));
            } else {
                act.snack("Abgemeldet");
            }
        }), 8);
        // The count includes the current account: with two other accounts the dialog says "Alle 3
        // Konten".
        if (!more.isEmpty()) {
            U.add(out, U.row(act, R.drawable.ic_l_logout, U.RED,
                    "Alle Konten abmelden", "Alle Team-Daten werden von diesem Gerät gelöscht",
                    v -> TeamSite.confirm(act, "Alle abmelden?",
                    "Alle " + (more.size() + 1) + " Konten werden auf diesem Gerät abgemeldet.", "Abmelden",
                    () -> {
                // Runs only after confirmation; no rebuild is triggered here.
                Team.logoutAll(act);
                act.snack("Alle Konten abgemeldet");
            })), 8);
        }
        U.add(box, out, 12);
        TextView foot = U.caption(act,
                "Team-Daten bleiben nur im Speicher und werden nie auf dem Gerät abgelegt.");
        foot.setGravity(Gravity.CENTER);
        U.add(box, foot, 20);
    }

    /** Die Konten auf diesem Gerät: wechseln oder ein weiteres hinzufügen. */
    private static LinearLayout accounts(MainActivity act, TeamArea area) {
        LinearLayout c = U.card(act);
        c.addView(U.label(act, "Konten auf diesem Gerät", U.DIM));
        List<JSONObject> more = Team.others(act);
        boolean bio = TeamAuth.bioAvailable(act);
        boolean first = true;
        for (JSONObject o : more) {
            // Falls back to the username when the stored name is empty.
            String n = o.optString("name").isEmpty() ? o.optString("username") : o.optString("name");
            String sub = "@" + o.optString("username") + " · " + Team.roleLabel(o.optString("role"));
            // The first row gets a 12dp gap and the rest get 8dp. first also sets the gap of the
            // closing row, so with no other accounts that row gets 12dp.
            int gap = first ? 12 : 8;
            first = false;
            U.add(c, U.row(act, bio ? R.drawable.ic_l_fingerprint : R.drawable.ic_l_user,
                    U.BLUE, "Zu „" + n + "“ wechseln", sub,
                    v -> TeamAuth.switchTo(act, o.optInt("id"), n)), gap);
        }
        // Team.canAdd decides between the add-account row and the caption about the account limit;
        // adding rebuilds the area when login finishes.
        if (Team.canAdd(act)) {
            U.add(c, U.row(act, R.drawable.ic_l_users, U.GREEN,
                    "Weiteres Konto hinzufügen",
                    "„" + Team.name(act) + "“ bleibt angemeldet",
                    v -> TeamAuth.login(act, area::rebuild, true)), first ? 12 : 8);
        } else {
            U.add(c, U.caption(act, "Mehr als 5 Konten passen nicht auf ein Gerät."),
                    first ? 12 : 8);
        }
        return c;
    }

    private static LinearLayout notifCard(MainActivity act, TeamArea area) {
        LinearLayout c = U.card(act);
        c.addView(U.label(act, "Team-Mitteilungen", U.DIM));
        // The main switch shows on only when the team setting is on and Notifier.allowed holds, so
        // a withdrawn system permission shows it off even if the setting is stored as on.
        boolean on = TeamNotifier.on(act) && Notifier.allowed(act);
        Switch main = new Switch(act);
        main.setText("Mitteilungen fürs Team");
        main.setTextColor(U.TEXT);
        main.setTextSize(15);
        U.font(main, false, U.W_EXTRABOLD);
        main.setMinHeight(U.dp(act, 48));
        U.styleSwitch(main);
        main.setChecked(on);
        U.add(c, main, 8);
        U.add(c, U.caption(act,
                "Wer heute da ist oder nicht, neue Fragen, Notizen und Anträge. Was du selbst "
                + "einträgst, meldet die App dir nicht."), 2);
        // Die einzelnen Themen – ausgegraut, solange die Gruppe aus ist.
        List<Switch> topics = new ArrayList<>();
        // One switch per TeamNotifier.TOPICS entry, with key t[0] and label t[1]. Each switch
        // stores its change at once but is disabled and half transparent while the main switch is
        // off. The topics list lets the main listener grey them out.
        for (String[] t : TeamNotifier.TOPICS) {
            Switch s = new Switch(act);
            s.setText(t[1]);
            s.setTextSize(14);
            s.setTextColor(U.TEXT);
            U.font(s, false, U.W_SEMIBOLD);
            s.setMinHeight(U.dp(act, 48));
            U.styleSwitch(s);
            s.setChecked(TeamNotifier.topic(act, t[0]));
            s.setEnabled(on);
            s.setAlpha(on ? 1f : 0.5f);
            s.setOnCheckedChangeListener((b, v) -> TeamNotifier.setTopic(act, t[0], v));
            topics.add(s);
            U.add(c, s, 0);
        }
        // Switching off needs no permission. It stores the setting, greys every topic and syncs
        // PollJob in the background with the application context, so the background task holds no
        // reference to the activity.
        main.setOnCheckedChangeListener((b, v) -> {
            if (!v) {   // ausschalten braucht keine Erlaubnis
                TeamNotifier.setOn(act, false);
                for (Switch s : topics) { s.setEnabled(false); s.setAlpha(0.5f); }
                Context ctx = act.getApplicationContext();
                Api.bg(() -> PollJob.sync(ctx));
                return;
            }
            // Einschalten fragt zuerst nach der Erlaubnis.
            act.notif.request(() -> {
                TeamNotifier.setOn(act, true);
                Context ctx = act.getApplicationContext();
                Api.bg(() -> PollJob.sync(ctx));
                Success.show(act, "Team-Mitteilungen sind an");
                area.rebuild();
            }, () -> {   // abgelehnt: der Schalter springt zurück
                main.setChecked(false);
                area.rebuild();
            });
        });
        return c;
    }

    // ---- Bausteine ---------------------------------------------------------

    /** Löschen mit Rückfrage. */
    static void remove(MainActivity act, ListCard lc, String title, String text, JSONObject o) {
        // The id is passed as o.opt returns it, so a numeric or string id reaches the body
        // unchanged; "Gelöscht" appears only in the success callback.
        TeamSite.confirm(act, title, "„" + text + "“ wird für alle gelöscht.", "Löschen",
                () -> lc.post(TeamSite.body("op", "delete", "id", o.opt("id")),
                        false, () -> act.snack("Gelöscht")));
    }

    private static void add(ListCard lc, LinearLayout box, List<Runnable> loads) {
        // Building first puts the card's views into box before its load is registered, so the
        // order of loads follows the order of the cards.
        lc.build(box);
        loads.add(lc::load);
    }

    /** Wer ist heute da. Der Aktualisierer kommt zurück, damit „Ich bin da“
     *  die Leiste neu zeichnet. */
    private static Runnable present(MainActivity act, LinearLayout box) {
        // Returns its own load so the caller can do the first fill and the sign buttons can redraw
        // the strip.
        LinearLayout c = U.card(act);
        TextView h = U.text(act, "Wer ist heute da", 17, U.TEXT, true);
        h.setAccessibilityHeading(true);
        c.addView(h);
        // Eine Zeile, die zur Seite läuft.
        HScroll hs = new HScroll(act);
        LinearLayout row = new LinearLayout(act);
        row.setOrientation(LinearLayout.HORIZONTAL);
        hs.addView(row);
        U.add(c, hs, 12);
        // Both callbacks check isDestroyed, because a response can arrive after the activity is
        // gone. An error replaces the whole strip with the error message.
        Runnable load = () -> Api.getTeam(act, "/api/team_heute.php?alle=1", (json, src) -> {
            if (!act.isDestroyed()) TeamCards.showToday(act, row, json);
        }, e -> {
            if (act.isDestroyed()) return;
            row.removeAllViews();
            row.addView(U.text(act, e.message(), 13, U.DIM, false));
        });
        // Both buttons pass load as the reload, so a successful sign-in or sign-out redraws this
        // strip.
        View.OnClickListener in = v -> sign(act, "in", load);
        View.OnClickListener out = v -> sign(act, "out", load);
        U.add(c, U.filled(act, "Ich bin da", U.GREEN, in), 12);
        U.add(c, U.button(act, "Ich bin nicht da", out), 8);
        U.add(box, c, 12);
        return load;
    }

    /** Ein Objekt liefert {namen, weg}; sonst kommt nur eine Liste – dann alle als „da“. */
    private static void showToday(MainActivity act, LinearLayout row, String json) {
        // Clearing first makes each reload replace the strip instead of adding to it.
        row.removeAllViews();
        List<String> in = new ArrayList<>();
        List<String> out = new ArrayList<>();
        JSONObject o = null;
        // A body that is not a JSON object, such as a plain array, makes the parse fail, leaves o
        // null and takes the list branch.
        try { o = new JSONObject(json); } catch (JSONException ignored) {}
        if (o != null) {
            org.json.JSONArray n = o.optJSONArray("namen");
            org.json.JSONArray w = o.optJSONArray("weg");
            // For example {"namen":["A"],"weg":["B"]} yields A shown as here and B shown as not
            // here, in that order, with present people always placed first.
            for (int i = 0; n != null && i < n.length(); i++) in.add(n.optString(i));
            for (int i = 0; w != null && i < w.length(); i++) out.add(w.optString(i));
        } else {
            org.json.JSONArray a = U.items(json);
            for (int i = 0; a != null && i < a.length(); i++) {
                // List entries may be plain strings or objects; for an object only its name is
                // used.
                in.add(a.optJSONObject(i) == null ? a.optString(i) : a.optJSONObject(i).optString("name"));
            }
        }
        if (in.isEmpty() && out.isEmpty()) {
            row.addView(U.text(act, "Noch niemand eingetragen.", 13, U.MUTED, false));
            return;
        }
        for (String n : in) row.addView(TeamCards.person(act, n, true), personLp(act));
        for (String n : out) row.addView(TeamCards.person(act, n, false), personLp(act));
    }

    /** Jede Karte gleich breit. */
    private static LinearLayout.LayoutParams personLp(MainActivity act) {
        // A fixed 64dp width makes every person column equally wide, whatever the name length.
        return new LinearLayout.LayoutParams(U.dp(act, 64), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** Ein Teamler in der Leiste. */
    private static View person(MainActivity act, String n, boolean here) {
        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        // Present people get a colour from U.brand of the name's hashCode, so the same name always
        // gets the same colour; absent people get U.SURFACE3.
        col.addView(U.avatar(act, n, here ? U.brand(n.hashCode()) : U.SURFACE3, 20),
                new LinearLayout.LayoutParams(U.dp(act, 48), U.dp(act, 48)));
        // Nur den Namen, einzeilig.
        TextView t = U.text(act, n, 12, here ? U.MUTED : U.DIM, false);
        // A single line keeps long names from making one column taller than the others.
        t.setSingleLine(true);
        t.setGravity(Gravity.CENTER);
        U.add(col, t, 4);
        // Die Zeile sagt da oder nicht da auch ohne Farbe.
        TextView st = U.text(act, here ? "da" : "nicht da", 11,
                here ? U.brandText(U.GREEN) : U.DIM, true);
        st.setGravity(Gravity.CENTER);
        col.addView(st);
        // Absent people are dimmed. The column is focusable and carries one description, so a
        // screen reader announces name and status together.
        if (!here) col.setAlpha(0.7f);
        col.setFocusable(true);
        col.setContentDescription(n + (here ? " ist heute da" : " ist heute nicht da"));
        return col;
    }

    /** Gegen Doppel-Eintragen schützen, falls es lahmt. */
    private static final Set<String> SIGNING = new HashSet<>();

    private static void sign(MainActivity act, String op, Runnable reload) {
        // add returns false while the same op is still pending, so a second tap on that button is
        // dropped. "in" and "out" are tracked separately and can be pending at once. The set is
        // static, so a pending op stays blocked across activity instances until its callback runs.
        if (!SIGNING.add(op)) return;
        JSONObject b = new JSONObject();
        // On a JSON failure the op is removed again; otherwise the button would stay blocked.
        try { b.put("op", op); b.put("name", Team.name(act)); } catch (JSONException e) {
            SIGNING.remove(op); return;
        }
        Api.postTeam(act, "/api/team_heute.php", b, (r, c) -> {
            // Both callbacks free the op before checking isDestroyed, so the block is lifted even
            // when the activity is gone. On success the strip reloads and TeamSite.changed is
            // called.
            SIGNING.remove(op);
            if (!act.isDestroyed()) { reload.run(); TeamSite.changed(act); }
        }, err -> {
            SIGNING.remove(op);
            if (!act.isDestroyed()) act.snack(err.message());
        });
    }
}

/*
 * Builds the admin screens for team accounts and for the website's SMTP settings, all talking to
 * the single endpoint PATH. users() loads the account list and lets each row open user(), where
 * changes are posted as "action" bodies; on success the list is reloaded and the detail page
 * closes itself. create() posts a new account, and both it and user() build their rights toggles
 * through rightSwitches, read them with checked and reset them with setChecked, which share a
 * suppression flag stored in the switches' tags. smtp() keeps Save locked until the stored
 * settings have loaded, then compares a joined snapshot of all fields against the last saved one
 * to detect unsaved edits.
 */
package de.ralnetix.app;

import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Team: Benutzerverwaltung und der SMTP-Versand der Website.
 */
final class TeamAdmin {

    /**
     * Only static members; the class is never instantiated.
     */
    private TeamAdmin() {}

    /**
     * Reads append a "?what=..." query to this path, while every write posts a body whose "action"
     * field selects the operation.
     */
    static final String PATH = "/api/admin.php";


    // ----- Benutzer verwalten -------------------------------------------------------

    static void users(MainActivity act) {
        // Entry point for the account list: builds the page, wires a reusable loader and starts it
        // once the page is shown.
        LinearLayout c = TeamSite.page(act, "Benutzer verwalten",
                "Alle Konten für App und Website. Neue Team-Mitglieder können sich auch "
                        + "selbst registrieren.");

        LinearLayout list = new LinearLayout(act);
        list.setOrientation(LinearLayout.VERTICAL);
        // The loader lives in a one-element array because the create button and every row need it,
        // yet it is assigned only further down; lambdas capture the slot and read it at click
        // time, when it is filled.
        Runnable[] load = new Runnable[1]; // erst mit dem Lader gefüllt

        // load[0] is read when the button is tapped, not now, so create() receives the finished
        // loader even though it is still null at this point.
        U.add(c, U.primary(act, "Neues Konto anlegen", v -> create(act, load[0])), 20);
        U.add(c, list, 20);

        // Each run of the loader refetches the list and rebuilds it from scratch; the isDestroyed
        // check keeps a late response from touching views of a finished activity.
        load[0] = () -> Api.getTeam(act, PATH + "?what=users", (json, src) -> {
            if (act.isDestroyed()) return;
            list.removeAllViews();
            JSONArray items = U.items(json);
            // A missing or empty item array shows a placeholder instead of an empty list.
            if (items == null || items.length() == 0) {
                U.add(list, U.text(act, "Keine Konten gefunden.", 13, U.MUTED, false), 0);
                return;
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject u = items.optJSONObject(i);
                // Entries that are not JSON objects are skipped; spacing still follows the index
                // i.
                if (u == null) continue;
                U.add(list, userRow(act, u, load[0]), i == 0 ? 0 : 8);
            }
        }, e -> {
            if (act.isDestroyed()) return;
            // On failure the list, including the loading placeholder, is replaced by the error
            // message.
            list.removeAllViews();
            U.add(list, U.text(act, e.message(), 13, U.DIM, false), 0);
        });
        // The loading placeholder goes in first and is removed by removeAllViews in whichever
        // callback answers.
        U.add(list, U.text(act, "Wird geladen …", 13, U.MUTED, false), 0);

        // A null result from Screen.push means no page was shown, so no request is started.
        if (Screen.push(act, c) != null) load[0].run();
    }

    // Zeile einer API-JSONObject → ein Eintrag der Benutzerliste.
    private static View userRow(MainActivity act, JSONObject u, Runnable reload) {
        // Marks the logged-in user's own row; a missing id reads as 0 through optInt.
        boolean self = u.optInt("id") == Team.userId(act);
        // is_active defaults to 1, so a missing field counts as active and any nonzero value is
        // active.
        boolean active = u.optInt("is_active", 1) != 0;
        // optString yields "" for a missing key; wherever the name is shown, an empty name falls
        // back to the login.
        String name = u.optString("name");
        String login = u.optString("username");

        LinearLayout row = new LinearLayout(act);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(U.dp(act, 64));
        // The row background picks its fill by the U.dark theme flag.
        row.setBackground(U.framed(act, U.dark ? U.SURFACE2 : U.SURFACE, 14, U.LINE));
        row.setPadding(U.dp(act, 12), U.dp(act, 10), U.dp(act, 10), U.dp(act, 10));
        // Inaktive sind ausgegraut, aber nicht abwesend.
        row.addView(U.avatar(act, name.isEmpty() ? login : name,
                active ? U.brand(u.optInt("id")) : U.SURFACE3, 18),
                new LinearLayout.LayoutParams(U.dp(act, 44), U.dp(act, 44)));

        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);

        LinearLayout top = new LinearLayout(act);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView nameView = U.text(act, name.isEmpty() ? login : name, 15, U.TEXT, true);
        nameView.setSingleLine(true);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 lets the name take the space left by the badges and ellipsize,
        // while the badges keep their natural width.
        top.addView(nameView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // The first badge may use bp itself; later badges get copies via new LayoutParams(bp) so
        // no two views share one params object.
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.leftMargin = U.dp(act, 6);
        if (self) top.addView(TeamSite.badge(act, "Du", U.YELLOW), bp);
        // Owner wins over role: an owner shows "Leitung" and never "Admin". An inactive owner
        // viewing their own row gets "Du", "Leitung" and "inaktiv" in that order.
        if (u.optBoolean("owner")) top.addView(TeamSite.badge(act, "Leitung", U.GREEN),
                new LinearLayout.LayoutParams(bp));
        else if ("admin".equals(u.optString("role")))
            top.addView(TeamSite.badge(act, "Admin", U.PURPLE),
                    new LinearLayout.LayoutParams(bp));
        if (!active) top.addView(TeamSite.badge(act, "inaktiv", U.RED),
                new LinearLayout.LayoutParams(bp));
        col.addView(top);

        // Subtitle reads "@login · email", dropping the separator and email when the email is
        // empty.
        TextView sub = U.text(act, "@" + login
                        + (u.optString("email").isEmpty() ? "" : " · " + u.optString("email")),
                13, U.MUTED, false);
        sub.setSingleLine(true);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(sub);
        // Die Rechte zählen nur beim Team ohne Admin-Rechte.
        if (!"admin".equals(u.optString("role")))
            col.addView(U.text(act, rightsLine(u), 13, U.DIM, false));
        // The last line is the formatted last login from lastLogin.
        col.addView(U.caption(act, lastLogin(u.optString("last_login"))));

        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        cp.leftMargin = U.dp(act, 12);
        cp.rightMargin = U.dp(act, 6);
        row.addView(col, cp);

        // The chevron is decorative and hidden from accessibility; the row itself carries the
        // spoken description.
        ImageView ch = new ImageView(act);
        ch.setImageResource(R.drawable.ic_l_arrow_right);
        ch.setColorFilter(U.DIM);
        ch.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(ch, new LinearLayout.LayoutParams(U.dp(act, 20), U.dp(act, 20)));

        // Spoken text is display name, role label and, for inactive accounts, ", inaktiv".
        row.setContentDescription((name.isEmpty() ? login : name)
                + ", " + Team.roleLabel(u.optString("role"))
                + (active ? "" : ", inaktiv"));
        // The row passes its own JSONObject and the list loader to the detail page.
        row.setOnClickListener(v -> user(act, u, reload));
        return row;
    }


    /** Rechte eines Benutzers als Menge. */
    static Set<String> rights(JSONObject u) {
        // A missing "rights" array gives an empty set, duplicates collapse, and entries are read
        // with optString.
        Set<String> s = new HashSet<>();
        JSONArray a = u.optJSONArray("rights");
        for (int i = 0; a != null && i < a.length(); i++) s.add(a.optString(i));
        return s;
    }

    /** Zusammenfassung der Rechte. */
    static String rightsLine(JSONObject u) {
        // Picks the wording by count, for example 0 gives "Noch keine Rechte", 1 gives "1 Recht"
        // and 3 gives "3 Rechte".
        int n = rights(u).size();
        return n == 0 ? "Noch keine Rechte"
                : n == 1 ? "1 Recht" : n + " Rechte";
    }

    /** Anzeigename für eine Rechte-Kennung aus {@link Team#RIGHT_LIST}. */
    static String label(String key) {
        // Linear search over RIGHT_LIST rows of key and label; an unknown key is returned
        // unchanged as its own label.
        for (String[] r : Team.RIGHT_LIST) if (r[0].equals(key)) return r[1];
        return key;
    }

    /**
     * Ein Schalter je Recht. Wird „kasse“ eingeschaltet, geht „kasse_sehen“ mit an;
     * wird „kasse_sehen“ abgeschaltet, geht „kasse“ mit aus. Gibt die Schalter zurück,
     * damit sie später mit den Rechten des Kontos gesetzt werden können.
     */
    static Switch[] rightSwitches(MainActivity act, LinearLayout box, Set<String> on,
                                  BiConsumer<String, Boolean> changed) {
        // The array is sized and filled in RIGHT_LIST order, so switch i always belongs to right
        // i; find and checked rely on this alignment.
        Switch[] sws = new Switch[Team.RIGHT_LIST.length];
        // One flag is shared by all switches of this call and is also attached to each switch as
        // its tag, so setChecked can reach it later.
        boolean[] quiet = {false}; // damit das Gegenstück nicht doppelt feuert
        for (int i = 0; i < sws.length; i++) {
            final String key = Team.RIGHT_LIST[i][0];
            LinearLayout row = new LinearLayout(act);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(U.dp(act, 48));
            TextView title = U.text(act, Team.RIGHT_LIST[i][1], 15, U.TEXT, false);
            row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Switch sw = new Switch(act);
            sw.setChecked(on.contains(key));
            U.styleSwitch(sw);
            sw.setContentDescription(Team.RIGHT_LIST[i][1]);
            // When the user flips "kasse" on, this listener sets the flag and turns "kasse_sehen"
            // on; that nested listener sees the flag and returns at once. So changed fires only
            // once, for the touched switch, with its counterpart already updated.
            sw.setOnCheckedChangeListener((b, isOn) -> {
                if (quiet[0]) return;
                quiet[0] = true;
                // find is only called for the two linked keys and throws if RIGHT_LIST lacks the
                // counterpart.
                if (isOn && "kasse".equals(key)) find(sws, "kasse_sehen").setChecked(true);
                if (!isOn && "kasse_sehen".equals(key)) find(sws, "kasse").setChecked(false);
                quiet[0] = false;
                // changed runs after the flag is cleared, so a callback that reads the switches
                // sees both linked states already applied.
                changed.accept(key, isOn);
            });
            sw.setTag(quiet);
            // Tapping anywhere on the row toggles the switch and goes through the same listener.
            row.setOnClickListener(v -> sw.toggle()); // die ganze Zeile schaltet
            row.addView(sw);
            sws[i] = sw;
            // Only the first row gets a top margin, separating the list from the card's heading.
            U.add(box, row, i == 0 ? 8 : 0);
        }
        return sws;
    }

    private static Switch find(Switch[] sws, String key) {
        // Works by index alignment with RIGHT_LIST, the same order rightSwitches used to build the
        // array.
        for (int i = 0; i < sws.length; i++) if (Team.RIGHT_LIST[i][0].equals(key)) return sws[i];
        throw new IllegalArgumentException(key); // Rechte-Liste und Aufrufer müssen zusammenpassen
    }

    /** Die eingeschalteten Rechte als JSON-Liste, in der Reihenfolge von {@link Team#RIGHT_LIST}. */
    static JSONArray checked(Switch[] sws) {
        JSONArray a = new JSONArray();
        // Output order follows RIGHT_LIST, not the order in which switches were toggled.
        for (int i = 0; i < sws.length; i++) if (sws[i].isChecked()) a.put(Team.RIGHT_LIST[i][0]);
        return a;
    }

    /** Setzt alle Schalter aus einer Menge von Rechten (den Sperrschutz dabei beachtend). */
    static void setChecked(Switch[] sws, Set<String> on) {
        // Needs a non-empty array built by rightSwitches, since the flag is read from the first
        // switch's tag.
        boolean[] quiet = (boolean[]) sws[0].getTag();
        // With the flag set, the listeners skip the linked toggling and the changed callback, so
        // resetting the switches triggers no requests.
        quiet[0] = true;
        for (int i = 0; i < sws.length; i++) sws[i].setChecked(on.contains(Team.RIGHT_LIST[i][0]));
        quiet[0] = false;
    }

    /**
     * Letzte Anmeldung als Datum (TT.MM.JJJJ); lässt sich der Tag nicht lesen,
     * steht der rohe Wert da.
     */
    static String lastLogin(String ts) {
        // At least ten characters are needed for a YYYY-MM-DD prefix; null, shorter values and the
        // literal "null" all mean no login yet.
        if (ts == null || ts.length() < 10 || "null".equals(ts)) return "Noch nie angemeldet";
        String d = ts.substring(0, 10);
        // A value shaped "YYYY-MM-DD hh:mm:ss" becomes "DD.MM.YYYY" from fixed slices of its
        // prefix; if parseYmd rejects the prefix, the whole raw value is shown instead.
        return U.parseYmd(d) == null ? "Zuletzt angemeldet: " + ts
                : "Zuletzt angemeldet: " + d.substring(8, 10) + "." + d.substring(5, 7)
                + "." + d.substring(0, 4);
    }

    // ----- Einzelnes Konto --------------------------------------------------------

    private static void user(MainActivity act, JSONObject u, Runnable reload) {
        // Detail page for one account, built from the row's JSON object.
        int id = u.optInt("id");
        boolean me = id == Team.userId(act);
        // fixed disables the role chips, hides the password card and leaves out the rights card
        // and the active/delete card.
        boolean fixed = me || u.optBoolean("owner"); // eigenes Konto oder Leitung: Rolle und Sperren fest
        String name = u.optString("name").isEmpty() ? u.optString("username") : u.optString("name");
        LinearLayout c = TeamSite.page(act, name, "@" + u.optString("username")
                + (u.optString("email").isEmpty() ? "" : " · " + u.optString("email")));

        // Nach jeder Änderung neu laden und zurück zur Liste.
        Screen[] own = new Screen[1];
        // done reloads the list, then closes this page only if it is still the top screen; before
        // Screen.push has filled own[0], or if it returned null, nothing is dismissed.
        Runnable done = () -> { reload.run(); if (own[0] != null && act.screen == own[0]) own[0].dismiss(); };

        if (me) U.add(c, U.caption(act,
                "Das bist du. Rolle, Sperren und Löschen gehen nur bei anderen Konten – "
                        + "dein Passwort änderst du unter „Ich“."), 12);
        else if (fixed) U.add(c, U.caption(act,
                "Das ist das Konto der Leitung. Es hat alle Rechte; Rolle, Passwort, Sperren "
                        + "und Löschen kann nur die Leitung selbst ändern."), 12);

        // Rolle: Admin-Rechte oder Team ohne Admin-Rechte.
        LinearLayout rk = U.card(act);
        rk.addView(U.label(act, "Rolle", U.DIM));
        // Missing role reads as "editor".
        String role = u.optString("role", "editor"); // "editor" steht für Team
        LinearLayout chips = new LinearLayout(act);
        String[][] roles = {{"editor", "Team"}, {"admin", "Admin"}};
        for (String[] ro : roles) {
            // The chip for the current role starts selected; chips cannot be used on fixed
            // accounts.
            TextView ch = U.chip(act, ro[1], ro[0].equals(role), U.PURPLE);
            ch.setEnabled(!fixed);
            ch.setOnClickListener(v -> {
                // Tapping the already active role sends nothing.
                if (ro[0].equals(role)) return;
                // On success the page closes through done rather than updating role in place.
                TeamSite.post(act, PATH,
                        TeamSite.body("action", "user_role", "id", id, "role", ro[0]),
                        (res, text) -> {
                            act.snack(ro[0].equals("admin")
                                    ? "Ist jetzt Admin" : "Ist jetzt im Team ohne Admin-Rechte");
                            done.run();
                        });
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = U.dp(act, 8);
            chips.addView(ch, lp);
        }
        U.add(rk, chips, 8);
        U.add(rk, U.caption(act,
                "Admins dürfen alles, auch Konten verwalten und den E-Mail-Versand einstellen."), 8);
        // Dimming shows that the role card is locked for fixed accounts.
        if (fixed) rk.setAlpha(0.6f);
        U.add(c, rk, 20);

        // Rechte: einzeln zuschaltbar, nur bei Team-Konten.
        if (!fixed && !"admin".equals(role)) {
            LinearLayout rc = U.card(act);
            rc.addView(U.label(act, "Rechte", U.DIM));
            U.add(rc, U.caption(act,
                    "„Heute“, Übergabe, Aufschließen, Fundkiste und Musik darf jeder im Team. "
                            + "Alles andere schaltest du hier frei."), 4);
            // Holder so the change callback can read the switches returned by the very call that
            // registers it.
            Switch[][] sws = new Switch[1][];
            sws[0] = rightSwitches(act, rc, rights(u), (key, on) -> {
                // Sends the full set of checked rights, not only the changed key; turning "kasse"
                // on therefore posts both "kasse" and "kasse_sehen".
                JSONArray want = checked(sws[0]);
                TeamSite.post(act, PATH,
                        TeamSite.body("action", "user_rights", "id", id, "rights", want),
                        (res, text) -> {
                            act.snack((on ? "Freigeschaltet: " : "Weggenommen: ") + label(key));
                            // Writing the accepted rights back into u makes a later failed change
                            // revert to this state rather than to the one the page opened with;
                            // the page stays open here while the list reloads.
                            try { u.put("rights", want); } catch (JSONException ignored) {}
                            reload.run();
                        },
                        () -> setChecked(sws[0], rights(u))); // der Server hat widersprochen: Schalter zurück
            });
            U.add(c, rc, 12);
        }

        // Neues Passwort setzen; bei eigenem Konto und Leitung ausgeblendet.
        LinearLayout pk = U.card(act);
        pk.addView(U.label(act, "Neues Passwort setzen", U.DIM));
        EditText pw = U.input(act, "Neues Passwort (mindestens 8 Zeichen)", "p");
        U.add(pk, pw, 8);
        TextView[] setBtn = new TextView[1];
        // Held in an array so the click handler can switch its own button into and out of the busy
        // state.
        setBtn[0] = U.button(act, "Passwort setzen", v -> {
            String p = pw.getText().toString();
            // Checked locally first: a seven-character password is rejected with a snack and no
            // request.
            if (p.length() < 8) { act.snack("Das Passwort braucht mindestens 8 Zeichen."); return; }
            U.hideKeyboard(act);
            // Both the success and the failure callback restore the button label.
            U.busy(setBtn[0], true, "Wird gesetzt …");
            TeamSite.post(act, PATH,
                    TeamSite.body("action", "user_password", "id", id, "password", p),
                    (res, text) -> {
                        U.busy(setBtn[0], false, "Passwort setzen");
                        // The field is cleared after a successful set.
                        pw.setText("");
                        act.snack("Neues Passwort gesetzt – sag es der Person persönlich");
                    }, () -> U.busy(setBtn[0], false, "Passwort setzen"));
        });
        U.add(pk, setBtn[0], 12);
        // The card is still built for fixed accounts but hidden.
        if (fixed) pk.setVisibility(View.GONE);
        U.add(c, pk, 12);

        if (!fixed) {
            // Aktiv/inaktiv und Löschen.
            boolean active = u.optInt("is_active", 1) != 0;
            LinearLayout ak = U.card(act);
            // Text and colour follow the current state; the toggle post carries only the id, and
            // the snack uses the state captured when the page was built.
            ak.addView(U.row(act, R.drawable.ic_l_shield, active ? U.YELLOW : U.GREEN,
                    active ? "Konto deaktivieren" : "Konto wieder aktivieren",
                    active ? "Anmelden geht dann nicht mehr, alles bleibt gespeichert"
                            : "Anmelden geht wieder",
                    v -> TeamSite.post(act, PATH,
                            TeamSite.body("action", "user_toggle", "id", id),
                            (res, text) -> { act.snack(active ? "Konto deaktiviert" : "Konto aktiviert"); done.run(); })));
            // Deletion runs only after the confirm dialog and closes the page through done.
            U.add(ak, U.row(act, R.drawable.ic_l_close, U.RED, "Konto löschen",
                    "Mit Profil auf der Website – lässt sich nicht rückgängig machen",
                    v -> TeamSite.confirm(act, "Konto löschen?",
                            "„" + name + "“ wird mit Profil und allen Anmeldungen gelöscht. Das lässt sich nicht "
                                    + "rückgängig machen.", "Löschen", () ->
                                    TeamSite.post(act, PATH,
                                            TeamSite.body("action", "user_delete", "id", id),
                                            (res, text) -> { act.snack("Konto gelöscht"); done.run(); }))), 8);
            U.add(c, ak, 12);
        }

        // Assigned last; the callbacks above only read own[0] later, when a request answers.
        own[0] = Screen.push(act, c);
    }


    // ----- Neues Konto --------------------------------------------------------------

    private static void create(MainActivity act, Runnable reload) {
        // Form for a new account; on success the list reloads and this page closes.
        LinearLayout c = TeamSite.page(act, "Neues Konto",
                "Gib der Person Benutzername und Passwort persönlich weiter. Ihr Profil legt sie "
                        + "danach selbst an.");

        EditText user = U.input(act, "Benutzername", "t");
        // Suggestions are turned off for the username field.
        user.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        U.font(user, false, U.W_SEMIBOLD);
        EditText mail = U.input(act, "E-Mail", "t");
        mail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        U.font(mail, false, U.W_SEMIBOLD);
        EditText pw = U.input(act, "Passwort (mindestens 8 Zeichen)", "p");
        U.add(c, user, 20);
        U.add(c, mail, 12);
        U.add(c, pw, 12);

        // Rolle: Team oder Admin.
        U.add(c, U.label(act, "Rolle", U.DIM), 20);
        // Role is held in an array so the chip listeners can change it; it starts as "editor",
        // matching the preselected Team chip.
        String[] role = {"editor"};
        LinearLayout chips = new LinearLayout(act);
        TextView team = U.chip(act, "Team", true, U.PURPLE);
        TextView adm = U.chip(act, "Admin", false, U.PURPLE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = U.dp(act, 8);
        chips.addView(team, lp);
        chips.addView(adm, new LinearLayout.LayoutParams(lp));
        U.add(c, chips, 8);

        // Neue Konten bekommen die Rechte aus Team.RIGHTS_NEW schon angekreuzt;
        // bei Admins ist die Liste ausgeblendet.
        LinearLayout rc = new LinearLayout(act);
        rc.setOrientation(LinearLayout.VERTICAL);
        rc.addView(U.label(act, "Rechte", U.DIM));
        // Starts with the RIGHTS_NEW defaults; the change callback does nothing because the rights
        // are read only on submit through checked(sws).
        Switch[] sws = rightSwitches(act, rc, new HashSet<>(Arrays.asList(Team.RIGHTS_NEW)),
                (k, on) -> { /* gemerkt wird beim Anlegen */ });
        U.add(c, rc, 20);
        // Each chip sets the role, repaints both chips and shows or hides the rights list.
        team.setOnClickListener(v -> { role[0] = "editor"; U.chip(team, true, U.PURPLE);
            U.chip(adm, false, U.PURPLE); rc.setVisibility(View.VISIBLE); });
        adm.setOnClickListener(v -> { role[0] = "admin"; U.chip(team, false, U.PURPLE);
            U.chip(adm, true, U.PURPLE); rc.setVisibility(View.GONE); });

        TextView err = TeamAuth.errorLine(act);
        U.add(c, err, 12);

        Screen[] own = new Screen[1];
        TextView[] go = new TextView[1];
        go[0] = U.primary(act, "Konto anlegen", v -> {
            String u = user.getText().toString().trim();
            String m = mail.getText().toString().trim();
            String p = pw.getText().toString();
            // The first failing rule wins: empty fields, then the username pattern (3 to 60 of
            // letters, digits, dot, minus, underscore), then the email pattern, then password
            // length. A username "a b" fails on the space.
            String bad = u.isEmpty() || m.isEmpty() || p.isEmpty() ? "Bitte fülle alle Felder aus."
                    : !u.matches("[A-Za-z0-9._-]{3,60}") ? "Benutzername: 3 bis 60 Zeichen, nur Buchstaben, Ziffern, Punkt, Minus und Unterstrich."
                    : !Patterns.EMAIL_ADDRESS.matcher(m).matches() ? "Bitte eine gültige E-Mail-Adresse eintragen."
                    : p.length() < 8 ? "Das Passwort braucht mindestens 8 Zeichen." : null;
            // Called with the result, including null, on every tap before any request.
            TeamAuth.showError(err, bad);
            if (bad != null) return;
            U.hideKeyboard(act);
            U.busy(go[0], true, "Wird angelegt …");
            // Uses Api.postTeam with its own error callback, so the server's error text lands in
            // the form's error line and the button is released.
            Api.postTeam(act, PATH, TeamSite.body("action", "user_create", "username", u,
                    "email", m, "role", role[0], "password", p,
                    "rights", "admin".equals(role[0]) ? new JSONArray() : checked(sws)), (res, text) -> {
                        // A response after the activity is gone is ignored.
                        if (act.isDestroyed()) return;
                        act.snack("Konto „" + u + "“ angelegt");
                        reload.run();
                        // Closes only if this page is still on top.
                        if (own[0] != null && act.screen == own[0]) own[0].dismiss();
                    }, e -> {
                        if (act.isDestroyed()) return;
                        U.busy(go[0], false, "Konto anlegen");
                        TeamAuth.showError(err, e.text());
                    });
        });
        U.add(c, go[0], 20);

        own[0] = Screen.push(act, c);
        // The condition holds when the button is not busy and any of the three fields has text, so
        // it is false while a request runs.
        TeamSite.guard(act, own[0], () -> go[0].isEnabled() && (user.length() > 0 || mail.length() > 0 || pw.length() > 0));
    }


    // ----- E-Mail-Versand (nicht die Mails selbst) -------------------------------

    private static final String[][] ENC = {
            {"tls", "STARTTLS"}, {"ssl", "SSL"}, {"none", "Ohne"},
    };

    /**
     * Settings page for the website's mail sending, plus a test-mail sender.
     */
    static void smtp(MainActivity act) {
        LinearLayout c = TeamSite.page(act, "E-Mail-Versand",
                "Darüber verschickt die Website Mails, z. B. Bestätigungen zu Anträgen und "
                        + "Hinweise ans Team.");

        EditText host = U.input(act, "SMTP-Server, z. B. smtp.example.org", "t");
        EditText port = U.input(act, "Port, z. B. 587", "t");
        // Port uses a numeric keyboard.
        port.setInputType(InputType.TYPE_CLASS_NUMBER);
        U.font(port, false, U.W_SEMIBOLD);
        EditText user = U.input(act, "Benutzername", "t");
        user.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        U.font(user, false, U.W_SEMIBOLD);
        EditText pass = U.input(act, "Passwort", "p"); // 'p' = maskiert
        TextView passNote = U.caption(act, "");
        passNote.setVisibility(View.GONE); // erst sichtbar, wenn ein Passwort gespeichert ist
        EditText from = U.input(act, "Absender-Adresse", "t");
        from.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        U.font(from, false, U.W_SEMIBOLD);
        EditText fromName = U.input(act, "Absender-Name, z. B. Freizeittreff Lindenhof", "t");
        EditText admin = U.input(act, "Admin-Adresse für Hinweise", "t");
        admin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        U.font(admin, false, U.W_SEMIBOLD);

        LinearLayout server = U.card(act);
        server.addView(U.label(act, "Server", U.DIM));
        U.add(server, host, 8);
        U.add(server, port, 8);
        U.add(server, U.label(act, "Verschlüsselung", U.DIM), 16);
        // Selected encryption key; "tls" matches the chip preselected at index 0.
        String[] enc = {"tls"};
        TextView[] encChips = new TextView[ENC.length];
        LinearLayout chips = new LinearLayout(act);
        for (int i = 0; i < ENC.length; i++) {
            final int k = i; // Lambda darf nicht auf die Schleifenvariable zugreifen
            encChips[i] = U.chip(act, ENC[i][1], i == 0, U.BLUE);
            // A tap stores the key and repaints every chip, so exactly one appears selected.
            encChips[i].setOnClickListener(v -> {
                enc[0] = ENC[k][0];
                for (int j = 0; j < ENC.length; j++)
                    U.chip(encChips[j], j == k, U.BLUE);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = U.dp(act, 8);
            chips.addView(encChips[i], lp);
        }
        U.add(server, chips, 8);
        U.add(server, U.label(act, "Anmeldung", U.DIM), 16);
        U.add(server, user, 8);
        U.add(server, pass, 8);
        U.add(server, passNote, 4);
        U.add(c, server, 20);

        LinearLayout sender = U.card(act);
        sender.addView(U.label(act, "Absender", U.DIM));
        U.add(sender, from, 8);
        U.add(sender, fromName, 8);
        U.add(sender, U.label(act, "Hinweise ans Team gehen an", U.DIM), 16);
        U.add(sender, admin, 8);
        U.add(c, sender, 12);

        // Held in an array so the save handler and the loader can change the button's busy state.
        TextView[] save = new TextView[1];
        // Erst nach dem erfolgreichen Laden freigeben.
        // Sonst würden die noch leeren Felder gespeichert.
        boolean[] loaded = {false};
        // Snapshot of the form as last loaded or saved, compared by the guard.
        String[] saved = {""};
        // Joins all fields with NUL separators so neighbouring fields cannot blur; host "a" and
        // port "bc" differ from host "ab" and port "c". The password text is included, so typing
        // one counts as a change.
        Supplier<String> state = () -> host.getText() + "\0" + port.getText() + "\0"
                + user.getText() + "\0" + pass.getText() + "\0" + enc[0] + "\0" + from.getText() + "\0"
                + fromName.getText() + "\0" + admin.getText();

        TextView loadErr = U.text(act, "", 13, U.err(), true);
        loadErr.setVisibility(View.GONE);
                        // Unsichtbar, solange es nicht klemmt.
        TextView retry = U.button(act, "Noch einmal laden", null);
        retry.setVisibility(View.GONE);
        save[0] = U.primary(act, "Speichern", v -> {
            if (!loaded[0]) return; // ohne erfolgreiches Laden nicht überschreiben
            // Empty port is sent as 0; longer input is cut to its first five characters, so
            // "5870000" becomes 58700 and stays within int range.
            String pt = port.getText().toString().trim();
            JSONObject b = TeamSite.body("action", "smtp_save",
                    "smtp_host", host.getText().toString().trim(),
                    "smtp_port", pt.isEmpty() ? 0 : Integer.parseInt(pt.length() > 5 ? pt.substring(0, 5) : pt),
                    "smtp_user", user.getText().toString().trim(),
                    "smtp_encryption", enc[0],
                    "from_email", from.getText().toString().trim(),
                    "from_name", fromName.getText().toString().trim(),
                    "admin_email", admin.getText().toString().trim());
            // The password is taken untrimmed, unlike the other fields.
            String pw = pass.getText().toString();
            // Leer = unverändert. Der Server behält das Passwort dann.
            if (!pw.isEmpty()) try { b.put("smtp_pass", pw); } catch (JSONException ignored) {}
            U.hideKeyboard(act);
            U.busy(save[0], true, "Wird gespeichert …");
            TeamSite.post(act, PATH, b, (res, text) -> {
                U.busy(save[0], false, "Speichern");
                act.snack("E-Mail-Einstellungen gespeichert");
                // Only when a new password was sent is the field cleared and the stored-password
                // note and hint shown.
                if (!pw.isEmpty()) {
                    // Nie im Klartext stehen lassen.
                    // Danach ist „gespeichert“ das Aktuelle.
                    pass.setText("");
                    passNote.setText("Passwort gespeichert – leer lassen, um es zu behalten");
                    passNote.setVisibility(View.VISIBLE);
                    pass.setHint("Passwort (gespeichert)");
                }
                // The snapshot is taken after the password field is cleared, so the guard sees no
                // pending change.
                saved[0] = state.get();
            }, () -> U.busy(save[0], false, "Speichern"));
        });
        U.add(c, loadErr, 20);
        U.add(c, retry, 8);
        U.add(c, save[0], 20);

        LinearLayout test = U.card(act);
        test.addView(U.label(act, "Test-Mail", U.DIM));
        U.add(test, U.caption(act,
                "Erst speichern, dann testen: Die Website schickt eine kurze Mail an diese Adresse."), 4);
        EditText to = U.input(act, "Empfänger", "t");
        to.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        U.font(to, false, U.W_SEMIBOLD);
        to.setText(Team.email(act)); // voreingestellt: die eigene Adresse
        U.add(test, to, 8);
        TextView[] send = new TextView[1];
        send[0] = U.button(act, "Test-Mail senden", v -> {
            String m = to.getText().toString().trim();
            if (!Patterns.EMAIL_ADDRESS.matcher(m).matches()) {
                act.snack("Bitte eine gültige E-Mail-Adresse eintragen."); return;
            }
            U.hideKeyboard(act);
            U.busy(send[0], true, "Wird gesendet …");
            TeamSite.post(act, PATH,
                    TeamSite.body("action", "smtp_test", "email", m),
                    (res, text) -> {
                        U.busy(send[0], false, "Test-Mail senden");
                        act.snack("Test-Mail ist unterwegs – schau ins Postfach");
                    }, () -> U.busy(send[0], false, "Test-Mail senden"));
        });
        U.add(test, send[0], 12);
        U.add(c, test, 24);

        // Without a pushed page there is no guard and no load.
        Screen sc = Screen.push(act, c);
        if (sc == null) return;
        // Unsaved edits count only after a successful load, while Save is not busy and the form
        // differs from the snapshot.
        TeamSite.guard(act, sc, () -> loaded[0] && save[0].isEnabled()
                && !state.get().equals(saved[0]));

        // Als Array, weil „Noch einmal laden“ den Lader schon vor seiner Zuweisung braucht.
        Runnable[] load = new Runnable[1];
        // The listener reads load[0] when tapped, after it has been assigned below.
        retry.setOnClickListener(v -> load[0].run());
        load[0] = () -> {
            // Sperren, solange nicht bekannt ist, was gespeichert ist
            // sonst schreibt der erste Druck Defaults zurück.
            U.busy(save[0], true, "Wird geladen …");
            // A new attempt hides the previous error and retry button.
            loadErr.setVisibility(View.GONE);
            retry.setVisibility(View.GONE);
            Api.getTeam(act, PATH + "?what=smtp", (json, src) -> {
                if (act.isDestroyed()) return;
                // A response that TeamSite.obj cannot turn into an object is reported as bad data
                // with status 200.
                JSONObject o = TeamSite.obj(json);
                if (o == null) {
                    smtpFailed(save[0], loadErr, retry, new Api.Err(Api.Err.BAD_DATA, 200, null, null).message());
                    return;
                }
                // Save is released before filling the fields.
                U.busy(save[0], false, "Speichern");
                host.setText(o.optString("smtp_host"));
                int pv = o.optInt("smtp_port");
                // Port 0 or a missing port shows an empty field.
                port.setText(pv > 0 ? String.valueOf(pv) : ""); // 0 = kein Port gesetzt
                user.setText(o.optString("smtp_user"));
                from.setText(o.optString("from_email"));
                fromName.setText(o.optString("from_name"));
                admin.setText(o.optString("admin_email"));
                // Ohne eigene Adresse wird die Admin-Adresse zum Test-Empfänger.
                if (to.getText().length() == 0) to.setText(o.optString("admin_email"));
                // Missing encryption reads as "tls"; an unknown value selects no chip and leaves
                // enc[0] at its previous value.
                String e = o.optString("smtp_encryption", "tls");
                for (int j = 0; j < ENC.length; j++) {
                    boolean on = ENC[j][0].equals(e);
                    if (on) enc[0] = e;
                    U.chip(encChips[j], on, U.BLUE);
                }
                // The stored password itself is never sent back, only a flag that one exists.
                if (o.optBoolean("smtp_pass_set")) {
                    pass.setHint("Passwort (gespeichert)");
                    passNote.setText("Passwort gespeichert – leer lassen, um es zu behalten");
                    passNote.setVisibility(View.VISIBLE);
                }
                // Set last, after every field is filled, so the guard starts from an unchanged
                // form.
                loaded[0] = true;
                saved[0] = state.get();
            }, e -> { if (!act.isDestroyed()) smtpFailed(save[0], loadErr, retry, e.message()); });
        };
        // Starts the first load right after the page is shown.
        load[0].run();
    }

    // Mit einem Fehler: gesperrt UND sichtbar.
    // Gesperrt reicht nicht; ohne Text gleicht es dem kaputten Ladezustand.
    private static void smtpFailed(TextView save, TextView err, TextView retry, String msg) {
        // Save stays busy with its normal label, so a failed load never unlocks saving; only a
        // later successful load releases it.
        U.busy(save, true, "Speichern");
        // The fixed explanation is followed by the error's own message.
        err.setText("Die Einstellungen konnten nicht geladen werden. " + msg);
        err.setVisibility(View.VISIBLE);
        retry.setVisibility(View.VISIBLE);
    }
}

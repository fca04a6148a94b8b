/*
 * Builds the team area's profile editor and password-change screens. show() lays out a form with a
 * photo, name, role, birthday, bio and visibility switch above a live Preview card. One Edit
 * object holds the values and flags that no view keeps. Every change runs one refresh lambda that
 * repaints the preview, and a snapshot string compared with Edit.saved0 detects unsaved changes.
 * The profile comes from a prefill object or is loaded from app_auth.php, and saving posts to
 * PATH. age() and line() build the role-and-age line shown in the preview, and password() checks
 * three fields before posting a password change.
 */
package de.ralnetix.app;

import android.app.DatePickerDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.Period;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/** Profil im Team-Bereich: eigenes und fremdes bearbeiten, Passwort ändern. */
final class TeamProfil {

    /**
     * Endpoint used only for saving; the profile is loaded from app_auth.php instead.
     */
    static final String PATH = "/api/profil.php";

    /**
     * These limits are applied while typing through LengthFilter, and the counter under the bio
     * shows the length against MAX_TEXT.
     */
    static final int MAX_TEXT = 2000;
    static final int MAX_NAME = 60;
    static final int MAX_ROLLE = 60;

    private TeamProfil() {}

    /** Bearbeiten für sich selbst ODER für andere. */
    static void show(MainActivity act, JSONObject prefill, Runnable onSaved) {

        // The listener lambdas below capture this object, so state that no view holds lives here.
        Edit ed = new Edit();
        // The target account is the prefill's user_id when a prefill is given, else the signed-in
        // user; a prefill without user_id also falls back to the signed-in user.
        ed.userId = prefill != null
                ? prefill.optInt("user_id", Team.userId(act))
                : Team.userId(act);
        // forSelf sets the title, decides whether user_id is sent on save, and decides whether the
        // team name is updated afterwards.
        boolean forSelf = ed.userId == Team.userId(act);

        LinearLayout c = TeamSite.page(act,
                forSelf ? "Mein Profil" : "Profil bearbeiten",
                "So erscheinst du auf der Website im Abschnitt „Personal“. "
                        + "Alles ist freiwillig – nur der Name muss sein.");

        LinearLayout fotoRow = new LinearLayout(act);
        fotoRow.setGravity(Gravity.CENTER_VERTICAL);
        ImageView photo = new ImageView(act);
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photo.setBackground(U.box(act, U.SURFACE2, 14));
        photo.setClipToOutline(true);
        photo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);  // Button sagt bereits „Foto wählen"
        fotoRow.addView(photo, new LinearLayout.LayoutParams(U.dp(act, 72), U.dp(act, 90)));
        LinearLayout fotoBtns = new LinearLayout(act); fotoBtns.setOrientation(LinearLayout.VERTICAL);
        TextView pick = U.button(act, "Foto wählen", null);
        TextView drop = U.button(act, "Foto entfernen", null);
        fotoBtns.addView(pick); U.add(fotoBtns, drop, 8);
        // Zero width with weight 1 lets the button column take the whole width beside the fixed 72
        // by 90 dp photo.
        LinearLayout.LayoutParams fb = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        fb.leftMargin = U.dp(act, 16);
        fotoRow.addView(fotoBtns, fb);
        U.add(c, U.label(act, "Foto", U.DIM), 20);
        U.add(c, fotoRow, 8);

        EditText nameF = U.input(act, "Vorname oder Spitzname", "t");
        // setFilters replaces the whole filter array, so this length cap is the only filter on the
        // field.
        nameF.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(MAX_NAME) });
        EditText rolleF = U.input(act, "Aufgabe im Team (z. B. Leitung, Theke, Musik)", "t");
        rolleF.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(MAX_ROLLE) });

        TextView geburtstag = U.button(act, "Geburtstag wählen", null);
        geburtstag.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Shown only while a birthday is set; refresh switches its visibility.
        TextView clearGeburtstag = U.button(act, "Entfernen", null);

        EditText textF = U.input(act,
                "Ein paar Sätze über dich. Absätze mit einer Leerzeile.", "m");
        textF.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(MAX_TEXT) });
        textF.setMinLines(5);
        // refresh fills this with the current length, such as "120 / 2000".
        TextView zaehler = U.caption(act, "");
        zaehler.setGravity(Gravity.END);

        Switch sichtbar = new Switch(act);
        sichtbar.setText("Auf der Website zeigen");
        sichtbar.setTextColor(U.TEXT); sichtbar.setTextSize(15f); U.font(sichtbar, false, U.W_EXTRABOLD);
        /* Der sichtbare Text ist das Label. */
        sichtbar.setMinHeight(U.dp(act, 48));
        U.styleSwitch(sichtbar);

        U.add(c, U.label(act, "Name", U.DIM), 20);
        U.add(c, nameF, 8);
        U.add(c, U.label(act, "Aufgabe im Team", U.DIM), 16);
        U.add(c, rolleF, 8);
        U.add(c, U.label(act, "Geburtstag", U.DIM), 16);
        LinearLayout geburtsRow = new LinearLayout(act);
        geburtsRow.addView(geburtstag, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams gb = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gb.leftMargin = U.dp(act, 8);
        geburtsRow.addView(clearGeburtstag, gb);
        U.add(c, geburtsRow, 8);
        U.add(c, U.caption(act,
                "Auf der Website steht nur dein Alter, nie das Datum."), 4);
        U.add(c, U.label(act, "Über dich", U.DIM), 16);
        U.add(c, textF, 8);
        U.add(c, zaehler, 4);
        U.add(c, sichtbar, 12);

        /* Vorschau wie auf der öffentlichen Website. */
        U.add(c, U.label(act, "Vorschau wie auf der Website", U.DIM), 24);
        // Its content is set only by refresh, through pv.set.
        Preview pv = new Preview(act);
        U.add(c, pv.root, 12);

        /* Laden schlägt fehl → Fehlzustand, KEINE leeren Felder, die ein Tippfehler
         * gegen echte Daten überschreiben könnte. */
        TextView loadErr = U.text(act, "", 13, U.err(), true); loadErr.setVisibility(View.GONE);
        U.add(c, loadErr, 24);
        // Hidden until loadFailed shows it together with loadErr.
        TextView retry = U.button(act, "Noch einmal laden", null); retry.setVisibility(View.GONE);
        U.add(c, retry, 8);

        TextView save = U.primary(act, "Speichern", null);
        U.add(c, save, 24);

        // If no screen could be pushed, the method stops before wiring listeners or starting a
        // load.
        Screen s = Screen.push(act, c);
        if (s == null) return;

        // This is the single repaint step for the preview, the counter, both remove buttons, and
        // the birthday label and its accessibility state. It reads ed.geb and ed.foto, so any code
        // that changes them must run refresh afterwards.
        Runnable refresh = () -> {
            pv.set(nameF.getText().toString(), rolleF.getText().toString(),
                    ed.geb, textF.getText().toString(), ed.foto, sichtbar.isChecked());
            zaehler.setText(textF.length() + " / " + MAX_TEXT);
            drop.setVisibility(ed.foto.isEmpty() ? View.GONE : View.VISIBLE);
            clearGeburtstag.setVisibility(ed.geb.isEmpty() ? View.GONE : View.VISIBLE);
            geburtstag.setText(ed.geb.isEmpty() ? "Geburtstag wählen" : U.longDate(ed.geb));
            U.state(geburtstag, "Geburtstag",
                    ed.geb.isEmpty() ? "nicht angegeben" : U.longDate(ed.geb));
        };
// @formatter:off
        nameF.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence x, int a, int b, int d) {}
            // This also fires on the setText calls in apply, so loading a profile repaints the
            // preview for each field.
            public void onTextChanged(CharSequence x, int a, int b, int d) {} public void afterTextChanged(Editable e) { refresh.run(); } });
// @formatter:on
        rolleF.addTextChangedListener(new TextWatcher() {
// @formatter:off
            public void beforeTextChanged(CharSequence x, int a, int b, int d) {}
            public void onTextChanged(CharSequence x, int a, int b, int d) {} public void afterTextChanged(Editable e) { refresh.run(); } });
// @formatter:on
        textF.addTextChangedListener(new TextWatcher() {
// @formatter:off
            public void beforeTextChanged(CharSequence x, int a, int b, int d) {}
            public void onTextChanged(CharSequence x, int a, int b, int d) {} public void afterTextChanged(Editable e) { refresh.run(); } });
// @formatter:on
        sichtbar.setOnCheckedChangeListener((v, on) -> refresh.run());

        // pickDate writes ed.geb itself and then calls refresh.
        geburtstag.setOnClickListener(v -> pickDate(act, ed, refresh));
        // An empty string marks "no birthday", and that empty value is what save sends.
        clearGeburtstag.setOnClickListener(v -> { ed.geb = ""; refresh.run(); });
        drop.setOnClickListener(v -> {
            ed.foto = "";
            // The photo is removed only on screen; the server learns of it on the next save.
            photo.setImageDrawable(null);
            refresh.run();
        });
        pick.setOnClickListener(v -> {
            // This stops a second upload from starting; the same flag also makes save wait.
            if (ed.uploading) return;
            act.pickImage(null, uri -> {
                // A null uri means the picker returned nothing.
                if (uri == null || act.isDestroyed()) return;
                ed.uploading = true;
                U.busy(pick, true, "Foto wird hochgeladen …");
                // The success callback receives the uploaded path r, which replaces ed.foto; the
                // failure callback only restores the button and shows the error.
                Api.upload(act, uri, "content", r -> {
                    ed.uploading = false;
                    U.busy(pick, false, "Anderes Foto wählen");
                    // The new path is kept only locally until Speichern posts it.
                    ed.foto = r;
                    Img.load(photo, r);
                    refresh.run();

                }, e -> {
                    ed.uploading = false;
                    U.busy(pick, false, "Foto wählen");
                    if (!act.isDestroyed()) act.snack(e.text());
                });
            });
        });

        // Every editable value is joined with NUL separators, so name "ab" with an empty role
        // cannot match name "a" with role "b". An example result is "Anna\0Theke\0\0…\0true".
        java.util.function.Supplier<String> stateNow = () -> nameF.getText() + "\0" + rolleF.getText()
                + "\0" + ed.geb + "\0" + textF.getText() + "\0" + ed.foto + "\0" + sichtbar.isChecked();
        // Leaving asks about changes only after a load, not while a save is running, and only when
        // the snapshot differs from saved0.
        TeamSite.guard(act, s, () -> ed.loaded && !ed.sending && !stateNow.get().equals(ed.saved0));

        save.setOnClickListener(v -> {
            // ed.loaded becomes true only in apply, so a failed load can never post empty fields
            // over stored data.
            if (ed.sending || !ed.loaded) return;   // vor dem Laden nie speichern
            if (ed.uploading) { act.snack("Das Foto wird noch hochgeladen – einen Moment …"); return; }
            String n = nameF.getText().toString().trim();
            // The check runs on the trimmed name, so " A " becomes "A", has length 1, and is
            // rejected.
            if (n.length() < 2) { act.snack("Der Name braucht mindestens 2 Zeichen."); nameF.requestFocus(); return; }
            JSONObject body = TeamSite.body(
                    "action", "save", "name", n,
                    "rolle", rolleF.getText().toString().trim(),
                    "geburtstag", ed.geb,
                    "text", textF.getText().toString().trim(),
                    "foto", ed.foto,
                    "sichtbar", sichtbar.isChecked());
            // user_id is added only when editing another account's profile.
            try { if (!forSelf) body.put("user_id", ed.userId); } catch (JSONException ignore) {}

            // Set before posting so that repeated taps return early at the check above.
            ed.sending = true;
            U.hideKeyboard(act);
            U.busy(save, true, "Wird gespeichert …");
            // The first callback handles success and keeps sending true; the second one clears
            // sending and restores the button.
            TeamSite.post(act, PATH, body, (json, src) -> {
                // sending stays true on success, so the dismiss below does not ask about
                // unsaved changes.
                U.busy(save, false, "Speichern");
                if (forSelf) {
                    // The name returned in the response's "profile" object takes priority, and the
                    // trimmed input n is used when it is missing.
                    JSONObject prof = TeamSite.obj(json) == null ? null : TeamSite.obj(json).optJSONObject("profile");
                    Team.setName(act, prof != null ? prof.optString("name", n) : n); // Team-Bereich ohne Neustart neu benennen
                    TeamArea ta = TeamArea.find(act);
                    if (ta != null) ta.refreshMe();
                }
                act.snack("Profil gespeichert");
                if (onSaved != null) onSaved.run();
                // The screen is closed only if it is still the current one, so a screen opened on
                // top of it stays open.
                if (act.screen == s) s.dismiss();
            }, () -> {
                ed.sending = false;
                U.busy(save, false, "Speichern");
            });
        });

        // Fills the form from a profile object. loaded and saved0 are set last, after refresh, so
        // the loaded values become the baseline for unsaved-change checks.
        java.util.function.Consumer<JSONObject> apply = pr -> {
            nameF.setText(pr.optString("name"));
            rolleF.setText(pr.optString("rolle"));
            textF.setText(pr.optString("text"));
            /* Ungültiges Datum = leer. */
            ed.geb = pr.optString("geburtstag");
            // Any value that parseYmd rejects, including a missing key, leaves the birthday empty.
            if (U.parseYmd(ed.geb) == null) ed.geb = "";
            ed.foto = pr.optString("foto");
            /* Fehlt der Wert, bleibt das Profil unsichtbar. */
            sichtbar.setChecked(pr.optBoolean("sichtbar", false));
            if (!ed.foto.isEmpty()) Img.load(photo, ed.foto);
            refresh.run();
            ed.loaded = true;
            /* Ab hier gilt jede Abweichung vom Geladenen als ungespeichert. */
            ed.saved0 = stateNow.get();
        };
        // The first paint runs before any data arrives, so the preview shows the placeholder "Dein
        // Name".
        refresh.run();
        // With a prefill no network load happens, and the prefill object itself is used as the
        // profile.
        if (prefill != null) { apply.accept(prefill); return; }

        // The one-element array lets the load lambda be run again from the retry button.
        Runnable[] load = new Runnable[1];
        load[0] = () -> {
            // Puts save into its busy state with a loading label; save also returns early while
            // ed.loaded is false.
            U.busy(save, true, "Wird geladen …");
            loadErr.setVisibility(View.GONE); retry.setVisibility(View.GONE);
            /* app_auth.php liefert das "me"-Objekt mit Profil. */
            Api.getTeam(act, "/api/app_auth.php", (json, src) -> {
                // Results that arrive after the activity is destroyed are dropped.
                if (act.isDestroyed()) return;
                JSONObject me = TeamSite.obj(json) == null ? null : TeamSite.obj(json).optJSONObject("me");
                JSONObject pr = me == null ? null : me.optJSONObject("profile");
                // A response without me.profile is reported as BAD_DATA with status 200, even
                // though the request itself succeeded.
                if (pr == null) loadFailed(save, loadErr, retry, new Api.Err(Api.Err.BAD_DATA, 200, null, null).message());
                else { apply.accept(pr); U.busy(save, false, "Speichern"); }
            }, e -> { if (!act.isDestroyed()) loadFailed(save, loadErr, retry, e.message()); });
        };
        // Retry runs the same loader, which hides the error line and the retry button again.
        retry.setOnClickListener(v -> load[0].run());
        load[0].run();
    }

    /** Fehlzustand nach gescheitertem Laden, gemeinsam für Start UND „Noch einmal". */
    private static void loadFailed(TextView save, TextView err, TextView retry, String msg) {
        // Save stays in its busy state after a failed load and is released only when a later load
        // succeeds.
        U.busy(save, true, "Speichern");
        err.setText("Dein Profil konnte nicht geladen werden. " + msg);
        err.setVisibility(View.VISIBLE); retry.setVisibility(View.VISIBLE);
    }

    /** Kalender. maxDate = heute. */
    private static void pickDate(MainActivity act, Edit ed, Runnable refresh) {
        // The dialog starts at the stored birthday, or at 1 January 2005 when none is set.
        Calendar cal = Calendar.getInstance();
        Date cur = U.parseYmd(ed.geb);
        if (cur != null) cal.setTime(cur);
        else cal.set(2005, Calendar.JANUARY, 1);
        DatePickerDialog d = new DatePickerDialog(act,
                U.dark ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert,
                (view, y, m, day) -> {
                    // The picker gives months counted from zero, so January arrives as 0 and is
                    // written as month 1, matching the YYYY-MM-DD form of Edit.geb.
                    ed.geb = y + "-" + U.two(m + 1) + "-" + U.two(day);
                    refresh.run();
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        // Dates after the current moment cannot be chosen.
        d.getDatePicker().setMaxDate(System.currentTimeMillis());
        d.show();
    }

    /** Vollendete Jahre. */
    static int age(String ymd, LocalDate today) {
        try {
            // LocalDate.parse accepts only ISO yyyy-MM-dd; other input throws a
            // DateTimeParseException, which is caught below and gives -1.
            LocalDate b = LocalDate.parse(ymd);
            if (b.isAfter(today)) return -1;   // Zukunft: nichts anzeigen statt „-1 Jahre"
            // Only completed years count. Born 2000-06-15, the result is 21 on 2022-06-14 and 22
            // on 2022-06-15.
            return Period.between(b, today).getYears();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** „Leitung · 22 Jahre". */
    static String line(String rolle, int alter) {
        // ("Leitung", 22) gives "Leitung · 22 Jahre", ("", 22) gives "22 Jahre", ("Leitung", -1)
        // gives "Leitung", and an empty role with -1 gives "".
        rolle = rolle == null ? "" : rolle.trim();
        String al = alter >= 0 ? alter + " Jahre" : "";
        if (rolle.isEmpty()) return al;
        return al.isEmpty() ? rolle : rolle + " · " + al;
    }

    /** Passwort ändern: altes Passwort plus zweimal das neue. */
    static void password(MainActivity act) {
        LinearLayout c = TeamSite.page(act, "Passwort ändern",
                "Das neue Passwort gilt sofort für die App und die Website.");
        EditText old = U.input(act, "Altes Passwort", "p");
        EditText pw = U.input(act, "Neues Passwort (mindestens 8 Zeichen)", "p");
        EditText pw2 = U.input(act, "Neues Passwort wiederholen", "p");
        U.add(c, old, 20);
        U.add(c, pw, 12);
        U.add(c, pw2, 12);
        TextView err = TeamAuth.errorLine(act);
        U.add(c, err, 12);
        // Single-element arrays let the click lambda change busy and use go and own, which are
        // assigned only after the lambda is created.
        boolean[] busy = {false};
        TextView[] go = new TextView[1];
        Screen[] own = new Screen[1];
        go[0] = U.primary(act, "Passwort ändern", v -> {
            if (busy[0]) return;
            String o = old.getText().toString();
            String n = pw.getText().toString();
            String n2 = pw2.getText().toString();
            String bad;
            // The first failing rule sets the message, in this order: a blank field, a short new
            // password, a mismatch, and a new password equal to the old one.
            if (o.isEmpty() || n.isEmpty() || n2.isEmpty()) bad = "Bitte fülle alle drei Felder aus.";
            else if (n.length() < 8) bad = "Das neue Passwort braucht mindestens 8 Zeichen.";
            else if (!n.equals(n2)) bad = "Die neuen Passwörter sind nicht gleich.";
            else if (n.equals(o)) bad = "Das neue Passwort ist dasselbe wie das alte.";
            else bad = null;
            // Also called with null when every check passes.
            TeamAuth.showError(err, bad);
            if (bad != null) return;
            busy[0] = true;
            U.hideKeyboard(act);
            U.busy(go[0], true, "Wird geändert …");
            Api.postTeam(act, "/api/app_auth.php", TeamSite.body("action", "password", "old", o, "new", n), (r, src) -> {
                busy[0] = false;
                U.busy(go[0], false, "Passwort ändern");
                if (act.isDestroyed()) return;
                act.snack("Passwort geändert");
                // own[0] is set by Screen.push below; the screen is closed only if it is still the
                // current one.
                if (own[0] != null && act.screen == own[0]) own[0].dismiss();
            }, e -> {
                busy[0] = false;
                U.busy(go[0], false, "Passwort ändern");
                if (act.isDestroyed()) return;
                TeamAuth.showError(err,
                        e.status == 403 && e.serverMsg == null ? "Das alte Passwort stimmt nicht." : e.text());
            });
        });
        U.add(c, go[0], 20);
        own[0] = Screen.push(act, c);
    }

    /** Vorschau der Profilkarte. Leerzeile trennt Absätze, der letzte Absatz
     *  steht in Akzentschrift. */
    static final class Preview {
        /**
         * The caller adds this view to its own layout.
         */
        final LinearLayout root;
        private final MainActivity act;
        private final ImageView photo;
        private final TextView placeholder, name, line, hidden;
        private final LinearLayout text;

        Preview(MainActivity a) {
            act = a;
            root = new LinearLayout(act);
            root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER_HORIZONTAL);
            root.setBackground(U.framed(act, U.dark ? U.BG2 : U.SURFACE, 28, U.LINE2));
            int pad = U.dp(act, 20); root.setPadding(pad, pad, pad, pad);

            hidden = TeamSite.badge(act, "Nicht auf der Website", U.RED);
            // The badge is shown only when the profile is hidden, which set controls.
            root.addView(U.hug(hidden));

            int rim = U.dp(act, 10);
            FrameLayout wrap = new FrameLayout(act);
            wrap.setBackground(U.offset(act, U.box(act, U.SURFACE2, 28),
                    U.BLUE, 28, 10));
            // The right and bottom padding leaves a rim-wide strip outside the card where the
            // wrap's background shows.
            wrap.setPadding(0, 0, rim, rim);
            wrap.setRotation(-2f);
            FrameLayout card = new FrameLayout(act);
            card.setBackground(U.framed(act, U.SURFACE2, 28, U.LINE2));
            card.setClipToOutline(true);
            placeholder = U.label(act, "Bild folgt", U.DIM);
            card.addView(placeholder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            photo = new ImageView(act);
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            photo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);  // reine Deko: Name+Funktion stehen darunter als Text
            card.addView(photo, new FrameLayout.LayoutParams(-1, -1));
            wrap.addView(card, new FrameLayout.LayoutParams(-1, -1));
            /* Bildformat 4:5. */
            int pw = U.dp(act, 190);
            LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(
                    pw + rim, pw * 5 / 4 + rim);
            wp.topMargin = U.dp(act, 16);
            root.addView(wrap, wp);

            name = U.display(act, "", 24, U.TEXT);
            name.setGravity(Gravity.CENTER);
            /* Der Name ist keine Überschrift für die Sprachausgabe. */
            name.setAccessibilityHeading(false);
            U.add(root, name, 20);
            line = U.label(act, "", U.brandText(U.YELLOW));
            line.setGravity(Gravity.CENTER);
            U.add(root, line, 4);

            text = new LinearLayout(act); text.setOrientation(LinearLayout.VERTICAL);
            text.setBackground(U.framed(act, U.SURFACE, 28, U.LINE));
            int tp = U.dp(act, 20); text.setPadding(tp, tp, tp, tp);
            U.add(root, text, 16);
        }

        /**
         * Rebuilds the whole card from the values passed in; refresh calls it on every edit.
         */
        void set(String n, String rolle, String geb, String bio, String foto, boolean visible) {
            hidden.setVisibility(visible ? View.GONE : View.VISIBLE);
            // A hidden profile is shown faded as well as badged.
            root.setAlpha(visible ? 1f : 0.75f);
            name.setText(n.trim().isEmpty() ? "Dein Name" : n.trim());
            // An empty birthday gives -1, so the line shows only the role.
            String l = line(rolle, geb.isEmpty() ? -1 : age(geb, LocalDate.now()));
            line.setText(l); line.setVisibility(l.isEmpty() ? View.GONE : View.VISIBLE);
            // shownFoto starts as null, so the first call always enters this branch. After that
            // the image is loaded again only when the path changes, not on every keystroke.
            if (!foto.equals(shownFoto)) {
                shownFoto = foto;
                if (foto.isEmpty()) photo.setImageDrawable(null); else Img.load(photo, foto);
            }
            placeholder.setVisibility(foto.isEmpty() ? View.VISIBLE : View.GONE);

            text.removeAllViews();
            // Paragraphs are split on blank lines, meaning a newline, optional whitespace, then a
            // newline. For example, "A\n\nB\n \nC" gives A, B and C.
            String[] paras = bio.trim().split("\\n\\s*\\n");
            int shown = 0;
            for (int i = 0; i < paras.length; i++) {
                String p = paras[i].trim();
                if (p.isEmpty()) continue;
                // The last split part is styled as the closing block. After the trim it is empty
                // only when the whole bio is empty, and then it is skipped and shown stays 0.
                boolean block = i == paras.length - 1;
                TextView t = block ? U.display(act, p, 21, U.brandText(U.BLUE))
                        : U.body(act, p);
                /* Fließtext halbfett, der letzte Absatz in Display-Schrift. */
                if (block) t.setAccessibilityHeading(false);
                else t.setTypeface(U.face(act, false, U.W_SEMIBOLD));
                t.setLineSpacing(0, block ? 1.05f : 1.15f);
                // Only the first paragraph added has no top margin.
                U.add(text, t, shown++ == 0 ? 0 : 12);
            }
            text.setVisibility(shown == 0 ? View.GONE : View.VISIBLE);
        }

        /**
         * Holds the path last handed to the image view; set compares against it.
         */
        private String shownFoto = null;
    }

    /**
     * Mutable form state that show's lambdas share.
     */
    static final class Edit {
        int userId;                       // Zielkonto
        String foto = "";                 // Pfad wie von der API zurückgegeben
        String geb = "";                  // YYYY-MM-DD oder ""
        /**
         * uploading blocks save and a second upload; sending blocks save and the leave prompt;
         * loaded is set only by apply.
         */
        boolean uploading, sending, loaded;
        /**
         * The baseline snapshot from stateNow taken after loading; the leave guard compares
         * against it.
         */
        String saved0 = "";

        private Edit() {}
    }
}

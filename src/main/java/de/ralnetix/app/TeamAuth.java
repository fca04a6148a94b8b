/*
 * Runs the account flows of the team area: a login form, a registration form, switching between
 * accounts stored on the device, and fingerprint confirmation. The login and registration forms
 * validate their input and post a JSON body with an "action" field to the auth endpoint. Every
 * successful reply goes through loggedIn, which stores the account, unlocks the team area, shows
 * the success screen, runs the caller's done and may offer the fingerprint lock 2400 ms later.
 * unlock, enableBio and switchTo all ask for confirmation through prompt, and the shared static
 * promptForTest replaces its system dialog whenever it is set.
 */
package de.ralnetix.app;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;

/** Account-Flows für den Team-Bereich (alles gegen /api/app_auth.php): Anmelden mit eigenem
 *  Konto, Konto erstellen, Konto wechseln, Fingerabdruck einschalten. */
final class TeamAuth {
    /**
     * Both forms post to this one endpoint; only the "action" value in the body tells a login from
     * a registration.
     */
    private static final String AUTH = "/api/app_auth.php";
    // Biometrie mit Fallback auf das Gerätepasswort: BIOMETRIC_WEAK | DEVICE_CREDENTIAL.
    private static final int AUTH30 = BiometricManager.Authenticators.BIOMETRIC_WEAK
            | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
    /**
     * Shown in two cases: when loggedIn rejects a reply the server accepted, and when the error is
     * a 401 with no server text.
     */
    private static final String WRONG = "Benutzername oder Passwort stimmt nicht.";

    /**
     * The class is never instantiated; every member is static.
     */
    private TeamAuth() {}

    /** Gesetzt = Fingerabdruck-Abfragen ohne Dialog; das Prädikat entscheidet über ok (true)
     *  oder Abbruch (false). */
    static volatile Predicate<String> promptForTest;

    /** Kann das Gerät biometrisch entsperren (ab API 30 auch mit Gerätepasswort)? */
    static boolean bioAvailable(MainActivity act) {
        // getSystemService may return null, and then the device counts as having no biometrics.
        BiometricManager bm = act.getSystemService(BiometricManager.class);
        if (bm == null) return false;
        // From API 30 the check includes the device-credential fallback; below that, only the
        // plain biometric check is available.
        if (Build.VERSION.SDK_INT >= 30) {
            return bm.canAuthenticate(AUTH30) == BiometricManager.BIOMETRIC_SUCCESS;
        }
        return legacyCanAuthenticate(bm);
    }

    /**
     * The no-argument canAuthenticate is deprecated from API 30, and this method is only reached
     * below that level.
     */
    @SuppressWarnings("deprecation")
    private static boolean legacyCanAuthenticate(BiometricManager bm) {
        return bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /** Fingerabdruck abfragen. ok bei Treffer, no bei Abbruch oder Fehler. Unter 30 ohne
     *  Gerätepasswort-Fallback. */
    private static void prompt(MainActivity act, String title, Runnable ok, Runnable no) {
        // The volatile field is read once into a local, so the null check and the call see the
        // same predicate even if another thread changes the field in between.
        Predicate<String> t = promptForTest;
        if (t != null) {
            // Test: kein System-Dialog; false gilt als Abbruch.
            if (t.test(title)) ok.run(); else if (no != null) no.run();
            return;
        }
        BiometricPrompt.Builder b = new BiometricPrompt.Builder(act).setTitle(title);
        if (Build.VERSION.SDK_INT >= 30) {
            // The allowed authenticators include DEVICE_CREDENTIAL, so no negative button is set
            // here; BiometricPrompt rejects that combination when the prompt is built.
            b.setAllowedAuthenticators(AUTH30);            // inkl. Gerätepasswort
        } else {
            // Below API 30 the builder needs a negative button before build() succeeds; tapping it
            // counts as a cancel and runs no.
            b.setNegativeButton("Abbrechen", act.getMainExecutor(), (d, w) -> {
                if (no != null) no.run();
            });
        }
        BiometricPrompt p = b.build();
        // The CancellationSignal is not kept, so this code cannot cancel the prompt later.
        // onAuthenticationFailed is not overridden, so a single unmatched finger leaves the dialog
        // open and runs neither ok nor no.
        p.authenticate(new CancellationSignal(), act.getMainExecutor(),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                        ok.run();
                    }
                    @Override public void onAuthenticationError(int code, CharSequence msg) {
                        // A cancel by the user or by the system stays silent. Any other error
                        // shows the system message, or the fallback text if it is empty. In every
                        // error case no runs, if one was given.
                        boolean canceled = code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                                || code == BiometricPrompt.BIOMETRIC_ERROR_CANCELED;
                        // Skips the snackbar when the activity has already been destroyed by the
                        // time the callback arrives.
                        if (!canceled && !act.isDestroyed()) {
                            act.snack(msg != null && msg.length() > 0 ? msg.toString()
                                    : "Der Fingerabdruck hat gerade nicht geklappt.");
                        }
                        if (no != null) no.run();
                    }
                });
    }

    /** Team mit Fingerabdruck entsperren, danach goin. */
    static void unlock(MainActivity act, Runnable goin) {
        // no is null, so a cancel leaves the team area locked and goin never runs.
        prompt(act, "Team entsperren", () -> {
            Team.setUnlocked(true); Team.on(act);
            goin.run();
        }, null);
    }

    /** Fingerabdruck einschalten: bestätigen lassen, Einstellung speichern, Hinweis zeigen. */
    static void enableBio(MainActivity act, Runnable onDone) {
        prompt(act, "Fingerabdruck bestätigen", () -> {
            // The "teamBio" flag is written only after a successful confirmation; a cancel changes
            // nothing and onDone does not run.
            Prefs.sp(act).edit().putBoolean("teamBio", true).apply();
            act.snack("Fingerabdruck-Sperre ist an");
            onDone.run();
        }, null);
    }

    /** Zu einem der auf diesem Gerät vorhandenen Konten wechseln, mit Fingerabdruck-Prüfung
     *  wie beim Entsperren. */
    static void switchTo(MainActivity act, int uid, String uname) {
        // apply can run later from the prompt callback, so it first checks again that the activity
        // is still alive.
        Runnable apply = () -> {
            if (act.isDestroyed()) return;
            // If Team.switchTo reports failure, the method stops silently: it shows no message and
            // does not unlock.
            if (!Team.switchTo(act, uid)) return;
            Team.setUnlocked(true); Team.on(act);
            Screen.dismissAll(act);
            TeamArea t = TeamArea.find(act);
            if (t != null) t.rebuild();
            act.snack("Jetzt angemeldet als " + Team.name(act));
        };
        // With uname "mia" the prompt title reads „mia“ in German quotes. A device without
        // biometrics switches at once, without any confirmation.
        if (bioAvailable(act)) prompt(act, "Zu „" + uname + "“ wechseln", apply, null);
        else apply.run();        // ohne Biometrie direkt wechseln
    }

    /** Anmelden mit dem eigenen Konto. Erfolg → done (Team-Bereich). */
    static void login(MainActivity act, Runnable done) { login(act, done, false); }

    /** add=true = weiteres Konto dazu: der aktuelle Account bleibt angemeldet, unter "Ich"
     *  wechselt man danach mit Fingerabdruck zwischen den Konten. */
    static void login(MainActivity act, Runnable done, boolean add) {
        // One form serves both cases; add only changes the icon, the heading and the intro text,
        // and it is passed on to loggedIn and register.
        LinearLayout c = new LinearLayout(act);
        c.setOrientation(LinearLayout.VERTICAL);

        View tile = U.iconTile(act, add ? R.drawable.ic_l_users : R.drawable.ic_l_lock, U.YELLOW, 64);
        c.addView(tile, new LinearLayout.LayoutParams(U.dp(act, 64), U.dp(act, 64)));

        TextView h = U.display(act, add ? "Weiteres Konto" : "Team-Login", 28f, U.TEXT);
        h.setAccessibilityHeading(true);
        U.add(c, h, 20);
        U.add(c, U.text(act, add
                ? "Melde dich mit einem zweiten Konto an. \u201e" + Team.name(act) + "\u201c bleibt angemeldet "
                + "\u2013 unter \u201eIch\u201c wechselst du mit deinem Fingerabdruck zwischen den Konten."
                : "Der Team-Bereich ist nur für Mitarbeitende: "
                + "Listen, Übergabe, Website-Verwaltung und Helpy. "
                + "Melde dich mit deinem eigenen Konto an – dasselbe wie auf der Website.", 15f, U.MUTED, false), 8);

        EditText user = U.input(act, "Benutzername oder E-Mail", "t");
        // The email variation is used because the same field accepts either a username or an email
        // address.
        user.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        U.font(user, false, U.W_SEMIBOLD);
        EditText pass = U.input(act, "Passwort", "p");
        U.add(c, user, 16);
        U.add(c, pass, 10);

        TextView err = errorLine(act);
        U.add(c, err, 10);

        // One-element arrays let the click lambda change the busy flag and reach the button before
        // it exists. The flag drops repeat taps while a request is running.
        final boolean[] busy = { false };
        final TextView[] goRef = new TextView[1];
        TextView go = U.primary(act, "Anmelden", v -> {
            if (busy[0]) return;
            // The username is trimmed but the password is not, so leading or trailing spaces in a
            // password are sent as typed.
            String u = user.getText().toString().trim();
            String password = pass.getText().toString();
            if (u.isEmpty() || password.isEmpty()) {
                showError(err, "Bitte Benutzername oder E-Mail und Passwort eintragen.");
                return;
            }
            final JSONObject b = new JSONObject();
            try {
                // If a put throws, the tap ends with no message, and busy stays false so the user
                // can tap again.
                b.put("action", "login"); b.put("user", u); b.put("password", password);
                b.put("device", device());
            } catch (JSONException e) { return; }
            busy[0] = true;
            showError(err, null);
            U.hideKeyboard(act);
            U.busy(goRef[0], true, "Wird geprüft …");
            // Both callbacks clear busy and restore the label before anything else. A reply
            // without a usable token and "me" is reported as wrong credentials.
            Api.postPlain(act, AUTH, b.toString(), (r, src) -> {
                busy[0] = false;
                U.busy(goRef[0], false, "Anmelden");
                if (!loggedIn(act, r, done, add))
                    showError(err, WRONG);
            }, e -> {
                busy[0] = false;
                U.busy(goRef[0], false, "Anmelden");
                // Unlike the success path, the error path returns early on a destroyed activity;
                // the success path relies on loggedIn for that check.
                if (act.isDestroyed()) return;
                // 401 ohne Server-Text = falsche Zugangsdaten.
                showError(err, e.status == 401 && e.serverMsg == null ? WRONG : e.text());
            });
        });
        // goRef is filled right after U.primary returns, so any tap, and therefore any callback
        // that reads it, sees the button.
        goRef[0] = go;
        U.add(c, go, 12);

        // Registration keeps the same done and add values, so an account created from the add flow
        // is added, not stored in place of the current one.
        TextView reg = link(act, "Neu im Team? Konto erstellen", v -> register(act, done, add));
        U.add(c, reg, 16);

        TextView forgot = U.caption(act,
                "Passwort vergessen? Eine Admin-Person kann dir im Team-Bereich ein neues setzen.");
        forgot.setGravity(Gravity.CENTER);
        U.add(c, forgot, 8);

        Screen.show(act, c);
    }

    /** Konto erstellen: Team-Passwort + Vorname + Benutzername + E-Mail + Passwort. */
    static void register(MainActivity act, Runnable done, boolean add) {
        LinearLayout c = new LinearLayout(act);
        c.setOrientation(LinearLayout.VERTICAL);

        View tile = U.iconTile(act, R.drawable.ic_l_users, U.GREEN, 64);
        c.addView(tile, new LinearLayout.LayoutParams(U.dp(act, 64), U.dp(act, 64)));

        TextView h = U.display(act, "Konto erstellen", 28f, U.TEXT);
        h.setAccessibilityHeading(true);
        U.add(c, h, 20);

        U.add(c, U.text(act, "Mit deinem Konto meldest du dich in der App und auf der Website an. "
                + "Dein Vorname erscheint auf der Website unter \u201ePersonal\u201c \u2013 das kannst du später unter \u201eIch\u201c ändern.", 15f, U.MUTED, false), 8);

        EditText invite = U.input(act, "Team-Passwort", "p");
        EditText name = U.input(act, "Vorname", "t");
        EditText user = U.input(act, "Benutzername", "t");
        // Suggestions are turned off so the keyboard does not autocorrect the username.
        user.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        U.font(user, false, U.W_SEMIBOLD);
        EditText mail = U.input(act, "E-Mail", "t");
        mail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        U.font(mail, false, U.W_SEMIBOLD);
        EditText pw = U.input(act, "Passwort (mindestens 8 Zeichen)", "p");
        EditText pw2 = U.input(act, "Passwort wiederholen", "p");

        // Erst die Einladung, dann die Person.
        U.add(c, U.label(act, "Einladung", U.DIM), 20);
        U.add(c, invite, 6);
        U.add(c, U.caption(act, "Das Passwort, das ihr im Team kennt. Frag sonst die Leitung."), 6);
        U.add(c, U.label(act, "Du", U.DIM), 20);
        U.add(c, name, 6);
        U.add(c, user, 10);
        U.add(c, mail, 10);
        U.add(c, pw, 10);
        U.add(c, pw2, 10);

        TextView err = errorLine(act);
        U.add(c, err, 10);

        final boolean[] busy = { false };
        final TextView[] goRef = new TextView[1];
        TextView go = U.primary(act, "Konto erstellen", U.GREEN, v -> {
            if (busy[0]) return;
            // The invite code and both passwords stay untrimmed, while the name, username and
            // email are trimmed before they are checked and sent.
            String in = invite.getText().toString();
            String n = name.getText().toString().trim();
            String u = user.getText().toString().trim();
            String m = mail.getText().toString().trim();
            String p1 = pw.getText().toString();
            String p2 = pw2.getText().toString();
            // Only the first failing rule is shown; null lets the request go ahead.
            String bad = checkRegister(in, n, u, m, p1, p2);
            if (bad != null) { showError(err, bad); return; }
            final JSONObject b = new JSONObject();
            try {
                // The registration body uses "username" and "email", while the login body sends a
                // single "user".
                b.put("action", "register"); b.put("invite", in);
                b.put("username", u); b.put("email", m);
                b.put("password", p1); b.put("name", n);
                b.put("device", device());
            } catch (JSONException e) { return; }
            busy[0] = true;
            showError(err, null);
            U.hideKeyboard(act);
            U.busy(goRef[0], true, "Konto wird erstellt …");
            Api.postPlain(act, AUTH, b.toString(), (r, src) -> {
                busy[0] = false;
                U.busy(goRef[0], false, "Konto erstellen");
                if (!loggedIn(act, r, done, add))
                    showError(err, "Das hat leider nicht geklappt. Versuch es noch einmal.");
            }, e -> {
                busy[0] = false;
                U.busy(goRef[0], false, "Konto erstellen");
                if (act.isDestroyed()) return;
                // The server codes "invite" and "taken" move focus to the field at fault. The
                // server's own text is preferred over the built-in message.
                if ("invite".equals(e.code)) {
                    showError(err, e.serverMsg != null ? e.serverMsg : "Das Team-Passwort stimmt nicht.");
                    invite.requestFocus();
                } else if ("taken".equals(e.code)) {
                    showError(err, e.serverMsg != null ? e.serverMsg
                            : "Benutzername oder E-Mail gibt es schon. Melde dich an oder nimm einen anderen.");
                    user.requestFocus();
                } else showError(err, e.text());
            });
        });
        goRef[0] = go;
        U.add(c, go, 12);

        Screen.push(act, c);
    }

    /** Lokale Eingabeprüfung des Konto-Formulars (erste Stolperstelle zeigen). */
    static String checkRegister(String invite, String name, String user, String mail, String pw, String pw2) {
        // The checks run in a fixed order. A name of "A" fails the 2-to-60 rule; a username "ab"
        // fails the pattern; a 7-character password fails the length rule; "abcdefgh" against
        // "abcdefgH" fails the equality rule.
        if (invite.isEmpty() || name.isEmpty() || user.isEmpty() || mail.isEmpty()
                || pw.isEmpty() || pw2.isEmpty()) return "Bitte fülle alle Felder aus.";
        if (name.length() < 2 || name.length() > 60) return "Der Vorname braucht 2 bis 60 Zeichen.";
        // matches must cover the whole string, so spaces, umlauts and any other character outside
        // the class are rejected.
        if (!user.matches("[A-Za-z0-9._-]{3,60}")) return "Benutzername: 3 bis 60 Zeichen, nur Buchstaben, Ziffern, Punkt, Minus und Unterstrich.";
        if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) return "Bitte eine gültige E-Mail-Adresse eintragen.";
        // length counts UTF-16 chars, so a character outside the BMP counts as two.
        if (pw.length() < 8) return "Das Passwort braucht mindestens 8 Zeichen.";
        if (!pw.equals(pw2)) return "Die Passwörter sind nicht gleich.";
        return null;
    }

    /** Gerätebezeichnung für den Server, höchstens 80 Zeichen. */
    private static String device() {
        // A null model becomes an empty string. A 95-character model is sent as its first 80
        // characters.
        String m = Build.MODEL == null ? "" : Build.MODEL.trim();
        return m.length() > 80 ? m.substring(0, 80) : m;
    }

    /** Fehlerzeile, unsichtbar bis gebraucht (showError blendet ein). */
    static TextView errorLine(MainActivity act) {
        // GONE takes no layout space until an error appears. The polite live region lets screen
        // readers announce new error text.
        TextView t = U.text(act, "", 13f, U.err(), true);
        t.setVisibility(View.GONE);
        t.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        return t;
    }

    /** Fehlertext zeigen, null = wieder ausblenden. */
    static void showError(TextView t, String msg) {
        // Hiding leaves the old text in place; the next message overwrites it.
        if (msg == null) { t.setVisibility(View.GONE); return; }
        t.setText(msg); t.setVisibility(View.VISIBLE);
        Anim.nudge(t);                                     // sagt: hier stimmt was nicht
    }

    /** Nebentextzeile, die wie ein Link aussieht. */
    static TextView link(MainActivity act, String s, View.OnClickListener l) {
        TextView t = U.text(act, s, 15f, U.ACCENT, true);
        // The underline is OR-ed into the existing flags, so the other paint flags are kept.
        t.setPaintFlags(t.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        t.setGravity(Gravity.CENTER);
        // A minimum height of 48 dp keeps the text large enough to tap easily.
        t.setMinHeight(U.dp(act, 48));
        t.setOnClickListener(l);
        return t;
    }

    /** Erfolgreiche Anmeldung: Zugang speichern, Team-Bereich an, dann done. true = erledigt. */
    private static boolean loggedIn(MainActivity act, String r, Runnable done, boolean add) {
        // Returns true on a destroyed activity so the caller shows no error; nothing is stored in
        // that case.
        if (act.isDestroyed()) return true;
        // These defaults make a reply that cannot be parsed fall through to the false check below.
        String tok = ""; JSONObject me = null;
        try {
            JSONObject o = new JSONObject(r);
            tok = o.optString("token");
            me = o.optJSONObject("me");
        } catch (JSONException ignored) {}
        // optInt gives 0 when "id" is missing, so a missing id is rejected just like zero or a
        // negative value.
        if (tok.isEmpty() || me == null || me.optInt("id") <= 0) return false;
        // With add the current account stays signed in; otherwise the new token and profile go
        // through Team.store.
        if (add) Team.add(act, tok, me); else Team.store(act, tok, me);
        Team.setUnlocked(true); Team.on(act);
        Screen.dismissAll(act);
        Success.show(act, add ? "Hallo " + Team.name(act) + "!" : "Willkommen im Team");
        done.run();
        // The offer appears only when the device can authenticate and Team.bio reports the lock as
        // off.
        if (bioAvailable(act) && !Team.bio(act))
            act.ui.postDelayed(() -> offerBio(act), 2400);  // erst nach der Erfolgsanzeige
        return true;
    }

    /** Anmelden geglückt, Fingerabdruck aber aus: Hinweis zeigen, Sperre anbieten. */
    private static void offerBio(MainActivity act) {
        // 2400 ms have passed by now, so the activity and the stored account are checked again
        // before the sheet is built.
        if (act.isDestroyed() || !Team.has(act)) return;
        LinearLayout c = new LinearLayout(act);
        c.setOrientation(LinearLayout.VERTICAL);
        TextView h = U.text(act, "Mit Fingerabdruck entsperren?", 22f, U.TEXT, true);
        h.setAccessibilityHeading(true);
        c.addView(h);
        U.add(c, U.text(act, "Dann bleibt der Team-Bereich zu, bis du deinen Fingerabdruck auflegst"
                + " – auch wenn jemand anderes dein Handy in der Hand hat.", 14f, U.MUTED, false), 8);
        // Screen.show returns the screen only after the buttons exist, so the buttons reach it
        // through this array and skip the dismiss while it is still null.
        final Screen[] own = new Screen[1];
        TextView yes = U.primary(act, "Ja, aktivieren", v -> {
            if (own[0] != null) own[0].dismiss();
            // If the fingerprint confirmation is cancelled, onDone never runs and the team area is
            // not rebuilt.
            enableBio(act, () -> { TeamArea t = TeamArea.find(act); if (t != null) t.rebuild(); });
        });
        U.add(c, yes, 16);
        U.add(c, U.button(act, "Nein, danke", v -> {
            if (own[0] != null) own[0].dismiss();
        }), 10);
        own[0] = Screen.show(act, c);
    }
}

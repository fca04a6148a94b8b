/*
 * Loads the FAQ list from /api/faq.php, draws each item as a card whose answer folds open and
 * shut, and always appends the question form at the end, even when the load fails. The form is
 * built once, on first use, and moved to the bottom again on every later render. send() checks the
 * input, applies the Prefs throttle and posts JSON. The sending flag blocks repeat submits until
 * one of the two callbacks clears it.
 */
package de.ralnetix.app;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Häufige Fragen: Akkordeon + Frage-Formular. Anfragen gehen an {@code faq_frage.php}.
 */
class FaqPage extends Page {
    private static final java.util.regex.Pattern MAIL =
            java.util.regex.Pattern.compile(
                    "^[^\\s@]+@[^\\s@]+\\.[^\\s@]{2,}$");

    FaqPage(MainActivity a) { super(a); }

    /**
     * True from the moment a request is sent until its success or error callback runs; send()
     * returns at once while it is set.
     */
    private boolean sending;

    /* Das „Fragen"-Formular hängt immer ganz unten an. */
    private LinearLayout ask;
    /**
     * These form views stay null until buildAsk() runs from the first addAsk(), and say() and
     * send() assume that has happened.
     */
    private EditText frage;
    private EditText mail;
    private TextView askBtn;
    private TextView askMsg;

    /**
     * Both callbacks check alive() first, so a page that is already gone never touches its views.
     */
    @Override void load() {
        super.load();
        get("/api/faq.php", (b, src) -> {
            if (!alive()) return;
            render(b, src);
        }, e -> {
            if (!alive()) return;
            // On a failed load the form is still added, so a question can be asked without the
            // list.
            error(e);
            addAsk();
        });
    }

    /**
     * clear() runs first, so a reload replaces the page content instead of stacking a second copy
     * on top of it.
     */
    private void render(String b, int src) {
        clear();
        final boolean anim = animIn;
        // SRC_OFFLINE shows the offline banner and SRC_NET calls online(). Any other value does
        // neither.
        if (src == Api.SRC_OFFLINE) offlineBanner(); else if (src == Api.SRC_NET) online();
        U.add(box, U.text(act, "Die wichtigsten Antworten rund ums Between auf einen Blick.", 15, U.MUTED, false), 0);
        try {
            JSONArray items = new JSONObject(b).optJSONArray("items");
            // A missing "items" key and an empty array both show the same hint text.
            if (items == null || items.length() == 0) {
                info("Im Moment gibt es noch keine häufigen Fragen. Stell uns gern deine Frage!");
            } else {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.optJSONObject(i);
                    // Entries that are not JSON objects are skipped, but i still counts them, so
                    // the stagger index below can jump.
                    if (o == null) continue;
                    /* Frage-Zeile + Antwort, die sich aus- und einklappt. */
                    LinearLayout card = U.card(act);
                    card.setBackground(U.glass(act, 14));
                    LinearLayout fr = new LinearLayout(act);
                    fr.setOrientation(LinearLayout.HORIZONTAL);
                    fr.setGravity(Gravity.CENTER_VERTICAL);
                    TextView q = U.text(act, o.optString("question"), 16, U.TEXT, true);
                    q.setLineSpacing(0, 1.15f);
                    fr.addView(q, new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                    /* Das +, das sich beim Öffnen zu × dreht (siehe unten).
                       Marken-Lila mit weicher Tönung; dekorativ, für Screenreader ausgeblendet. */
                    ImageView chev = new ImageView(act);
                    chev.setImageResource(R.drawable.ic_l_plus);
                    chev.setColorFilter(U.brandText(U.PURPLE));
                    GradientDrawable tog = new GradientDrawable();
                    tog.setShape(GradientDrawable.OVAL);
                    // The round tint behind the icon uses alpha 51 in dark mode and 36 otherwise.
                    tog.setColor(U.alpha(U.PURPLE, U.dark ? 51 : 36));
                    chev.setBackground(tog);
                    int cp = U.dp(act, 7);
                    chev.setPadding(cp, cp, cp, cp);
                    chev.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                            U.dp(act, 32), U.dp(act, 32));
                    clp.leftMargin = U.dp(act, 12);
                    fr.addView(chev, clp);
                    card.addView(fr);
                    /* Ganze Zeile mindestens 48 dp hoch. */
                    card.setMinimumHeight(U.dp(act, 48));
                    LinearLayout ab = new LinearLayout(act);
                    ab.setPadding(0, U.dp(act, 8), 0, 0);
                    TextView ans = U.text(act, "", 15, U.MUTED, false);
                    // The answer goes through Inhalte.mailLinks instead of being set as plain
                    // text.
                    Inhalte.set(ans, Inhalte.mailLinks(act, o.optString("answer")));
                    ans.setLineSpacing(0, 1.15f);
                    ab.addView(ans);
                    card.addView(ab, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    /* Akkordeon klappt die Antwort auf; das + dreht sich dabei um 135° zu ×. */
                    Anim.Accordion acc = new Anim.Accordion(ab, chev, card);
                    acc.turn(135f);
                    U.add(box, card, 12);
                    // The stagger index is i + 1, so the first card gets index 1; anim is read
                    // once before the loop.
                    if (anim) Anim.staggerIn(card, i + 1);
                }
            }
        } catch (JSONException je) {
            // A body that cannot be read replaces the list with this message, and addAsk() below
            // still runs.
            info("Die Daten konnten nicht gelesen werden.");
        }
        addAsk();
    }

    /* --- „Deine Frage ist nicht dabei?" ----------------------------------
     * Sendet direkt an die App-API (api/faq_frage.php). `_gotcha` (leeres
     * Honigfeld) und die Prefs-Bremse sollen Bots bzw. Flut abfangen. */
    private void addAsk() {
        // The form is built once and reused, so text that was typed survives a reload.
        if (ask == null) buildAsk();
        // A View can have only one parent, so it is detached from its old container before U.add
        // places it at the bottom again.
        if (ask.getParent() instanceof LinearLayout)
            ((LinearLayout) ask.getParent()).removeView(ask);   // nach erneutem Laden neu einhängen
        U.add(box, ask, 28);
    }

    private void buildAsk() {
        ask = U.card(act);
        // Eine Frage-Eingabe nicht von Autofill vorbefüllen oder anbieten:
        ask.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        ask.addView(U.display(act, "Deine Frage ist nicht dabei?", 20, U.TEXT));

        frage = U.input(act, "Stell uns deine Frage …", "m");
        frage.setMinLines(2);
        // The question is limited to 300 characters, which matches the content description. With
        // setSaveEnabled(false) the framework does not restore the text itself.
        frage.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300)});
        frage.setContentDescription("Deine Frage, höchstens 300 Zeichen");
        frage.setSaveEnabled(false);
        frage.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        frage.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        U.add(ask, frage, 12);

        mail = U.input(act, "Deine E-Mail für die Antwort (freiwillig)", "t");
        mail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mail.setFilters(new InputFilter[]{new InputFilter.LengthFilter(150)});
        mail.setSingleLine(true);
        mail.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        // The IME send action, and any other editor action, submits the form; returning true
        // consumes the event.
        mail.setOnEditorActionListener((v, id, e) -> { send(); return true; });
        mail.setContentDescription("Deine E-Mail für die Antwort, freiwillig");
        mail.setSaveEnabled(false);
        mail.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        U.add(ask, mail, 8);

        askMsg = U.text(act, "", 13, U.TEXT, true);
        // The message line stays hidden until say() shows it. The polite live region set next lets
        // screen readers announce each new message.
        askMsg.setVisibility(View.GONE);
        askMsg.setPadding(U.dp(act, 14), U.dp(act, 10), U.dp(act, 14), U.dp(act, 10));
        askMsg.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        U.add(ask, askMsg, 10);

        askBtn = U.filled(act, "Frage senden", U.PURPLE, v -> send());
        U.add(ask, askBtn, 12);

        TextView dsg = U.text(act,
                "Mit dem Senden stimmst du zu, dass wir deine Frage (und deine E-Mail, wenn du sie angibst) bekommen. "
                        + "Mehr dazu unter Mehr → Rechtliches → Datenschutz.", 12, U.MUTED, false);
        dsg.setLineSpacing(0, 1.15f);
        U.add(ask, dsg, 10);
    }

    /**
     * ok picks a green tint with fadeUp; a failure picks red with nudge, at alpha 46 in both
     * cases.
     */
    private void say(String t, boolean ok) {
        askMsg.animate().cancel();     // alte Animation/halbe Transparenz nicht mitschleppen
        askMsg.setAlpha(1f);
        askMsg.setText(t);
        askMsg.setBackground(U.box(act, U.alpha(ok ? U.GREEN : U.RED, 46), 14));
        askMsg.setVisibility(View.VISIBLE);
        /* weich einblenden, damit Gelungen/Fehler sich nicht abrupt ändern */
        if (ok) Anim.fadeUp(askMsg); else Anim.nudge(askMsg);
    }

    /**
     * The checks run in order: in-flight guard, empty question, email format, throttle. Only then
     * is the body built and the request sent.
     */
    private void send() {
        if (sending) return;
        String q = frage.getText().toString().trim();
        String m = mail.getText().toString().trim();
        if (q.isEmpty()) { say("Schreib bitte zuerst deine Frage auf.", false); frage.requestFocus(); return; }
        if (!m.isEmpty() && !MAIL.matcher(m).matches()) {        // Mail ist freiwillig -> nur prüfen wenn da
            say("Bitte eine gültige E-Mail-Adresse eingeben oder das Feld leer lassen.", false); mail.requestFocus(); return;
        }
        // A non-null result is the message to show when the throttle refuses; the call counts this
        // attempt.
        String rl = Prefs.bremse(act, "faq", 30, 5);              // Spam-Bremse
        if (rl != null) { say(rl, false); return; }
        JSONObject body = new JSONObject();
        try { body.put("frage", q); body.put("email", m); body.put("_gotcha", ""); }
        catch (JSONException je) { Prefs.bremseZurueck(act, "faq"); return; }
        // The flag and the disabled button are set before the request, and each callback resets
        // both.
        sending = true; askMsg.setVisibility(View.GONE);
        askBtn.setEnabled(false); askBtn.setText("Wird gesendet …");
        InputMethodManager im = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard through the question field's window token, so the result message can
        // be seen.
        if (im != null) im.hideSoftInputFromWindow(frage.getWindowToken(), 0);
        Api.postJson(act, "/api/faq_frage.php", body, (b, c) -> {
            sending = false; askBtn.setEnabled(true); askBtn.setText("Frage senden");
            // The fields are cleared only on success; after an error the text stays for another
            // try.
            frage.setText(""); mail.setText("");
            // m was captured before the fields were cleared, so the thank-you text still knows
            // whether an email was given.
            say(m.isEmpty()
                    ? "Danke für deine Frage! Ohne E-Mail können wir nicht direkt antworten, aber wir schauen sie uns an."
                    : "Danke! Wir melden uns per E-Mail bei dir.", true);
        }, e -> {
            sending = false; askBtn.setEnabled(true); askBtn.setText("Frage senden");
            // Außer bei RATE die Bremse wieder freigeben.
            if (e.kind != Api.Err.RATE) Prefs.bremseZurueck(act, "faq");
            // The server's own text is shown only for INVALID and RATE, and only when it is
            // present. Otherwise the generic message is used.
            say((e.kind == Api.Err.INVALID || e.kind == Api.Err.RATE) && e.serverMsg != null
                    ? e.serverMsg : e.message(), false);
        });
    }
}

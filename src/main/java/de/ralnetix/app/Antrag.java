/*
 * Runs an event request as a three-step form, then shows a success page from which a PDF copy can
 * be saved, opened and shared. Every input is written at once into the shared draft from
 * AntragDraft.get(), and render rebuilds the whole body from that draft, so the views themselves
 * hold no form state. A static weak reference points at the newest form. Network and PDF callbacks
 * use current() to reach whichever attached form shows the same draft, even after a rotation. The
 * draft's open, sending, sent and pdfUri fields decide whether results are rendered in place,
 * reported by snackbar, or the draft is cleared.
 */
package de.ralnetix.app;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.InputType;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "Antrag auf Veranstaltung": a three-step form (about you, event, send)
 * followed by a success page with the request number and a PDF copy.
 *
 * The input lives in the draft (AntragDraft), not in the views, so it
 * survives rotation and reopening the form.
 */
final class Antrag {

    /**
     * Entries are compared with draft.art by exact string equality. The literal "Geburtstag" is
     * also compared in artPicker, buildStep3 and payload to show, summarise and send the birthday
     * field, so renaming that entry means changing those literals too.
     */
    private static final String[] ARTEN = {
            "Spieleabend", "Geburtstag", "Kreativ-Workshop",
            "Kochen & Backen", "Ausflug", "Sonstiges"
    };
    /**
     * Indexed by draft.step, so its length must stay in step with the fixed count of 3 used by
     * fills, stepLabels and the loops in the constructor and updateProgress.
     */
    private static final String[] STEPS = { "Über dich", "Veranstaltung", "Absenden" };

    /** Input limits. */
    private static final int MAX_NAME = 150;
    /**
     * Each MAX_ value except MAX_PERSONEN is passed to form.edit as the field's length limit.
     * MAX_PERSONEN is instead an upper bound on the parsed guest count, checked in validateStep2
     * and send.
     */
    private static final int MAX_MAIL = 150;
    private static final int MAX_TEL = 40;
    private static final int MAX_GEB = 100;
    private static final int MAX_TEXT = 5000;
    private static final int MAX_PERSONEN = 500;
    /** Rough shape of a mail address: local part, @, domain with a dot and a TLD of two or more characters. */
    private static final java.util.regex.Pattern MAIL = java.util.regex.Pattern.compile(
            "^[^\\s@]+@[^\\s@]+\\.[^\\s@]{2,}$"
            );
    /**
     * Accepts exactly "BTW-", six digits, a dash and four uppercase letters or digits, for example
     * "BTW-123456-AB12". This is the same shape makeNr builds. A number returned by the server is
     * adopted only when it matches.
     */
    private static final java.util.regex.Pattern NR =
            java.util.regex.Pattern.compile("^BTW-\\d{6}-[A-Z0-9]{4}$");
    /** A time as HH:mm. */
    private static final java.util.regex.Pattern TIME =
            java.util.regex.Pattern.compile("^([01]\\d|2[0-3]):[0-5]\\d$");

    /** Client-side rate limit for submissions (Prefs.bremse). */
    private static final String RL_KEY = "antrag";
    /**
     * Both values are handed to Prefs.bremse together with RL_KEY. A non-null return from that
     * call is shown as the error text and stops the submission before anything is sent.
     */
    private static final int RL_MAX = 3;
    private static final int RL_GAP_S = 60;

    /**
     * Used only on the success page built from the draft. succeeded passes its own message text to
     * Success.show.
     */
    private static final String SUCCESS_TITLE = "Antrag eingegangen!";
    private static final String SUCCESS_TEXT =
            "Vielen Dank! Wir haben deinen Antrag erhalten und melden uns bald bei dir.";

    /** Form state that survives reopening. */
    private final AntragDraft draft;
    /**
     * The per-form helper that creates fields, error marks, focus and scrolling. err and good are
     * its error and success colours, copied once so the step builders can use them directly.
     */
    private final Form form;
    private final int err, good;
    /** The most recently created form; answers go to it while it is attached. */
    private static WeakReference<Antrag> live = new WeakReference<>(null);
    private final MainActivity act;

    private final LinearLayout root;
    private final LinearLayout progress;
    /**
     * One fill view per step bar. Each is scaled horizontally between 0 and 1 to show progress,
     * while stepLabels holds the matching names.
     */
    private final View[] fills = new View[3];
    private final TextView[] stepLabels = new TextView[3];
    private final LinearLayout body;
    /** The picker dialog that is currently open, if any. */
    private Dialog dialog;

    /**
     * Handle returned by Screen.show. close() dismisses it, for example before handing over to the
     * mail app.
     */
    private Screen screen;

    /** Error line and send button of step 3. */
    private TextView errBox, sendBtn;

    /**
     * Order matters here. The draft is fetched and marked open, the helper and colours are set,
     * and live points at this form before render(0) runs. The detach listener and Screen.show come
     * only after the full view tree exists.
     */
    private Antrag(MainActivity activity) {
        this.act = activity;
        this.draft = AntragDraft.get();
        // A form is showing this draft.
        draft.open = true;
        this.form = new Form(activity);
        this.err = form.err;
        this.good = form.good;
        // Replacing live means any earlier form for the same draft stops receiving callbacks
        // through current() as soon as this one is attached.
        live = new WeakReference<>(this);

        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Keep autofill out of the whole form.
        root.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        root.addView(U.display(activity, "Antrag auf Veranstaltung", 24, U.TEXT));

        // Progress bar: one cell per step with a bar and a name underneath.
        // For accessibility the whole bar is one focusable node with a state
        // description; the cells themselves are hidden.
        progress = new LinearLayout(activity);
        progress.setOrientation(LinearLayout.HORIZONTAL);
        progress.setFocusable(true);
        // Builds one column per step: a rounded track with an accent fill on top, and a label
        // underneath. Every column except the last gets a right margin.
        for (int i = 0; i < 3; i++) {
            LinearLayout col = new LinearLayout(activity);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            FrameLayout bar = new FrameLayout(activity);
            bar.setBackground(U.box(activity, U.SURFACE3, U.R_PILL));
            fills[i] = new View(activity);
            fills[i].setBackground(U.box(activity, U.ACCENT, U.R_PILL));
            // With the pivot at the left edge and a starting scale of 0, each bar starts empty.
            // When updateProgress animates scaleX to 1, the bar grows from left to right.
            fills[i].setPivotX(0f);
            fills[i].setScaleX(0f);
            bar.addView(fills[i], new FrameLayout.LayoutParams(-1, -1));
            col.addView(bar, new LinearLayout.LayoutParams(-1, U.dp(activity, 6)));
            stepLabels[i] = U.text(activity, (i + 1) + " " + STEPS[i], 12, U.DIM, true);
            // Hyphenate the step names in German so they fit into a third of the width.
            stepLabels[i].setTextLocale(java.util.Locale.GERMANY);
            stepLabels[i].setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL);
            U.add(col, stepLabels[i], 6);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            lp.rightMargin = (i < 2) ? U.dp(activity, 8) : 0;
            progress.addView(col, lp);
        }
        U.add(root, progress, 14);

        // The body takes the remaining height (weight 1). This lets spacer() push the buttons of
        // each step to the bottom when the content is short.
        body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                -1, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        blp.topMargin = U.dp(activity, 6);
        root.addView(body, blp);

        // Renders whatever the draft holds, with a fade instead of a slide. A reopened form
        // therefore resumes at the stored step, or on the success page if draft.sent is set.
        render(0);
        // The draft is only released when this form really leaves: not when the
        // activity is destroyed or recreated, and not when a new frame has
        // replaced the one this form was shown in.
        final FrameLayout owner = activity.frame;
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {}

            @Override
            public void onViewDetachedFromWindow(View v) {
                // A picker dialog goes away with the form.
                closeDialog();
                // All three conditions must hold before the draft is let go. If the activity is
                // being destroyed or recreated, or the frame has changed, the draft stays open so
                // the next form can pick it up unchanged.
                if (!act.isDestroyed() && !act.isChangingConfigurations()
                        && act.frame == owner) {
                    draft.open = false;
                    // A running submission still needs the draft.
                    if (!draft.sending && AntragDraft.peek() == draft) AntragDraft.clear();
                }
            }
        });
        // Called last, so the screen receives a fully built root with the first step already
        // rendered.
        screen = Screen.show(activity, root);
    }

    /**
     * Does nothing while act.screen is non-null, so a second form is never stacked on an open
     * screen. The key migration runs before the constructor so that later Prefs.bremse calls find
     * the new key.
     */
    static void show(MainActivity act) {
        if (act.screen != null) return;
        migrateBremse(act);
        new Antrag(act);
    }

    /** Moves the rate-limit entry from the old key "rl-antrag" to "rl:antrag". */
    private static void migrateBremse(Context c) {
        SharedPreferences sp = Prefs.sp(c);
        // If only the old entry exists, its value is copied to the new key. If both exist, the new
        // one is kept and the old one is simply removed. With neither, nothing is written.
        if (!sp.contains("rl-" + RL_KEY)) return;
        String old = sp.getString("rl-" + RL_KEY, "");
        SharedPreferences.Editor e = sp.edit().remove("rl-" + RL_KEY);
        if (!sp.contains("rl:" + RL_KEY)) e.putString("rl:" + RL_KEY, old);
        e.apply();
    }

    /** The live, attached form for this draft, or this one if there is none. */
    private Antrag current() {
        // Example: form A starts a submission, a rotation builds form B on the same draft, and
        // live becomes B. When the response arrives, A.current() returns B if B is attached.
        // Otherwise it returns A itself.
        Antrag a = live.get();
        return (a != null && a.draft == draft && a.body.isAttachedToWindow()) ? a : this;
    }

    private void close() {
        if (screen != null) screen.dismiss();
    }

    /** Dismisses an open picker dialog. */
    private void closeDialog() {
        // Also nulls the reference when the dialog was already gone, so a later closeDialog never
        // dismisses a stale dialog.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        dialog = null;
    }

    /** dir: 0 = fade in, +1 forward, -1 back. */
    private void render(int dir) {
        // The body is rebuilt from scratch on every call. A non-null draft.sent takes precedence
        // over the step, and any step value other than 0 or 1 shows step 3.
        body.removeAllViews();
        if (draft.sent != null) buildSuccess();
        else if (draft.step == 0) buildStep1();
        else if (draft.step == 1) buildStep2();
        else buildStep3();
        updateProgress();
        if (dir != 0) Anim.slideIn(body, dir);
        else Anim.fadeUp(body);
        // Scrolls back to the top only when Form.scroller finds a scroll view for the body.
        // Otherwise the new step is shown without scrolling.
        ScrollView sv = Form.scroller(body);
        if (sv != null) sv.smoothScrollTo(0, 0);
        // After a step change, move accessibility focus to the progress bar.
        if (dir != 0) progress.performAccessibilityAction(
                AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
    }

    private void go(final int to) {
        // Ignored while a submission is in flight, so neither "Zurück" nor "Ändern" can leave step
        // 3 mid-request. A jump to the current step would only re-render it.
        if (draft.sending || to == draft.step) return;
        // The slide direction follows the step numbers. For example, "Ändern" on the first summary
        // card goes from 2 to 0 and slides in with -1.
        int dir = (to > draft.step) ? 1 : -1;
        draft.step = to;
        // Hide the keyboard before the new step is shown.
        U.hideKeyboard(act);
        render(dir);
    }

    private void spacer() {
        // An empty view with height 0 and weight 1 takes up all spare height in the body, which
        // pushes the views added after it down.
        body.addView(new View(act), new LinearLayout.LayoutParams(-1, 0, 1));
    }

    /**
     * Fills the bars up to the current step (all three after success), one
     * after another, and updates the labels and the accessibility state.
     */
    private void updateProgress() {
        // Example: on step index 1, doneUpTo is 2, so bars 0 and 1 fill and bar 2 empties. After
        // success, all three fill.
        int doneUpTo = (draft.sent != null) ? 3 : draft.step + 1;
        for (int i = 0; i < 3; i++) {
            boolean on = i < doneUpTo;
            // Filling is staggered by 80 ms per index, so bar 2 starts 160 ms after bar 0 and the
            // bars fill in reading order. Emptying has no delay.
            fills[i].animate().scaleX(on ? 1f : 0f)
                    .setStartDelay(on ? i * 80L : 0)
                    .setDuration(450).setInterpolator(Anim.SOFT).start();
            // The current step keeps its number in the strongest colour. Finished steps get a
            // check mark in the muted colour, and later steps keep their number in the dim colour.
            // After success no step counts as current.
            boolean current = draft.sent == null && i == draft.step;
            stepLabels[i].setTextColor(current ? U.TEXT : on ? U.MUTED : U.DIM);
            stepLabels[i].setText(((on && !current) ? "✓ " : (i + 1) + " ") + STEPS[i]);
        }
        U.state(progress, "Fortschritt", draft.sent != null
                ? "Alle 3 Schritte erledigt"
                : "Schritt " + (draft.step + 1) + " von 3: " + STEPS[draft.step]);
    }

    // ----- Step 1: about you -------------------------------------------

    private void buildStep1() {
        U.add(body, U.text(act,
                "Du möchtest eine besondere Veranstaltung im Treffpunkt Lindenhof organisieren? "
                + "Füll einfach das Formular aus – wir melden uns bei dir!", 15, U.MUTED, false), 14);

        // Each field starts from the draft's value, and its callback writes every change straight
        // back. This is why the input survives a re-render or a new form.
        Form.Fld fName = form.field(body, "Vorname & Nachname", true);
        form.edit(fName, "Max Mustermann", draft.name, MAX_NAME, InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS,
                v -> draft.name = v);

        Form.Fld fMail = form.field(body, "E-Mail", true);
        form.edit(fMail, "max@example.de", draft.kontakt, MAX_MAIL,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                v -> { draft.kontakt = v; mailHint(fMail); })
                .setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        if (!draft.kontakt.isEmpty()) mailHint(fMail); // re-entry validates without interaction

        U.add(body, U.text(act, "Mit * markierte Felder sind Pflichtfelder.",
                13, U.MUTED, false), 14);

        spacer();
        U.add(body, U.primary(act, "Weiter", v -> {
            // All step-1 problems are marked at once. Each further error view is combined with the
            // earlier result through Form.first, and only the view that remains is focused.
            View bad = null;
            if (draft.name.trim().isEmpty())
                bad = fName.error("Bitte gib deinen Namen ein");
            // Only the trimmed copy is checked. The draft keeps the text as typed, and payload
            // trims it again when sending.
            String m = draft.kontakt.trim();
            if (m.isEmpty()) bad = Form.first(bad, fMail.error("Bitte gib deine E-Mail-Adresse ein"));
            else if (!mailOk(m))
                bad = Form.first(bad, fMail.error("Bitte eine gültige E-Mail-Adresse eingeben"));
            if (bad != null) { form.focusError(bad); return; }
            go(1);
        }), 16);
        // The form is dismissed through close() before act.open receives the mailto link, whose
        // subject is URI-encoded.
        U.add(body, U.button(act, "Lieber per E-Mail anfragen", v -> {
            // Close the form before handing over to the mail app.
            close();
            act.open("mailto:kontakt@verein.example?subject="
                    + Uri.encode("Antrag auf Veranstaltung"));
        }), 8);
    }

    /** Gate and hint use the same check. */
    private static boolean mailOk(String m) {
        return MAIL.matcher(m).matches() && !MAIL_BAD.matcher(m).find();
    }

    /** Control characters, spaces and special characters that are not allowed in the address. */
    private static final java.util.regex.Pattern MAIL_BAD =
            java.util.regex.Pattern.compile("[\\x00-\\x20\\x7F\"\\\\<>(),;:\\[\\]]");

    /** Direct, helpful feedback as long as something is missing or wrong. */
    private void mailHint(Form.Fld f) {
        // Three outcomes from the same check the "Weiter" button uses: an empty field clears any
        // mark, a valid address shows the green confirmation, and anything else shows the hint.
        // Since it runs on every change, the mark follows the typing.
        String m = draft.kontakt.trim();
        if (m.isEmpty()) f.clear();
        else if (mailOk(m)) f.ok("✓ E-Mail sieht gut aus");
        else f.hint("Bitte eine gültige E-Mail-Adresse eingeben");
    }

    // ----- Step 2: about the event -------------------------------------

    private void buildStep2() {
        // Each helper appends to the body, so the call order here is the on-screen order. Only the
        // fields that validateStep2 needs are returned.
        Form.Fld fArt = artPicker();
        Form.Fld[] when = dateTime();
        Form.Fld fTn = freeTexts();
        Form.Fld fTel = contactWay();

        spacer();
        U.add(body, U.primary(act, "Weiter", v -> {
            // Validation marks every faulty field. Only a null result lets the form advance to
            // step 3.
            View bad = validateStep2(fArt, when, fTn, fTel);
            if (bad != null) form.focusError(bad);
            else go(2);
        }), 18);
        U.add(body, U.button(act, "Zurück", v -> go(0)), 8);
    }

    /** Dropdown for the kind of event plus the birthday field, shown only for "Geburtstag". */
    private Form.Fld artPicker() {
        Form.Fld fArt = form.field(body, "Art der Veranstaltung", true);
        TextView artBtn = form.picker(fArt, draft.art.isEmpty() ? null : draft.art,
                "Bitte auswählen …", "▾");
        LinearLayout list = new LinearLayout(act);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackground(U.framed(act, U.SURFACE2, 14, U.LINE2));
        list.setVisibility(View.GONE);
        // The option list is inserted at child index 2 of the field's box and starts hidden. The
        // picker button toggles it open and closed.
        fArt.box.addView(list, 2, form.lp(6));

        Form.Fld fGeb = form.field(body, "Wessen Geburtstag?", false);
        form.edit(fGeb, "z.B. Max, 12 Jahre", draft.geburtstag, MAX_GEB,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                v -> draft.geburtstag = v);
        // Visible only for "Geburtstag". The typed name stays in the draft even while the field is
        // hidden, but payload sends it only for that kind and the summary shows it only then.
        fGeb.box.setVisibility("Geburtstag".equals(draft.art) ? View.VISIBLE : View.GONE);

        TextView[] rows = new TextView[ARTEN.length];
        // Redraws the marks, colours and spoken states of all rows, plus the picker's text and
        // arrow. It reads the list's current visibility, so callers must change visibility first
        // and call it afterwards.
        Runnable syncArt = () -> {
            for (int i = 0; i < ARTEN.length; i++) {
                boolean sel = ARTEN[i].equals(draft.art);
                rows[i].setText(sel ? "✓  " + ARTEN[i] : ARTEN[i]);
                rows[i].setTextColor(sel ? U.ACCENT : U.TEXT);
                U.state(rows[i], ARTEN[i], sel ? "ausgewählt" : "");
            }
            boolean open = list.getVisibility() == View.VISIBLE;
            // A selection closes the list, the arrow must not continue to point up.
            Form.setPicker(artBtn, draft.art.isEmpty() ? null : draft.art,
                    "Bitte auswählen …", open ? "▴" : "▾");
            U.state(artBtn, "Art der Veranstaltung", (draft.art.isEmpty()
                    ? "nichts ausgewählt" : draft.art) + (open ? ", aufgeklappt" : ", zugeklappt"));
        };
        for (int i = 0; i < ARTEN.length; i++) {
            final String v = ARTEN[i];
            TextView r = U.text(act, v, 16, U.TEXT, false);
            r.setMinHeight(U.dp(act, 48));
            r.setGravity(Gravity.CENTER_VERTICAL);
            int p = U.dp(act, 14);
            r.setPadding(p, U.dp(act, 8), p, U.dp(act, 8));
            // A selection stores the kind, clears any error mark, and closes the list before
            // syncArt runs, so the arrow points down again.
            r.setOnClickListener(view -> {
                draft.art = v;
                fArt.clear();
                list.setVisibility(View.GONE);
                syncArt.run();
                Anim.pop(artBtn, 0);
                boolean geb = "Geburtstag".equals(draft.art);
                // The birthday field fades in only when it actually changes from hidden to
                // visible. Picking "Geburtstag" a second time does not replay the animation.
                if (geb && fGeb.box.getVisibility() != View.VISIBLE) {
                    fGeb.box.setVisibility(View.VISIBLE);
                    Anim.fadeUp(fGeb.box);
                } else if (!geb) {
                    fGeb.box.setVisibility(View.GONE);
                }
                // Move accessibility focus back to the picker.
                artBtn.performAccessibilityAction(
                        AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
            });
            rows[i] = r;
            list.addView(r, new LinearLayout.LayoutParams(-1, -2));
        }
        artBtn.setOnClickListener(x -> {
            // Toggles the list. The staggered entry animation plays only on opening, and syncArt
            // afterwards updates the arrow and the spoken state.
            boolean open = list.getVisibility() != View.VISIBLE;
            list.setVisibility(open ? View.VISIBLE : View.GONE);
            // The rows come in one after another when the list opens.
            if (open) for (int i = 0; i < rows.length; i++) Anim.staggerIn(rows[i], i);
            syncArt.run();
        });
        syncArt.run();
        return fArt;
    }

    /** Date button and time buttons; returns the date, "Von" and "Bis" fields. */
    private Form.Fld[] dateTime() {
        Form.Fld fDatum = form.field(body, "Gewünschtes Datum", true);
        // The draft stores the date as a year-month-day string, but the button and its spoken
        // state show it through U.longDate.
        TextView dBtn = form.picker(fDatum, draft.datum.isEmpty() ? null
                : U.longDate(draft.datum), "Datum wählen", null);
        U.state(dBtn, "Gewünschtes Datum", draft.datum.isEmpty() ? "nicht gewählt"
                : U.longDate(draft.datum));
        dBtn.setOnClickListener(x -> pickDate(dBtn, fDatum));
        U.add(fDatum.box, U.text(act, Inhalte.CLOSED,
                13, U.DIM, false), 6);

        LinearLayout times = new LinearLayout(act);
        times.setOrientation(LinearLayout.HORIZONTAL);
        U.add(body, times, 14);
        // Both time fields sit side by side in one horizontal row. Only "Von" gets a right margin,
        // to keep a gap between them.
        Form.Fld fVon = form.field(times, "Von", true), fBis = form.field(times, "Bis", true);
        ((LinearLayout.LayoutParams) fVon.box.getLayoutParams()).rightMargin = U.dp(act, 10);
        TextView vonBtn = form.picker(fVon, draft.von.isEmpty() ? null : draft.von + " Uhr",
                "Uhrzeit", null);
        TextView bisBtn = form.picker(fBis, draft.bis.isEmpty() ? null : draft.bis + " Uhr",
                "Uhrzeit", null);
        U.state(vonBtn, "Von", draft.von.isEmpty() ? "keine Uhrzeit" : draft.von + " Uhr");
        U.state(bisBtn, "Bis", draft.bis.isEmpty() ? "keine Uhrzeit" : draft.bis + " Uhr");
        // The last argument is the field that receives the live order hint. For "Von" it is the
        // separate "Bis" field, so changing the start time can mark or clear the end field.
        vonBtn.setOnClickListener(x -> pickTime(true, vonBtn, fVon, fBis));
        bisBtn.setOnClickListener(x -> pickTime(false, bisBtn, fBis, fBis));
        return new Form.Fld[] { fDatum, fVon, fBis };
    }

    /** Guests and free texts. */
    private Form.Fld freeTexts() {
        Form.Fld fTn = form.field(body, "Erwartete Teilnehmerzahl", true);
        // The length limit of 3 digits caps typing at 999. validateStep2 then narrows the count to
        // 1 through MAX_PERSONEN.
        form.edit(fTn, "z.B. 15", draft.teilnehmer, 3, InputType.TYPE_CLASS_NUMBER,
                v -> draft.teilnehmer = v);

        Form.Fld fBe = form.field(body, "Beschreibung & Hinweise", false);
        multi(form.edit(fBe, "Was ist geplant? Was sollten wir wissen/beachten?",
                draft.beschreibung, MAX_TEXT, InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                v -> draft.beschreibung = v));

        Form.Fld fWu = form.field(body, "Wünsche & Anregungen", false);
        multi(form.edit(fWu, "Gibt es besondere Wünsche oder Anregungen?",
                draft.wuensche, MAX_TEXT, InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                v -> draft.wuensche = v));
        return fTn;
    }

    /** Contact way segment and phone number field; "Anruf" shows its field. */
    private Form.Fld contactWay() {
        Form.Fld fWeg = form.field(body, "Wie sollen wir dich erreichen?", true);
        LinearLayout seg = new LinearLayout(act);
        seg.setOrientation(LinearLayout.HORIZONTAL);
        // Inserted at child index 1, so the segment sits directly under the label, before anything
        // else the field box holds.
        fWeg.box.addView(seg, 1, form.lp(6)); // right below the label

        Form.Fld fTel = form.field(body, "Telefonnummer", true);
        form.edit(fTel, "z.B. 0157 1234567", draft.telefon, MAX_TEL,
                InputType.TYPE_CLASS_PHONE, v -> draft.telefon = v);
        // The phone field is shown only for "Anruf". Its text stays in the draft when hidden, but
        // payload sends it only for "Anruf".
        fTel.box.setVisibility("Anruf".equals(draft.weg) ? View.VISIBLE : View.GONE);

        String[] wege = { "E-Mail", "Anruf" };
        TextView[] opts = new TextView[wege.length];
        // Draws the selected option as a filled accent pill and the others as outlined pills, and
        // updates each option's spoken state. It reads only draft.weg.
        Runnable syncWeg = () -> {
            for (int i = 0; i < wege.length; i++) {
                boolean sel = wege[i].equals(draft.weg);
                opts[i].setBackground(sel ? U.box(act, U.ACCENT, U.R_PILL)
                        : U.framed(act, Color.TRANSPARENT, U.R_PILL, U.LINE3));
                opts[i].setTextColor(sel ? U.ON_ACCENT : U.TEXT);
                U.state(opts[i], "Erreichen per " + wege[i], sel ? "ausgewählt" : "nicht ausgewählt");
            }
        };
        for (int i = 0; i < wege.length; i++) {
            final String w = wege[i];
            final TextView o = U.button(act, w, null);
            o.setOnClickListener(x -> {
                draft.weg = w;
                syncWeg.run();
                Anim.pop(o, 0);
                boolean call = "Anruf".equals(draft.weg);
                if (call && fTel.box.getVisibility() != View.VISIBLE) {
                    fTel.box.setVisibility(View.VISIBLE);
                    Anim.fadeUp(fTel.box);
                } else if (!call) {
                    // Switching away from "Anruf" hides the phone field and clears its error mark,
                    // so an old "please enter a number" message does not reappear later.
                    fTel.box.setVisibility(View.GONE);
                    fTel.clear();
                }
            });
            opts[i] = o;
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1);
            p.rightMargin = (i == 0) ? U.dp(act, 10) : 0;
            seg.addView(o, p);
        }
        syncWeg.run();
        return fTel;
    }

    /** Step-2 validation; marks every faulty field and returns the view to focus, or null. */
    private View validateStep2(Form.Fld fArt, Form.Fld[] dt,
                               Form.Fld fTn, Form.Fld fTel) {
        // Dates are compared as strings. This orders correctly for the zero-padded year-month-day
        // strings pickDate writes, provided U.today() returns the same form. A date earlier than
        // today is rejected.
        Form.Fld fDatum = dt[0], fVon = dt[1], fBis = dt[2];
        View bad = null;
        if (draft.art.isEmpty()) bad = fArt.error("Bitte wähle die Art der Veranstaltung aus");
        if (draft.datum.isEmpty()) bad = Form.first(bad, fDatum.error("Bitte wähle ein Datum aus"));
        else if (draft.datum.compareTo(U.today()) < 0)
            bad = Form.first(bad, fDatum.error("Bitte wähle ein Datum ab heute"));
        if (draft.von.isEmpty()) bad = Form.first(bad, fVon.error("Bitte gib eine Startzeit an"));
        // A missing "Bis" is reported first. Otherwise it must sort strictly after "Von": "18:00"
        // to "17:30" is rejected, equal times are rejected, and a range past midnight such as
        // "23:00" to "01:00" cannot be entered.
        if (draft.bis.isEmpty()) bad = Form.first(bad, fBis.error("Bitte gib eine Endzeit an"));
        else if (!draft.von.isEmpty() && draft.bis.compareTo(draft.von) <= 0)
            bad = Form.first(bad, fBis.error("„Bis“ muss nach „Von“ liegen"));
        // Examples: "15" and " 15 " give 15 and pass. "0" and "600" fail the 1 to MAX_PERSONEN
        // range. "abc" gives -1 and fails the same check with the "as a number" message. An empty
        // field gets its own message.
        int n = personen(draft.teilnehmer);
        if (draft.teilnehmer.trim().isEmpty())
            bad = Form.first(bad, fTn.error("Bitte gib die Teilnehmerzahl an"));
        else if (n < 1 || n > MAX_PERSONEN)
            bad = Form.first(bad, fTn.error("Bitte gib die Teilnehmerzahl als Zahl an (z. B. 15)."));
        if ("Anruf".equals(draft.weg) && draft.telefon.trim().isEmpty())
            bad = Form.first(bad, fTel.error("Bitte gib eine Telefonnummer an, damit wir dich anrufen können"));
        return bad;
    }

    /** Text as a number, -1 if not a number. */
    private static int personen(String s) {
        // Trims before parsing. Any NumberFormatException, including an input too large for an
        // int, yields -1, which every caller treats as invalid.
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return -1; }
    }

    /** Multi-line setup for the free text fields. */
    private static void multi(EditText e) {
        // At least three lines keep the box visibly multi-line. Ten lines is the cap, and
        // top-start gravity puts the text at the upper left.
        e.setMinLines(3);
        e.setMaxLines(10);   // never the whole screen
        e.setGravity(Gravity.TOP | Gravity.START);
        e.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
    }

    /** Dialog theme matching the app's dark or light palette. */
    private static int dialogTheme() {
        return U.dark ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
    }

    // ----- appointment pickers -----------------------------------------

    private void pickDate(TextView btn, Form.Fld f) {
        // The picker opens on the stored date only when it is today or later. An unparsable or
        // past date starts it on today.
        Calendar c = Calendar.getInstance();
        Date chosen = U.parseYmd(draft.datum);
        // Start on the chosen date only if it is not in the past; otherwise today.
        if (chosen != null && draft.datum.compareTo(U.today()) >= 0) c.setTime(chosen);
        // Only one picker is referenced at a time. Dismissing the previous one here keeps the
        // detach listener able to close whichever dialog is open.
        closeDialog();
        DatePickerDialog dlg = new DatePickerDialog(act, dialogTheme(),
                (dp, y, m, day) -> {
                    // DatePicker months are zero-based, so m + 1 is written. For example, day 5 of
                    // the third month arrives as m = 2, day = 5 and is stored as the year followed
                    // by "-03-05".
                    draft.datum = y + "-" + U.two(m + 1) + "-" + U.two(day);
                    f.clear();
                    Form.setPicker(btn, U.longDate(draft.datum), "Datum wählen", null);
                    U.state(btn, "Gewünschtes Datum", U.longDate(draft.datum));
                    Anim.pop(btn, 0);
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // No dates before today.
        Calendar today = Calendar.getInstance();
        // The minimum is set to midnight at the start of today, so today itself stays selectable
        // while every earlier day is disabled.
        today.set(Calendar.HOUR_OF_DAY, 0); today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0); today.set(Calendar.MILLISECOND, 0);
        dlg.getDatePicker().setMinDate(today.getTimeInMillis());
        dialog = dlg;
        dlg.show();
    }

    private void pickTime(final boolean isVon, final TextView btn, final Form.Fld f,
                          final Form.Fld fBis) {
        // Preset: the time chosen before, otherwise for "Bis" two hours after "Von".
        String cur = isVon ? draft.von : draft.bis;
        // The defaults are 18:00 for "Von" and 20:00 for "Bis". The substring offsets assume the
        // stored value is in the HH:mm form that the callback below writes.
        int h = isVon ? 18 : 20, m = 0;
        if (!cur.isEmpty()) { h = Integer.parseInt(cur.substring(0, 2)); m = Integer.parseInt(cur.substring(3, 5)); }
        else if (!isVon && !draft.von.isEmpty()) {
            // Example: "Von" at "19:15" presets "Bis" to 21:15. "Von" at "22:30" gives min(23, 24)
            // = 23, so 23:30, keeping the hour valid.
            h = Math.min(23, Integer.parseInt(draft.von.substring(0, 2)) + 2);
            m = Integer.parseInt(draft.von.substring(3, 5));
        }
        closeDialog();
        // The final true selects a 24-hour picker, which matches the HH:mm strings stored in the
        // draft.
        dialog = new TimePickerDialog(act, dialogTheme(),
                (tp, hh, mm) -> {
                    String t = U.two(hh) + ":" + U.two(mm);
                    if (isVon) draft.von = t; else draft.bis = t;
                    f.clear();
                    Form.setPicker(btn, t + " Uhr", "Uhrzeit", null);
                    U.state(btn, isVon ? "Von" : "Bis", t + " Uhr");
                    Anim.pop(btn, 0);
                    // Check the order of the times right away, without waiting for "Weiter".
                    if (!draft.von.isEmpty() && !draft.bis.isEmpty()) {
                        if (draft.bis.compareTo(draft.von) <= 0)
                            fBis.hint("„Bis“ muss nach „Von“ liegen");
                        else fBis.clear();
                    }
                }, h, m, true);
        dialog.show();
    }

    // ----- Step 3: check and send --------------------------------------

    private void buildStep3() {
        U.add(body, U.text(act,
                "Fast geschafft! Schau noch einmal drüber, ob alles stimmt.",
                15, U.MUTED, false), 14);

        // The summary is read from the draft with the same trimming payload applies, so the
        // reviewed values match what will be sent.
        LinearLayout c1 = U.card(act);
        summaryHead(c1, "Über dich", 0);
        row(c1, "Vorname & Nachname", draft.name.trim());
        String mail = draft.kontakt.trim();
        String mailLabel = "E-Mail";
        // mailLabel is reused below as the contact-way text whenever "Anruf" is not chosen.
        row(c1, mailLabel, mail);
        U.add(body, c1, 12);

        LinearLayout c2 = U.card(act);
        summaryHead(c2, "Veranstaltung", 1);
        row(c2, "Art der Veranstaltung", draft.art);
        if ("Geburtstag".equals(draft.art) && !draft.geburtstag.trim().isEmpty())
            row(c2, "Wessen Geburtstag?", draft.geburtstag.trim());
        row(c2, "Gewünschtes Datum", U.longDate(draft.datum));
        row(c2, "Uhrzeit", draft.von + " – " + draft.bis + " Uhr");
        // Shows the parsed number, so " 015" appears as "15 Personen". Step 2 has already limited
        // it to the 1 to MAX_PERSONEN range.
        row(c2, "Erwartete Teilnehmerzahl", personen(draft.teilnehmer) + " Personen");
        row(c2, "So erreichen wir dich",
                "Anruf".equals(draft.weg) ? "Anruf, " + draft.telefon.trim() : mailLabel);
        row(c2, "Beschreibung & Hinweise", draft.beschreibung.trim());
        row(c2, "Wünsche & Anregungen", draft.wuensche.trim());
        U.add(body, c2, 10);

        // Privacy consent: checkbox, link to the policy and an error line.
        LinearLayout agbBox = new LinearLayout(act);
        agbBox.setOrientation(LinearLayout.VERTICAL);
        agbBox.setBackground(U.box(act, U.SURFACE2, 14));
        int p = U.dp(act, 10);
        agbBox.setPadding(p, p, p, p);

        CheckBox cb = new CheckBox(act);
        cb.setText("Ich habe die Datenschutzerklärung gelesen und bin einverstanden. *");
        cb.setTextColor(U.TEXT);
        cb.setTextSize(15);
        // Tint the platform checkbox in the app's accent colour.
        cb.setButtonTintList(ColorStateList.valueOf(U.ACCENT));
        cb.setMinHeight(U.dp(act, 48));
        // The checked state comes from the draft, not from the saved view state.
        cb.setSaveEnabled(false);
        // Restores consent from the draft, so a rotation or a trip back through "Ändern" keeps the
        // box ticked.
        cb.setChecked(draft.agb);
        agbBox.addView(cb);

        TextView link = U.text(act, "Datenschutzerklärung lesen ↗",
                15, U.ACCENT, true);
        link.setMinHeight(U.dp(act, 48));
        link.setGravity(Gravity.CENTER_VERTICAL);
        link.setPadding(U.dp(act, 8), 0, U.dp(act, 8), 0);
        link.setContentDescription("Datenschutzerklärung lesen, öffnet die Website");
        link.setOnClickListener(v -> act.open(
                "https://www.verein.example/datenschutz.html"));
        agbBox.addView(link);

        // Shown when sending without consent.
        TextView agbMsg = U.text(act,
                "Bitte bestätige die Datenschutzerklärung, um den Antrag abzuschicken.",
                14, err, true);
        agbMsg.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE);
        agbMsg.setVisibility(View.GONE);
        agbMsg.setPadding(U.dp(act, 8), U.dp(act, 4),
                U.dp(act, 8), U.dp(act, 4));
        agbBox.addView(agbMsg);
        // Ticking the box hides the consent message and resets its border. Unticking only updates
        // the draft, and the message returns only when sending is tried without consent.
        cb.setOnCheckedChangeListener((b, on) -> {
            draft.agb = on;
            if (on) { agbMsg.setVisibility(View.GONE);
                agbBox.setBackground(U.box(act, U.SURFACE2, 14)); }
        });

        U.add(body, agbBox, 16);

        U.add(body, U.text(act,
                "Tipp: Nach dem Senden kannst du dir eine Kopie als PDF speichern.",
                13, U.MUTED, false), 12);

        errBox = U.text(act, "", 14, err, true);
        errBox.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE);
        errBox.setVisibility(View.GONE);
        U.add(body, errBox, 10);

        spacer();
        // Repeated taps during a request are ignored. Without consent the box is marked, shaken
        // and focused instead of sending. Otherwise send() checks everything again before posting.
        sendBtn = U.primary(act, "Antrag senden", v -> {
            if (draft.sending) return;
            if (!draft.agb) {
                // Show what is missing.
                agbMsg.setVisibility(View.VISIBLE);
                agbBox.setBackground(form.border(U.SURFACE2, err, 14));
                form.shake(agbBox);
                form.focusError(cb);
                return;
            }
            send();
        });
        // If step 3 is rebuilt while a request is still in flight, for example after a rotation,
        // the button comes back already in its busy state.
        if (draft.sending) U.busy(sendBtn, true, "Wird gesendet …");
        U.add(body, sendBtn, 14);
        U.add(body, U.button(act, "Zurück", v -> go(1)), 8);
    }

    /** Headline of a summary card, with an "Ändern" link back to its step. */
    private void summaryHead(LinearLayout card, String title, final int toStep) {
        LinearLayout h = new LinearLayout(act);
        h.setOrientation(LinearLayout.HORIZONTAL);
        h.setGravity(Gravity.CENTER_VERTICAL);
        TextView t = U.text(act, title, 17, U.TEXT, true);
        t.setAccessibilityHeading(true);
        h.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        TextView edit = U.text(act, "Ändern", 14, U.ACCENT, true);
        edit.setMinHeight(U.dp(act, 48));
        edit.setMinWidth(U.dp(act, 48)); // 48dp touch target
        edit.setGravity(Gravity.CENTER);
        edit.setPadding(U.dp(act, 12), 0, U.dp(act, 4), 0);
        edit.setContentDescription(title + " ändern");
        // Uses go(), so a card's "Ändern" link does nothing while a submission is running.
        edit.setOnClickListener(v -> go(toStep));
        h.addView(edit);
        card.addView(h);
    }

    /** One summary line: label and value, read out as one unit. An empty value shows a dash. */
    private void row(LinearLayout card, String label, String value) {
        LinearLayout r = new LinearLayout(act);
        r.setOrientation(LinearLayout.VERTICAL);
        // Label and value are grouped as one screen-reader focus. An empty value shows a dim dash
        // and is read aloud as "nichts angegeben".
        r.setScreenReaderFocusable(true);
        r.addView(U.text(act, label, 12, U.MUTED, true));
        TextView v = U.text(act, value.isEmpty() ? "–" : value, 15,
                value.isEmpty() ? U.DIM : U.TEXT, false);
        if (value.isEmpty()) v.setContentDescription("nichts angegeben");
        v.setMaxLines(8);
        v.setEllipsize(TextUtils.TruncateAt.END);
        r.addView(v);
        U.add(card, r, 8);
    }

    // ----- submission --------------------------------------------------

    /** Builds the payload from the draft for the submit_antrag.php request. */
    private JSONObject payload() throws JSONException {
        // Called from send() before the rate limit is checked, so a number is assigned and kept
        // even when the limiter then refuses the request.
        if (draft.nr == null) draft.nr = makeNr();
        JSONObject b = new JSONObject();
        // The number is made once per draft, so a retry sends the same one.
        b.put("antragsnr", draft.nr);
        b.put("name", draft.name.trim());
        b.put("kontakt", draft.kontakt.trim());
        b.put("art", draft.art);
        // The birthday name and phone number are sent only when their option is selected.
        // Otherwise empty strings go out, even if the draft still holds old text.
        b.put("geburtstag", "Geburtstag".equals(draft.art) ? draft.geburtstag.trim() : "");
        b.put("datum", draft.datum);
        b.put("von", draft.von);
        b.put("bis", draft.bis);
        // The parsed value is sent as a string, so " 015" goes out as "15".
        b.put("teilnehmer", String.valueOf(personen(draft.teilnehmer)));
        b.put("beschreibung", draft.beschreibung.trim());
        b.put("wuensche", draft.wuensche.trim());
        b.put("kontaktweg", draft.weg);
        b.put("telefon", "Anruf".equals(draft.weg) ? draft.telefon.trim() : "");
        // Consent was checked in step 3 before send() is called.
        b.put("agb", true);
        b.put("_gotcha", ""); // Honeypot, must remain empty.
        return b;
    }

    /** Checks all input once more, then submits. */
    private void send() {
        {
            // Checks the whole draft again before sending. Step-1 problems take priority and lead
            // to step 0. Step-2 problems lead to step 1, where "Weiter" marks the individual
            // fields.
            if (draft.name.trim().isEmpty() || !mailOk(draft.kontakt.trim())) {
                go(0);
                return;
            }
            int n = personen(draft.teilnehmer);
            // Stricter on times than validateStep2: both must fully match TIME, not just be
            // non-empty.
            if (draft.art.isEmpty() || draft.datum.isEmpty()
                    || draft.datum.compareTo(U.today()) < 0
                    || !TIME.matcher(draft.von).matches()
                    || !TIME.matcher(draft.bis).matches()
                    || draft.bis.compareTo(draft.von) <= 0
                    || n < 1 || n > MAX_PERSONEN
                    || ("Anruf".equals(draft.weg) && draft.telefon.trim().isEmpty())) {
                go(1);
                return;
            }
        }
        // A JSONException from payload ends the attempt with no message shown and without touching
        // the rate limit or the sending flag.
        final JSONObject b;
        try {
            b = payload(); // allocates and stores draft.nr
        } catch (JSONException ex) {
            return;
        }
        // Client-side rate limit.
        String rl = Prefs.bremse(act, RL_KEY, RL_GAP_S, RL_MAX);
        if (rl != null) { showErr(rl); return; }
        // Set before the request starts. From then on, go() and the send button ignore input until
        // one of the two callbacks resets it.
        draft.sending = true;
        errBox.setVisibility(View.GONE);
        U.busy(sendBtn, true, "Wird gesendet …");
        U.hideKeyboard(act);
        // Success here requires a parsable body with "success": true. An unparsable response is
        // treated like a refusal: its slot is returned and an error is shown.
        Api.postJson(act, "/api/submit_antrag.php", b, (response, c) -> {
            draft.sending = false;
            boolean ok; String serverNr = null;
            try {
                JSONObject o = new JSONObject(response);
                ok = o.optBoolean("success", false);
                // A missing "nr" gives an empty string, which NR rejects, so the locally made
                // number is kept.
                serverNr = o.optString("nr", "");
            } catch (JSONException ex) { ok = false; }
            // The answer goes to the form that shows this draft now.
            if (!ok) {
                // A refused submission does not count against the rate limit.
                Prefs.bremseZurueck(act, RL_KEY);
                current().failed("Fehler beim Senden. Bitte versuche es erneut.");
                return;
            }
            // The server's number wins if it has the expected shape.
            if (serverNr != null && NR.matcher(serverNr).matches()) {
                // b is the object that succeeded stores as draft.sent, so an adopted server number
                // is also what the success page and the PDF show.
                try { b.put("antragsnr", serverNr); } catch (JSONException ex) {}
            }
            current().succeeded(b);
        }, failure -> {
            // Cleared first in both callbacks, so the form's controls work again before any
            // message is shown.
            draft.sending = false;
            String msg;
            // For TIMEOUT and NETWORK failures the rate-limit slot is not returned, and the user is
            // pointed to their inbox before retrying.
            if (failure.kind == Api.Err.TIMEOUT || failure.kind == Api.Err.NETWORK) {
                // The request may have arrived anyway; the rate-limit slot stays taken.
                msg = "Der Server hat zu lange gebraucht. Vielleicht ist dein Antrag trotzdem "
                        + "angekommen – schau zuerst in dein E-Mail-Postfach, bevor du es noch "
                        + "einmal versuchst.";
            } else {
                // On 429 ("Too many requests") the slot stays taken.
                if (failure.status != 429) Prefs.bremseZurueck(act, RL_KEY);
                // The server's own message if it sent one.
                msg = (failure.kind == Api.Err.RATE && failure.serverMsg != null)
                        ? failure.serverMsg : failure.message();
            }
            // Goes through current(), so the error reaches the form that now shows this draft, or
            // this one if none is attached.
            current().failed(msg);
        });
    }

    /** Shows a send error; if the form is gone, clears the draft and shows a snackbar instead. */
    private void failed(String msg) {
        // When the form holding the draft has really closed, the draft is cleared if it is still
        // the current one, and the error appears as a snackbar on the activity.
        if (!draft.open) {
            if (AntragDraft.peek() == draft) AntragDraft.clear();
            act.snack(msg);
            return;
        }
        // The button is reset from its busy state before the error is shown, so a retry is
        // possible at once.
        U.busy(sendBtn, false, "Antrag senden");
        if (errBox != null) showErr(msg);
    }

    /** Shows an error line above the send button and scrolls to it. */
    private void showErr(String msg) {
        // Before step 3 has been built there is no error line, and the message is dropped.
        if (errBox == null) return;
        errBox.setText(msg);
        errBox.setVisibility(View.VISIBLE);
        Anim.fadeUp(errBox);
        form.scrollTo(errBox);
    }

    private void succeeded(JSONObject b) {
        // reset() runs first. sent and sentAt are set after it, so the success page data is not
        // affected by it.
        draft.reset();
        String n = b.optString("antragsnr");
        // Only a form that is still showing gets the success page; otherwise the draft is cleared.
        if (draft.open && body.isAttachedToWindow()) {
            draft.sent = b;
            draft.sentAt = System.currentTimeMillis();
            render(1);
        } else if (AntragDraft.peek() == draft) {
            AntragDraft.clear();
        }
        Success.show(act, "Antrag eingegangen!\nAntrags-Nr. " + n);
    }

    // ----- Success: number and PDF -------------------------------------

    private void buildSuccess() {
        // Uses the number stored in draft.sent, which may be the server's number adopted in
        // send().
        String n = draft.sent.optString("antragsnr");

        TextView h = U.text(act, SUCCESS_TITLE, 22, U.TEXT, true);
        h.setAccessibilityHeading(true);
        U.add(body, h, 18);
        U.add(body, U.text(act, SUCCESS_TEXT, 16, U.MUTED, false), 6);

        LinearLayout nrCard = U.card(act);
        nrCard.addView(U.text(act, "Deine Antrags-Nr.", 12, U.MUTED, true));
        TextView nrView = U.text(act, n, 22, U.ACCENT, true);
        nrView.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        // Selectable so the number can be copied. The monospace font keeps its characters easy to
        // tell apart.
        nrView.setTextIsSelectable(true);
        U.add(nrCard, nrView, 4);
        U.add(nrCard, U.text(act,
                "Wenn du uns schreibst, nenn einfach diese Nummer. Eine "
                + "Bestätigung bekommst du auch per E-Mail.", 14, U.MUTED, false), 6);
        U.add(body, nrCard, 16);

        LinearLayout pdf = U.card(act);
        TextView pdfTitle = U.text(act, "Deine Kopie als PDF", 17, U.TEXT, true);
        pdfTitle.setAccessibilityHeading(true);
        pdf.addView(pdfTitle);
        U.add(pdf, U.text(act,
                "Speichere dir deinen Antrag zum Aufheben. Er landet in deinem Download-Ordner.",
                14, U.MUTED, false), 4);

        TextView status = U.text(act, "", 14, good, true);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setVisibility(View.GONE);
        U.add(pdf, status, 8);

        LinearLayout actions = new LinearLayout(act);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setVisibility(View.GONE);
        // The open and share buttons act on draft.pdfUri. Their row stays hidden until a PDF
        // exists.
        TextView open = U.primary(act, "Öffnen", v -> openPdf());
        TextView share = U.button(act, "Teilen", v -> sharePdf(n));
        open.setContentDescription("PDF öffnen");
        share.setContentDescription("PDF teilen");
        LinearLayout.LayoutParams lo = new LinearLayout.LayoutParams(0, -2, 1);
        lo.rightMargin = U.dp(act, 10);
        actions.addView(open, lo);
        actions.addView(share, new LinearLayout.LayoutParams(0, -2, 1));

        // Holder array, die Java-Closure braucht eine final Referenz auf
        // den Button, den sie deaktiviert.
        final TextView[] saveBtn = { null };
        // The save handler receives the button itself so it can switch it to busy and hide it once
        // the file is written.
        saveBtn[0] = U.primary(act, "PDF speichern", v -> savePdf(saveBtn[0], status, actions));
        U.add(pdf, saveBtn[0], 12);
        U.add(pdf, actions, 12);

        // Already saved (e.g. after a rotation): show the saved state from the draft.
        if (draft.pdfUri != null) {
            saveBtn[0].setVisibility(View.GONE);
            saved(status);
            actions.setVisibility(View.VISIBLE);
        }

        U.add(body, pdf, 12);

        // Clearing the draft before close() means the detach listener finds nothing left to
        // release, and the next form starts empty.
        U.add(body, U.button(act, "Fertig", v -> {
            AntragDraft.clear(); // user is done with the form Antrag
            close();
        }), 16);
    }

    /** Bestätigungszustand "Gespeichert" – einmal gebaut, überall gleich. */
    private void saved(TextView status) {
        // Resets the colour to the success colour in case an earlier failed attempt turned the
        // status line red.
        status.setTextColor(good);
        status.setText("✓ Gespeichert in „Download“ als " + draft.pdfName);
        status.setVisibility(View.VISIBLE);
    }

    private void savePdf(TextView btn, TextView status, LinearLayout actions) {
        // Does nothing if a file already exists, there is nothing sent, or the button is disabled
        // by an attempt already running. This stops double taps from writing two files.
        if (draft.pdfUri != null || draft.sent == null || !btn.isEnabled()) return; // Debounce
        // The data and timestamp are captured on the UI thread, so the background job uses fixed
        // values even if the draft changes meanwhile.
        final JSONObject data = draft.sent;
        final long at = draft.sentAt;
        U.busy(btn, true, "PDF wird erstellt …");
        Context app = act.getApplicationContext();
        // The PDF is written in the background.
        Api.bg(() -> {
            Uri uri = null;
            // Any exception from AntragPdf.save leaves uri null, which the UI step reports as a
            // failed save with the button usable again.
            try { uri = AntragPdf.save(app, data, at); } catch (Exception ignored) { }
            final Uri finalUri = uri;
            act.runOnUiThread(() -> {
                if (finalUri == null) {
                    U.busy(btn, false, "PDF speichern");
                    status.setTextColor(err);
                    status.setText("Das PDF konnte nicht gespeichert werden. Bitte versuch "
                            + "es noch einmal.");
                    status.setVisibility(View.VISIBLE);
                    return;
                }
                // Stored in the draft before the views are touched. A form built later, for
                // example after rotation, then shows the saved state through buildSuccess.
                draft.pdfUri = finalUri;
                draft.pdfName = AntragPdf.fileName(data.optString("antragsnr"));
                Antrag cur = current();
                // If another form now shows this draft, it is re-rendered from the draft, but only
                // while it is still on the success page. This form's views are left alone.
                if (cur != this) {
                    // Another form shows this draft now; it renders the saved state itself.
                    if (cur.draft.sent != null) cur.render(0);
                    return;
                }
                btn.setVisibility(View.GONE);
                saved(status);
                Anim.fadeUp(status);
                actions.setVisibility(View.VISIBLE);
                Anim.fadeUp(actions);
            });
        });
    }

    private void openPdf() {
        // Read from the draft at tap time, so a PDF saved through another form instance is found
        // too.
        final Uri pdfUri = draft.pdfUri;
        if (pdfUri == null) return;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(pdfUri, "application/pdf");
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // the viewer needs this
        try {
            act.startActivity(i);
        } catch (ActivityNotFoundException e) {
            act.snack("Keine App für PDFs gefunden. Die Datei liegt in deinem "
                    + "Download-Ordner.");
        }
    }

    /**
     * Shares the stored URI with the request number as subject. The read grant goes both on the
     * intent flags and in the ClipData.
     */
    private void sharePdf(String n) {
        final Uri pdfUri = draft.pdfUri;
        if (pdfUri == null) return;
        Intent s = new Intent(Intent.ACTION_SEND);
        s.setType("application/pdf");
        s.putExtra(Intent.EXTRA_STREAM, pdfUri);
        s.putExtra(Intent.EXTRA_SUBJECT, "Mein Antrag " + n);
        // ClipData carries the read grant for the URI through the chooser.
        s.setClipData(ClipData.newRawUri(AntragPdf.fileName(n), pdfUri));
        s.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            act.startActivity(Intent.createChooser(s, "Antrag teilen"));
        } catch (ActivityNotFoundException e) {
            act.snack("Keine App zum Teilen gefunden.");
        }
    }

    /** Request number "BTW-yyMMdd-XXXX": today's date and four random base-36 characters. */
    private static String makeNr() {
        // The date part uses the device's local date in yyMMdd form. Four draws from 36 characters
        // give 36^4 = 1,679,616 possible suffixes per day.
        final String abc = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        java.security.SecureRandom r = new java.security.SecureRandom();
        StringBuilder b = new StringBuilder("BTW-")
                .append(new java.text.SimpleDateFormat("yyMMdd", java.util.Locale.GERMANY)
                        .format(new Date()))
                .append('-');
        for (int i = 0; i < 4; i++) b.append(abc.charAt(r.nextInt(abc.length())));
        return b.toString();
    }
}

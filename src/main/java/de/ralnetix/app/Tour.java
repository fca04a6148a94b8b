/*
 * Runs a guided tour as a full-screen panel laid over the activity's frame. The panel holds a
 * dimming Spot view with a cut-out hole and a text bubble. Each Step resolves its target view only
 * when it is shown. go() fills in the bubble texts and, for targets on the start page, scrolls
 * that page first. measure() then turns the target into a hole in panel coordinates, animateHole()
 * tweens the Spot towards it, and placeBubble() puts the bubble below or above the hole. The
 * fields idx, shown, closing and move carry state between these calls. finish() marks the tour as
 * done, fades the panel out, clears activity.tour, and then either runs a follow-up action or
 * returns to the tab the tour started from.
 */
package de.ralnetix.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Supplier;

/** Rundgang durch die App: eine Blase erklärt die Stationen, ein Loch in
    der Abdunklung zeigt auf das Element, von dem gerade die Rede ist. */
final class Tour {

    private final MainActivity act;
    private final FrameLayout frame;
    private final FrameLayout panel;
    private final Spot spot;
    private final LinearLayout bubble;
    private final TextView title, body, count, skip, back, next, extra;
    private final ValueAnimator glow;

    /**
     * Built fresh for each tour, so the suppliers capture this activity.
     */
    private final Step[] steps;
    /**
     * A negative current tab is clamped to 0, so fromTab is always a valid tab index.
     */
    private final int fromTab;

    /**
     * -1 means no station has been shown yet, and measure() returns without doing anything until
     * go(0) has run.
     */
    private int idx = -1;
    /**
     * Once set by finish(), go() and measure() do nothing, and finish() cannot run twice.
     */
    private boolean closing;
    /**
     * The target view of the current station, or null when the station has none or its supplier
     * found nothing.
     */
    private View shown;
    /**
     * The running hole animation; it is cancelled before a new one starts, so only one ever drives
     * the Spot.
     */
    private ValueAnimator move;

    private Tour(MainActivity activity) {
        act = activity;
        frame = activity.frame;
        fromTab = Math.max(activity.current, 0);
        steps = steps(activity);

        panel = new FrameLayout(activity);
        panel.setClickable(true);        // fängt Taps auf den Inhalt darunter ab
        // On the last station this calls go(steps.length), which ends the tour.
        panel.setOnClickListener(v -> go(idx + 1)); // Tap irgendwo: nächste Station
        panel.setElevation(U.dp(activity, 40));

        spot = new Spot(activity);
        // Die Abdunklung ist reine Dekoration
        spot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        panel.addView(spot, new FrameLayout.LayoutParams(-1, -1));

        bubble = new LinearLayout(activity);
        bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.setBackground(U.glassSolid(activity, 18));
        bubble.setElevation(U.dp(activity, 12));
        int pad = U.dp(activity, 18);
        bubble.setPadding(pad, pad, pad, pad);
        bubble.setClickable(true); // Taps auf der Blase bleiben ihre eigenen
        bubble.setAlpha(0f);       // erst sichtbar, wenn sie platziert ist

        count = U.label(activity, "", U.DIM);
        bubble.addView(count);
        // Als Überschrift für Screenreader markiert
        title = U.display(activity, "", 22, U.TEXT);
        title.setAccessibilityHeading(true);
        U.add(bubble, title, 8);
        body = U.text(activity, "", 15, U.MUTED, false);
        body.setLineSpacing(0, 1.18f);
        U.add(bubble, body, 8);

        // Nur auf Stationen mit Zusatzaktion sichtbar
        extra = U.button(activity, "", v -> {
            // The step is read at click time, so the action matches the station shown at that
            // moment. It runs only after the fade-out, and only if finish() still finds the
            // activity alive. "about" opens the about page; any other value turns notifications
            // on.
            String ex = steps[idx].extra;
            finish(() -> {
                if ("about".equals(ex)) UeberUns.open(act, null);
                else act.setNotifications(true, null);
            });
        });
        extra.setVisibility(View.GONE);
        U.add(bubble, extra, 16);

        LinearLayout footer = new LinearLayout(activity);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        back = U.text(activity, "Zurück", 13, U.MUTED, true);
        back.setGravity(Gravity.CENTER);
        back.setMinHeight(U.dp(activity, 48));
        back.setPadding(U.dp(activity, 4), 0, U.dp(activity, 16), 0);
        back.setOnClickListener(v -> go(idx - 1));
        footer.addView(back);
        skip = U.text(activity, "Überspringen", 13, U.MUTED, true);
        skip.setGravity(Gravity.CENTER);
        skip.setMinHeight(U.dp(activity, 48));
        skip.setPadding(U.dp(activity, 4), 0, U.dp(activity, 4), 0);
        skip.setOnClickListener(v -> finish(null));
        footer.addView(skip);
        footer.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1f));
        // Same as a tap on the panel; "Los geht's" on the last station therefore also finishes the
        // tour.
        next = U.primary(activity, "Weiter", v -> go(idx + 1));
        footer.addView(next, new LinearLayout.LayoutParams(-2, -2));
        U.add(bubble, footer, 16);

        // The width -1 is only a starting value; placeBubble() replaces it. Top gravity makes
        // translationY the distance from the panel's top edge.
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        panel.addView(bubble, bp);

        // Drehung oder Textwachstum: das Ziel sitzt woanders, Loch nachziehen.
        panel.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            // Only size changes count, not pure moves. settle is a field initializer, so it
            // already exists when this listener fires. Posting it lets the measurement run after
            // the layout pass has finished.
            if (r - l != orr - ol || b - t != ob - ot) v.post(settle);
        });

        frame.addView(panel, new FrameLayout.LayoutParams(-1, -1));
        Anim.overlayIn(panel);

        // Der Rundgang beginnt auf dem Start-Tab.
        if (activity.current != 0) activity.goTab(0);

        // Der Ring um das Loch pulsiert langsam hin und her.
        glow = ValueAnimator.ofFloat(0f, 1f);
        glow.setDuration(1400);
        glow.setRepeatMode(ValueAnimator.REVERSE);
        glow.setRepeatCount(ValueAnimator.INFINITE);
        glow.addUpdateListener(a -> {
            spot.glow = (float) a.getAnimatedValue();
            // Without a hole, onDraw never draws the ring, so redrawing for the glow alone would
            // change nothing.
            if (spot.has) spot.invalidate();
        });
        glow.start();

        // Erst messen, wenn das Layout steht
        panel.post(() -> go(0));
    }

    /** Öffnet den Rundgang, aber nur wenn kein anderes Overlay offen ist. */
    static void show(MainActivity activity) {
        // Nothing opens while a tour, search, detail, screen or any other overlay is already
        // showing.
        if (activity.tour != null || activity.search != null || activity.detail != null
                || activity.screen != null || !activity.overlays.isEmpty()) return;
        activity.tour = new Tour(activity);
        activity.overlayChanged();
    }

    // ---- Stationen ---------------------------------------------------------

    /** Eine Station der Führung. Ihr Ziel wird erst beim Anzeigen ermittelt. */
    private static final class Step {
        /**
         * When extra is null the station has no extra button; "about" selects the about action and
         * any other value selects notifications.
         */
        final String title, body, extra;
        /**
         * A null supplier, or one that returns null, makes the hole shrink to the middle of the
         * panel.
         */
        final Supplier<View> target;
        /**
         * Marks targets inside the start page, which go() scrolls into view before measuring.
         */
        final boolean onStart;
        Step(String title, String body, Supplier<View> target, boolean onStart, String extra) {
            this.title = title; this.body = body; this.target = target;
            this.onStart = onStart; this.extra = extra;
        }
    }

    /** Knopf von Tab i in der Leiste, oder null, solange es keine Leiste gibt. */
    private static View tab(MainActivity a, int i) {
        // Indices 0 to 4 are used here, matching the five tab stations below.
        return a.chrome.tabs == null ? null : a.chrome.tabs[i];
    }

    /** Die Stationen, bei jedem Rundgang neu gebaut. */
    private static Step[] steps(MainActivity a) {
        // The array order is the tour order, and its length drives the counter: the third station
        // reads "3 von 11".
        return new Step[]{
            new Step("Willkommen bei Nordlicht",
                "Jeden Freitag von 18 bis 20 Uhr für alle von 10 bis 14 Jahren. Wir zeigen dir kurz, wo was ist – was gerade erklärt wird, leuchtet hell.",
                null, true, null),
            new Step("Start",
                "Hier beginnt alles: was das Nordlicht ist, die Neuigkeiten, deine Benachrichtigungen und wo du mitmachen kannst.",
                () -> tab(a, 0), false, null),
            new Step("Über das Nordlicht",
                "Wer wir sind, wann und wo – mit Fotos. „Alles über uns“ zeigt die ganze Seite, auch die Infos für Eltern.",
                () -> a.start() == null ? null : a.start().aboutCard, true, "about"),
            new Step("Specials",
                "Besondere Aktionen mit Datum. Oben laufen die Stories, mit dem Stern merkst du dir etwas.",
                () -> tab(a, 1), false, null),
            new Step("Angebot & Preise",
                "Was Getränke und Snacks an der Theke kosten – mit Bild und Zutaten. Dazu die Konsolen, auf denen du spielen kannst.",
                () -> tab(a, 2), false, null),
            new Step("FAQ",
                "Antworten auf häufige Fragen. Fehlt deine, stellst du sie gleich dort.",
                () -> tab(a, 3), false, null),
            new Step("Mehr",
                "Das Team, Freunde einladen, Kontakt, deine Akzentfarbe und Rechtliches.",
                () -> tab(a, 4), false, null),
            new Step("Suchen",
                "Die Lupe findet alles auf einmal: Neuigkeiten, Specials, Preise und FAQ.",
                () -> a.chrome.searchBtn, false, null),
            new Step("Hell oder dunkel",
                "Sonne und Mond schalten zwischen hell und dunkel um.",
                () -> a.chrome.themeBtn, false, null),
            new Step("Nichts verpassen",
                "Schalte Benachrichtigungen ein, dann meldet sich die App bei neuen Neuigkeiten, Specials und Absagen – auch wenn sie zu ist.",
                () -> a.start() == null ? null : a.start().notifCard, true, "notif"),
            new Step("Mitmachen",
                "Ideen an die Tafel heften, einen Raum anfragen, in der Fundkiste schauen, Musik wünschen oder dem Team anonym eine Frage stellen. Viel Spaß!",
                () -> a.start() == null ? null : a.start().tafel.card, true, null),
        };
    }

    // ---- Führung -----------------------------------------------------------

    private void go(int i) {
        // closing is checked first; after that, any index past the end finishes the tour instead
        // of being ignored.
        if (closing) return;
        if (i >= steps.length) { finish(null); return; }
        // Negative indices and a repeat of the current station are ignored, so a double tap does
        // not restart the animations.
        if (i < 0 || i == idx) return;
        idx = i;
        Step s = steps[i];

        count.setText((i + 1) + " von " + steps.length);
        title.setText(s.title);
        body.setText(s.body);
        boolean last = i == steps.length - 1;
        next.setText(last ? "Los geht's" : "Weiter");
        // "Zurück" is hidden on the first station and "Überspringen" on the last.
        back.setVisibility(i == 0 ? View.GONE : View.VISIBLE);
        skip.setVisibility(last ? View.GONE : View.VISIBLE);
        extra.setVisibility(s.extra != null ? View.VISIBLE : View.GONE);
        if (s.extra != null)
            extra.setText("about".equals(s.extra) ? "Alles über uns ansehen" : "Benachrichtigungen einschalten");
        panel.announceForAccessibility((i + 1) + " von " + steps.length + ": " + s.title + ". " + s.body);

        shown = s.target != null ? s.target.get() : null;
        // Drops a delayed measurement still queued from an earlier station, so that only the
        // latest one runs.
        panel.removeCallbacks(settle);
        // The scroll happens only while the start tab is visible and its page exists; otherwise
        // measuring starts at once.
        if (s.onStart && act.current == 0 && act.pages[0] != null) {
            // Ziel knapp unter den Kopf scrollen, dann erst messen.
            Page p = act.pages[0];
            // For example, a target top of 900 px, a header minimum of 120 px and 24 dp = 72 px
            // give y = 708. A null target scrolls to 0.
            int y = shown == null ? 0 : Math.max(0, p.topOf(shown) - U.hdrMin(act) - U.dp(act, 24));
            // If the page already sits at y, the code falls through and measures immediately;
            // otherwise it waits 420 ms for the smooth scroll.
            if (p.scroll.getScrollY() != y) {
                p.scroll.smoothScrollTo(0, y);
                panel.postDelayed(settle, 420);   // erst danach stimmt die Messung
                return;
            }
        }
        measure();
    }

    /** Misst nach, sobald Scrollen oder Layout sich gesetzt haben. */
    private final Runnable settle = this::measure;

    /** Misst das Ziel neu ein, zieht das Loch hin und setzt die Blase;
        ohne sichtbares Ziel schrumpft das Loch in die Mitte. */
    private void measure() {
        if (closing || idx < 0) return;
        // Loch in Panel-Koordinaten
        RectF hole = new RectF();
        // A detached view or one with width 0 cannot be located, so it counts as no target.
        boolean has = shown != null && shown.isAttachedToWindow() && shown.getWidth() > 0;
        if (has) {
            int[] l = new int[2], f = new int[2];
            shown.getLocationInWindow(l);
            panel.getLocationInWindow(f);
            float pad = U.dp(act, 6);
            // The hole extends 6 dp beyond the target on every side.
            hole.set(l[0] - f[0] - pad, l[1] - f[1] - pad,
                    l[0] - f[0] + shown.getWidth() + pad, l[1] - f[1] + shown.getHeight() + pad);
            // Auf den Panel-Rand beschränken; liegt das Ziel ganz außerhalb, kein Loch.
            float m = U.dp(act, 8);
            // intersect() clips the hole in place to an inset of 8 dp and returns false when
            // nothing overlaps.
            if (!hole.intersect(m, m, panel.getWidth() - m, panel.getHeight() - m)) has = false;
            // Sehr hohe Ziele kappen, damit Platz für die Blase bleibt.
            float maxH = panel.getHeight() * 0.42f;
            // With a panel 2000 px high, the hole is cut off at 840 px, measured from its top.
            if (hole.height() > maxH) hole.bottom = hole.top + maxH;
        }
        // A zero-size rectangle at the center, which animateHole() shrinks the old hole into.
        if (!has)
            hole.set(panel.getWidth() / 2f, panel.getHeight() / 2f,
                    panel.getWidth() / 2f, panel.getHeight() / 2f);

        animateHole(hole, has);
        placeBubble(has ? hole : null);
    }

    private void animateHole(RectF to, boolean has) {
        // Cancelling runs the old end listener first, so spot.has is already up to date when it is
        // read below.
        if (move != null) move.cancel();
        RectF from = new RectF(spot.hole);
        // If no hole is showing, the new hole grows out of the target's center instead of jumping
        // from an old position.
        if (!spot.has) from.set(to.centerX(), to.centerY(), to.centerX(), to.centerY());
        // Leicht gerundete Ecken, höchstens 18 dp
        float r0 = spot.radius;
        // A 100×40 px target at 3× density gives min(54, 20) = 20 px; a missing target ends at
        // radius 0.
        float r1 = has ? Math.min(U.dp(act, 18), Math.min(to.width(), to.height()) / 2f) : 0f;
        // While shrinking to nothing, has stays true so the closing hole remains visible until the
        // end.
        spot.has = has || spot.has;
        move = ValueAnimator.ofFloat(0f, 1f);
        move.setDuration(480);
        move.setInterpolator(Anim.SOFT);
        move.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue();
            spot.hole.set(
                    from.left + (to.left - from.left) * t,
                    from.top + (to.top - from.top) * t,
                    from.right + (to.right - from.right) * t,
                    from.bottom + (to.bottom - from.bottom) * t);
            spot.radius = r0 + (r1 - r0) * t;
            spot.invalidate();
        });
        move.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) {
                // Also runs when the animation is cancelled.
                if (!has) spot.has = false;   // erst nach dem Zusammenziehen weg
                spot.invalidate();
            }
        });
        move.start();
    }

    private void placeBubble(RectF hole) {
        int pw = panel.getWidth(), ph = panel.getHeight();
        // The panel has not been laid out yet; the layout listener will measure again.
        if (pw == 0) return;
        int margin = U.dp(act, 16);
        // At 1080 px wide and 3× density: min(1080 − 96, 1320) = 984 px.
        int bw = Math.min(pw - margin * 2, U.dp(act, 440));
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bubble.getLayoutParams();
        if (lp.width != bw) {
            lp.width = bw;
            bubble.setLayoutParams(lp);
        }
        // The bubble is measured by hand because its height is needed before the next layout pass.
        bubble.measure(View.MeasureSpec.makeMeasureSpec(bw, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(ph, View.MeasureSpec.AT_MOST));
        int bh = bubble.getMeasuredHeight();

        float y;
        int gap = U.dp(act, 16), inset = U.dp(act, 24);
        if (hole == null) {
            y = (ph - bh) / 2f;
        } else if (hole.bottom + gap + bh + inset <= ph) {
            y = hole.bottom + gap;                 // unter das Loch
        } else if (hole.top - gap - bh >= inset) {
            y = hole.top - gap - bh;               // sonst drüber
        } else {
            // Passt weder drunter noch drüber: unten mit Abstand zum Rand.
            y = ph - bh - U.dp(act, 112);
        }
        // Whichever case applied, the bubble stays at least the inset away from the top and bottom
        // edges.
        y = Math.max(inset, Math.min(y, ph - bh - inset));

        bubble.animate().cancel();
        // The first placement jumps to y and only fades in; later placements slide.
        if (bubble.getAlpha() < 0.01f) {
            bubble.setTranslationY(y);
            bubble.animate().alpha(1f).setDuration(320).start();
        } else {
            bubble.animate().translationY(y).alpha(1f).setDuration(480)
                    .setInterpolator(Anim.SOFT).start();
        }
    }

    View root() { return panel; }

    void skip() { finish(null); }

    private void finish(Runnable then) {
        if (closing) return;
        closing = true;
        // Skipping also counts as done.
        Prefs.setTourDone(act, true);
        panel.removeCallbacks(settle);
        if (move != null) move.cancel();
        glow.cancel();
        Anim.overlayOut(panel, () -> {
            frame.removeView(panel);
            // Erst danach freigeben, sonst könnte drunter schon was Neues starten.
            if (act.tour == this) { act.tour = null; act.overlayChanged(); }
            // If the activity was destroyed or its frame replaced meanwhile, neither the follow-up
            // nor the tab return runs.
            if (act.isDestroyed() || frame != act.frame) return;
            if (then != null) then.run();
            else if (fromTab != 0 && act.current == 0) act.goTab(fromTab);
        });
    }

    /** Abdunklung mit ausgespartem Loch und einem pulsierenden Ring darum. */
    private static final class Spot extends View {
        /**
         * The hole in panel coordinates, written directly by the Tour's hole animation.
         */
        final RectF hole = new RectF();
        float radius;
        float glow;
        /**
         * Whether the hole and ring are drawn at all.
         */
        boolean has;

        private final Paint scrim = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final RectF tmp = new RectF();

        Spot(Context context) {
            super(context);
            // The scrim color is fixed when the view is created, from the theme at that moment.
            scrim.setColor(U.dark ? 0xD9000000 : 0xC7141414);
            ring.setStyle(Paint.Style.STROKE);
            ring.setColor(U.YELLOW);
            ring.setStrokeWidth(U.dp(context, 3));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // EVEN_ODD spart das Loch aus der Abdunklung aus
            path.reset();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            // A hole 1 px wide or less counts as closed, so the collapsed center hole draws as
            // plain scrim.
            boolean open = has && hole.width() > 1f;
            if (open) path.addRoundRect(hole, radius, radius, Path.Direction.CW);
            canvas.drawPath(path, scrim);
            if (!open) return;

            // Ring um das Loch: wächst und verblasst mit dem Glow
            float out = U.dp(getContext(), 2) + glow * U.dp(getContext(), 6);
            tmp.set(hole.left - out, hole.top - out, hole.right + out, hole.bottom + out);
            ring.setAlpha((int) (255 * (1f - glow * 0.65f)));
            // Adding the same offset to the corner radius keeps the ring's corners parallel to the
            // hole's.
            canvas.drawRoundRect(tmp, radius + out, radius + out, ring);
        }
    }
}

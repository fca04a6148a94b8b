/*
 * Provides one shared set of durations, curves and stagger steps, plus helpers that animate
 * Android views in and out, and builds two looping decorations: a shimmering skeleton card and a
 * backdrop of drifting colour blobs. Endless loops, including each blob ticker, are kept in weak
 * static sets. pauseLoops, resumeLoops and power-save changes all end in refresh(), which pauses,
 * resumes or starts them from the static flags shown and powerSave. Power-save tracking only
 * begins once watchPower has run, which glow() does. Two nested helpers hold their own state: Dots
 * draws a page indicator whose active mark widens, and Accordion expands and collapses a body view
 * while clipping its parents and shifting the views after it.
 */
package de.ralnetix.app;

import android.animation.Animator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.PathInterpolator;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Gemeinsame Animations-Sprache: EINE Dauer-Skala, EINE Kurven-Familie, EINE Staffel-Logik -
 * damit wirken alle Übergänge wie aus einem Guss.
 * Faustregel: kleine Bewegung = kurz + linear; Eintritt = weich auslaufend (Decelerate);
 * Austritt = weich anziehend (Accelerate); Betonung = Overshoot (mit Maß).
 */
final class Anim {
    /**
     * Holds only static members and is never instantiated.
     */
    private Anim() {}

    // Dauer-Skala (ms).
    static final long T_XS = 120;         // Mikro-Feedback: Check, Löschen, Toggle
    static final long T_S = 200;          // kleine Wege, Zahlen
    static final long T_M = 320;          // Standard-Übergang
    static final long T_L = 480;          // große Flächen, Reveal
    static final long T_XL = 650;         // Akzent-Bögen (Kreis, Fortschritt)
    static final long T_FADE_IN = 210;    // View-Wechsel: sanft ankommen
    static final long T_FADE_OUT = 90;    // View-Wechsel: kurz, kein Warten

    // Kurven - alles Bézier, keine Systemdefaults.
    static final Interpolator SOFT = new PathInterpolator(0.22f, 1f, 0.36f, 1f);    // Eintritt
    static final Interpolator SMOOTH = new PathInterpolator(0.45f, 0f, 0.25f, 1f);  // bewegt / Loops
    static final Interpolator POP = new OvershootInterpolator(1.3f);                // Betonung
    static final Interpolator EXIT = new PathInterpolator(0.3f, 0f, 0.8f, 0.15f);   // Austritt
    static final Interpolator FADE_OUT = new PathInterpolator(0.4f, 0f, 1f, 1f);    // View-Wechsel: Austritt

    static final long STAGGER = 45;   // Versatz zwischen aufeinanderfolgenden Elementen
    static final int STAGGER_MAX = 6; // ab diesem Index wird nicht mehr animiert

    /**
     * Minimum accumulated time between two drawn glow steps; 1000 / 30 rounds down to 33 ms.
     */
    private static final long FRAME_30 = 33;
    /**
     * Handler on the main looper, used to bring the power-save result of a background query back
     * onto the UI thread.
     */
    private static final android.os.Handler MAIN = new android.os.Handler(android.os.Looper.getMainLooper());

    // Schwebende Glow-Töne.
    static final int[] GLOW_COLORS = {U.PURPLE, U.BLUE, U.RED};
    /**
     * Glow roots that are attached to a window, held weakly, so refresh() can re-apply their run
     * state when visibility or power saving changes.
     */
    private static final Set<View> GLOWS = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Every loop registered through track(), held weakly so a dropped animator doesn't stay
     * reachable through this set.
     */
    private static final Set<Animator> LOOPS = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Whether the app counts as visible; only pauseLoops and resumeLoops change it, and it starts
     * out true.
     */
    private static boolean shown = true;

    // ── Einstieg: gestaffelt, alle Tab-Views aus einem Guss ──
    static void staggerIn(View v, int index) {
        // Elements at index 6 or later are left untouched and keep whatever alpha and offset they
        // already have. Index 3, for example, gets a delay of Intro.holdMs() + 3 * 45 = holdMs +
        // 135 ms.
        if (index >= STAGGER_MAX) return;
        // Cancelling first stops a running animation from overwriting the start values set on the
        // next two lines.
        v.animate().cancel();
        v.setAlpha(0f);
        v.setTranslationY(U.dp(v.getContext(), 24));
        v.animate().alpha(1f).translationY(0f).withLayer()
                .setStartDelay(Intro.holdMs() + index * STAGGER).setDuration(T_L)
                .setInterpolator(SOFT).start();
    }

    // ── View-für-View: jeder neue Block gleitet dezent nach oben + ein ──
    static void fadeUp(View v) {
        v.animate().cancel();
        v.setAlpha(0f);
        v.setTranslationY(U.dp(v.getContext(), 12));
        // startDelay explizit auf 0: der ViewPropertyAnimator behält sonst eine frühere Verzögerung.
        v.animate().alpha(1f).translationY(0f).withLayer()
                .setStartDelay(0).setDuration(T_M).setInterpolator(SOFT).start();
    }

    // ── Drill-Down: Detailansicht fliegt seitlich ein ──
    static void slideIn(View v, int dir) { // dir: 1 = von rechts, -1 = von links
        v.animate().cancel();
        v.setAlpha(0f);
        // With dir = 0 the horizontal offset is zero and the view only fades in.
        v.setTranslationX(U.dp(v.getContext(), 56) * dir);
        v.animate().alpha(1f).translationX(0f).withLayer()
                .setStartDelay(0).setDuration(T_M).setInterpolator(SOFT).start();
    }

    // ── Tab-Wechsel: die alte View blendet knackig aus, die neue kommt zeitversetzt sanft dazu.
    //    outDone räumt die alte View auf.
    static void fadeThrough(View out, View in, Runnable outDone) {
        in.animate().cancel();
        // Animation is skipped when there is no distinct outgoing view or when the system has
        // turned animators off; in both cases the incoming view is just reset to full opacity.
        boolean anim = out != null && out != in
                && android.animation.ValueAnimator.areAnimatorsEnabled();
        // outDone runs only inside this branch, so it is never called when out is null or the same
        // view as in.
        if (out != null && out != in) {
            out.animate().cancel();
            if (anim) {
                out.animate().alpha(0f).scaleX(1f).scaleY(1f).translationX(0f).withLayer()
                        .setStartDelay(0).setDuration(T_FADE_OUT).setInterpolator(FADE_OUT)
                        .withEndAction(() -> {
                            resetFade(out);
                            outDone.run();
                        }).start();
            } else {
                resetFade(out);   // Reduzierte Bewegung: Wechsel ohne Animation
                outDone.run();
            }
        }
        // The incoming view is made visible at once but stays at alpha 0 until its delayed fade
        // starts.
        in.setVisibility(View.VISIBLE);
        if (!anim) {
            resetFade(in);
            return;
        }
        // The pivot is set from the parent's width (or the view's own width without a parent) and
        // the top edge, so the scale from 0.98 to 1 grows outward from the top centre.
        View parent = (View) in.getParent();
        int w = parent != null ? parent.getWidth() : in.getWidth();
        in.setPivotX(w / 2f);   // mittig zur Breite des Elternteils
        in.setPivotY(0f);
        in.setTranslationX(0f);
        in.setAlpha(0f);
        in.setScaleX(0.98f);
        in.setScaleY(0.98f);
        // The start delay equals the outgoing fade time, so the new view starts only once the old
        // one is gone: 90 ms out, then 210 ms in, 300 ms in total.
        in.animate().alpha(1f).scaleX(1f).scaleY(1f).withLayer()
                .setStartDelay(T_FADE_OUT).setDuration(T_FADE_IN).setInterpolator(SOFT).start();
    }

    // Stehengebliebene Werte eines Wechsels beseitigen: Alpha, Skalierung und X-Versatz zurück.
    static void resetFade(View v) {
        // Cancelling first keeps a running ViewPropertyAnimator from writing alpha or scale again
        // after the reset; translationY is not touched.
        v.animate().cancel();
        v.setAlpha(1f);
        v.setScaleX(1f);
        v.setScaleY(1f);
        v.setTranslationX(0f);
    }

    // ── Betonungs-Bounce für zentrale Knöpfe ──
    static void bounce(View v) {
        v.animate().cancel();
        float lift = -U.dp(v.getContext(), 2);
        // The view grows to 1.12 and lifts by U.dp(2) over 160 ms, then the end action settles it
        // back with overshoot over T_M (320 ms), about 480 ms in all.
        v.animate().scaleX(1.12f).scaleY(1.12f).translationY(lift)
                .setStartDelay(0).setDuration(160).setInterpolator(SOFT)
                .withEndAction(() -> v.animate().scaleX(1f).scaleY(1f).translationY(0f)
                        .setStartDelay(0).setDuration(T_M).setInterpolator(POP).start())
                .start();
    }

    // ── Sanfter Hinweis: kurzer seitlicher Stupser mit Haptik ──
    static void nudge(View v) {
        v.animate().cancel();
        // The view jumps sideways by U.dp(8) and the overshoot curve carries it back past rest and
        // into place over 320 ms.
        v.setTranslationX(U.dp(v.getContext(), 8));
        v.animate().translationX(0f).setStartDelay(0).setDuration(T_M)
                .setInterpolator(POP).start();
        U.haptic(v, U.H_REJECT);
    }

    // ── Vollflächiges Overlay ──
    static void overlayIn(View v) {
        v.animate().cancel();
        v.setAlpha(0f);
        v.setTranslationY(U.dp(v.getContext(), 20));
        v.animate().alpha(1f).translationY(0f).withLayer()
                .setStartDelay(0).setDuration(T_L).setInterpolator(SOFT).start();
    }
    static void overlayOut(View v, Runnable end) {
        v.animate().cancel();
        // end is passed to withEndAction, so it runs on the main thread once the 200 ms
        // fade-and-drop finishes.
        v.animate().alpha(0f).translationY(U.dp(v.getContext(), 12)).withLayer()
                .setStartDelay(0).setDuration(T_S).setInterpolator(SMOOTH)
                .withEndAction(end).start();
    }

    // ── Dauerschleifen (Live-Punkte). Laufen nur, solange die View angehängt ist:
    //    unsichtbare Pulse enden sonst nie und verbrauchen Frames. ──
    static void pulse(View v) {
        android.animation.PropertyValuesHolder sx =
                android.animation.PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.14f);
        android.animation.PropertyValuesHolder sy =
                android.animation.PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.14f);
        android.animation.PropertyValuesHolder al =
                android.animation.PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0.78f);
        android.animation.ObjectAnimator p = android.animation.ObjectAnimator
                .ofPropertyValuesHolder(v, sx, sy, al);
        // With REVERSE and infinite repeats, each half cycle lasts 950 ms, so one full
        // grow-and-shrink cycle takes 1900 ms.
        p.setDuration(950);
        p.setRepeatCount(android.animation.ValueAnimator.INFINITE);
        p.setRepeatMode(android.animation.ValueAnimator.REVERSE);
        p.setInterpolator(SMOOTH);
        // The pulse starts only while the view is attached and stops when it is detached.
        loopWhileAttached(v, p);
    }

    // ── Skeleton-Karte: ein Schimmer-Band gleitet per View-Translation über die Platzhalter.
    //    Bei reduzierter Bewegung startet die Schleife nicht, das Band bleibt geparkt.
    static View skeletonCard(Context c) {
        android.widget.FrameLayout card = new android.widget.FrameLayout(c);
        card.setBackground(U.glass(c, 18));
        card.setClipToOutline(true);
        // Screen readers skip the whole placeholder card, including its bars.
        card.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        android.widget.LinearLayout col = new android.widget.LinearLayout(c);
        col.setOrientation(android.widget.LinearLayout.VERTICAL);
        int p = U.dp(c, 16);
        col.setPadding(p, p, p, p);
        col.addView(bar(c, 36, 4, 0));
        col.addView(bar(c, 80, 10, 14));
        col.addView(bar(c, 200, 16, 10));
        // Passing -1 as the width makes this bar MATCH_PARENT, so it spans the padded column.
        col.addView(bar(c, -1, 10, 14));
        col.addView(bar(c, 150, 10, 8));
        card.addView(col, new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT));
        View shimmer = new View(c);
        int lit = 0x14FFFFFF;
        // The outer stops keep the RGB of lit but clear its alpha, so the band is brightest in the
        // middle and fades to nothing at both edges.
        android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{lit & 0x00FFFFFF, lit, lit & 0x00FFFFFF});
        shimmer.setBackground(g);
        // A hardware layer lets the band be redrawn by moving it, without repainting the gradient
        // on every frame.
        shimmer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        int band = U.dp(c, 140);
        card.addView(shimmer, new android.widget.FrameLayout.LayoutParams(
                band, android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
        shimmer.setTranslationX(-band); // parken: erst der Lauf holt das Band herein
        android.animation.ValueAnimator s = android.animation.ValueAnimator.ofFloat(0f, 1f);
        s.setDuration(1500);
        s.setRepeatCount(android.animation.ValueAnimator.INFINITE);
        s.setInterpolator(new LinearInterpolator());
        // The translation runs from -band (fully left of the card) to card width (just past the
        // right edge). With width 1000 px and band 400 px, a value of 0.5 gives -400 + 0.5 * 1400
        // = 300 px.
        s.addUpdateListener(u -> shimmer.setTranslationX(
                -band + (float) u.getAnimatedValue() * (card.getWidth() + band)));
        loopWhileAttached(card, s);
        return card;
    }

    // ── Drei große Farb-Blobs driften 30-fps-getaktet langsam umher. Ein einziger Taktgeber
    //    bewegt pro Schritt drei Views, sonst nichts (keine Layouts).
    //    Motion AUS -> der Glow steht still & sanft sichtbar, keine Animation startet.
    static View glow(Context c) {
        // The first call in the process registers the power-save receiver; later calls return at
        // once.
        watchPower(c);   // nur einmal pro Prozess - Energiesparmodus fährt die Schleifen mit runter
        android.widget.FrameLayout root = new android.widget.FrameLayout(c);
        root.setClipChildren(true);
        root.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        int d = U.dp(c, 300);
        int[] gravity = {android.view.Gravity.TOP | android.view.Gravity.START,
                android.view.Gravity.TOP | android.view.Gravity.END,
                android.view.Gravity.BOTTOM | android.view.Gravity.START};
        // Margins in dp for the three blobs, paired with gravity by index; negative values push a
        // blob partly outside the root, where setClipChildren cuts it off.
        int[][] margins = {{-90, 40, 0, 0}, {0, 300, -110, 0}, {30, 0, 0, 120}};
        // The largest drift offset per blob on x and y, reached when the eased phase is 1.
        float[][] range = {{U.dp(c, 150), U.dp(c, 120)},
                {U.dp(c, -170), U.dp(c, -110)},
                {U.dp(c, 140), U.dp(c, -130)}};
        // Each blob moves out over its period and back over the same time, so the full cycles of
        // 18, 23 and 26 seconds rarely line up.
        long[] period = {9000, 11500, 13000}; // unterschiedliche Halbzyklen
        View[] blobs = new View[3];
        Glow state = new Glow();
        for (int i = 0; i < 3; i++) {
            int[] colors = new int[2];
            int col = GLOW_COLORS[i];
            android.widget.FrameLayout blobHolder = new android.widget.FrameLayout(c);
            View b = new View(c);
            android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
            g.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            g.setGradientType(android.graphics.drawable.GradientDrawable.RADIAL_GRADIENT);
            g.setGradientRadius(d / 2f);
            // The centre colour carries U.BLOB_ALPHA in its top byte, and the edge colour keeps
            // the same RGB with alpha cleared, so each radial blob fades to transparent at its
            // rim.
            colors[0] = (U.BLOB_ALPHA << 24) | (col & 0x00FFFFFF);
            colors[1] = col & 0x00FFFFFF;
            g.setColors(colors);
            b.setBackground(g);
            b.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            blobHolder.addView(b, new android.widget.FrameLayout.LayoutParams(d, d));
            android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(
                    d, d, gravity[i]);
            lp.setMargins(U.dp(c, margins[i][0]), U.dp(c, margins[i][1]), U.dp(c, margins[i][2]), U.dp(c, margins[i][3]));
            root.addView(blobHolder, lp);
            blobs[i] = b;
            // Only the blob views are translated by the ticker; the holder frames stay where their
            // layout params put them.
            state.holders[i] = blobHolder;
        }
        // The ticker's own 0 to 1 value is never read. It just serves as an endless frame
        // callback, and time comes from the animation clock instead.
        state.ticker.setDuration(1000);
        state.ticker.setRepeatCount(android.animation.ValueAnimator.INFINITE);
        state.ticker.setInterpolator(new LinearInterpolator());
        // {aufgelaufene Zeit, letzter Zeitstempel, letzter gezeichneter Schritt}
        final long[] accumulated = {0, -1, -FRAME_30};
        // The array survives cancel and restart, so the drift continues from its old phase after a
        // detach or pause.
        state.ticker.addUpdateListener(u -> {
            long now = android.view.animation.AnimationUtils.currentAnimationTimeMillis();
            // Each frame adds at most 100 ms. A pause, detach or dropped frame therefore moves the
            // blobs by at most 100 ms of drift, not by the whole gap. The first frame only records
            // the timestamp.
            if (accumulated[1] >= 0) accumulated[0] += Math.max(0, Math.min(100, now - accumulated[1]));
            accumulated[1] = now;
            long t = accumulated[0];
            // Skips frames until 33 ms of accumulated time have passed since the last drawn step;
            // the initial -33 lets the step at t = 0 draw.
            if (t - accumulated[2] < FRAME_30) return;
            accumulated[2] = t;
            for (int i = 0; i < 3; i++) {
                long ph = t % (period[i] * 2);
                // This is a triangle wave from 0 to 1 and back. With period 9000, t = 4500 gives x
                // = 0.5, and t = 13500 gives ph = 13500, x = 2 - 1.5 = 0.5 on the way back.
                float x = ph < period[i] ? (float) ph / period[i] : 2f - (float) ph / period[i];
                float e = SMOOTH.getInterpolation(x);
                blobs[i].setTranslationX(range[i][0] * e);
                blobs[i].setTranslationY(range[i][1] * e);
            }
        });
        // The state is stored as a tag so glowRunning, glowHolders and applyGlow can find it again
        // from the root view alone.
        root.setTag(R.id.glow_anims, state);
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {
                GLOWS.add(v);
                applyGlow(v);
            }
            @Override public void onViewDetachedFromWindow(View v) {
                GLOWS.remove(v);
                // Cancelling (not pausing) resets isStarted, so the next attach goes through
                // applyGlow and starts the ticker fresh.
                state.ticker.cancel();
            }
        });
        return root;
    }

    /**
     * Records whether the caller wants this glow moving; it still runs only when applyGlow's other
     * conditions also hold. Views without glow state are ignored.
     */
    static void glowRunning(View glow, boolean run) {
        Glow g = glowOf(glow);
        if (g == null) return;
        g.wanted = run;
        applyGlow(glow);
    }

    /**
     * Returns the holder array held in the state itself, or null for a view not built by glow().
     */
    static View[] glowHolders(View glow) { Glow g = glowOf(glow); return g == null ? null : g.holders; }

    private static Glow glowOf(View glow) {
        Object t = glow == null ? null : glow.getTag(R.id.glow_anims);
        return t instanceof Glow ? (Glow) t : null;
    }

    private static void applyGlow(View glow) {
        Glow g = glowOf(glow);
        if (g == null) return;
        // All four conditions must hold. If the app is hidden, motion is reduced, the caller
        // disabled it, or the root is detached, a started ticker is paused.
        boolean run = g.wanted && shown && !calm() && glow.isAttachedToWindow();
        if (run) {
            // The first run calls start, and later runs call resume, so the ticker never restarts
            // from zero while it is only paused.
            if (!g.ticker.isStarted()) g.ticker.start();
            else g.ticker.resume();
        } else if (g.ticker.isStarted()) g.ticker.pause();
    }

    /**
     * Builds one placeholder bar with a dp width (or MATCH_PARENT when wDp is negative), a dp
     * height and a top margin; hDp / 2f is passed to U.box as its last argument.
     */
    private static View bar(Context c, int wDp, int hDp, int topDp) {
        View b = new View(c);
        b.setBackground(U.box(c, U.SURFACE2, hDp / 2f));
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                wDp < 0 ? android.widget.LinearLayout.LayoutParams.MATCH_PARENT : U.dp(c, wDp),
                U.dp(c, hDp));
        lp.topMargin = U.dp(c, topDp);
        b.setLayoutParams(lp);
        return b;
    }

    // ── Pop-Eintritt: aus halber Größe mit kleinem Überschwinger, optional verzögert.
    static void pop(View v, long delayMs) {
        v.animate().cancel();
        v.setAlpha(0f);
        v.setScaleX(0.5f);
        v.setScaleY(0.5f);
        // No layer is used here, and delayMs lets callers stagger several pops.
        v.animate().alpha(1f).scaleX(1f).scaleY(1f).setStartDelay(delayMs)
                .setDuration(T_M).setInterpolator(POP).start();
    }

    // ── Klingeln: die View pendelt um ihre obere Mitte aus und kommt linear zur Ruhe.
    static void ring(View v) {
        v.setPivotX(v.getWidth() / 2f);
        v.setPivotY(0f);
        // The seven keyframes are evenly spaced over 1000 ms, about 167 ms apart, and the swing
        // gets smaller each time until the view rests at 0°.
        android.animation.ObjectAnimator r = android.animation.ObjectAnimator.ofFloat(v,
                View.ROTATION, 0f, -22f, 18f, -12f, 8f, -4f, 0f);
        r.setDuration(1000);
        r.setInterpolator(new LinearInterpolator());
        r.start();
    }

    // ── Reduzierte Bewegung (Einstellungen oder Energiesparmodus): Schleifen laufen nicht. ──
    private static boolean powerSave;
    private static boolean watching;
    /**
     * Reduced motion means either the flag from the power-save receiver or the system setting that
     * turns animators off.
     */
    static boolean calm() { return powerSave || !android.animation.ValueAnimator.areAnimatorsEnabled(); }

    static void watchPower(Context c) {
        // The flag is set before the PowerManager lookup, so a null manager also stops every later
        // attempt.
        if (watching) return;
        watching = true;
        Context app = c.getApplicationContext();
        android.os.PowerManager pm = app.getSystemService(android.os.PowerManager.class);
        // Both paths that set the flag run on the main thread: the posted result and the broadcast
        // callback.
        if (pm == null) return;
        Api.bg(() -> { // Abfrage abseits des Hauptthreads
            boolean s = pm.isPowerSaveMode();
            MAIN.post(() -> setPowerSave(s));
        });
        android.content.BroadcastReceiver r = new android.content.BroadcastReceiver() {
            @Override public void onReceive(Context cx, android.content.Intent i) {
                setPowerSave(pm.isPowerSaveMode());
            }
        };
        android.content.IntentFilter f = new android.content.IntentFilter(
                android.os.PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        // RECEIVER_NOT_EXPORTED exists only from API 33, so older versions use the overload
        // without flags.
        if (android.os.Build.VERSION.SDK_INT >= 33)
            app.registerReceiver(r, f, Context.RECEIVER_NOT_EXPORTED);
        else app.registerReceiver(r, f);
    }

    /**
     * Only real changes trigger refresh(), so a repeated broadcast with the same state costs
     * nothing.
     */
    private static void setPowerSave(boolean on) {
        if (on == powerSave) return;
        powerSave = on;
        refresh();
    }

    // ── Dauerschleifen verwalten: LOOPS kennt alle, WANTED die gerade gewollten.
    //    Laufen dürfen sie nur, wenn die App sichtbar ist und keine reduzierte Bewegung gilt. ──
    private static final Set<Animator> WANTED = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Registering without wanting leaves the animator idle until startLoop or refresh starts it.
     */
    static void track(Animator a) { LOOPS.add(a); }
    static void startLoop(Animator a) {
        track(a);
        WANTED.add(a);
        // Even when motion is reduced the loop stays in WANTED, so refresh() can start it once
        // motion is allowed again.
        if (calm() || a.isStarted()) return;
        a.start();
        // Starting and then pausing at once makes isStarted true, so refresh() later resumes it
        // instead of restarting it.
        if (!shown) a.pause(); // im Hintergrund stillstehen, bis resumeLoops() kommt
    }
    /**
     * The animator stays in LOOPS, but without a WANTED entry refresh() will not start it again
     * after the cancel.
     */
    static void stopLoop(Animator a) {
        WANTED.remove(a);
        a.cancel();
    }
    // Schleife an die Lebensdauer der View im Fenster koppeln.
    static void loopWhileAttached(View v, Animator a) {
        // Each attach restarts the loop through startLoop and each detach cancels it, so a view
        // moved between windows repeats this cycle.
        v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View x) { startLoop(a); }
            @Override public void onViewDetachedFromWindow(View x) { stopLoop(a); }
        });
        track(a);
        if (v.isAttachedToWindow()) startLoop(a); // schon angehängt: der Listener feuert nicht mehr
    }
    static void pauseLoops() { shown = false; refresh(); }
    static void resumeLoops() { shown = true; refresh(); }
    /**
     * Called on every visibility or power-save change. Each tracked loop is paused, resumed or
     * started to match, and then every attached glow is re-checked.
     */
    private static void refresh() {
        boolean run = shown && !calm();
        // The loop works on a snapshot, so the weak set can lose entries or change while it runs.
        for (Animator a : new java.util.ArrayList<>(LOOPS))
            if (!run) a.pause();
            else if (a.isStarted()) a.resume();   // pausierte Schleifen fortsetzen
            else if (WANTED.contains(a)) a.start();   // gewollt, aber bisher nie gestartet
        for (View g : new java.util.ArrayList<>(GLOWS)) applyGlow(g);
    }

    /**
     * Per-glow state reached through the view tag: the shared ticker, the three holder frames, and
     * whether the caller wants motion (true by default).
     */
    private static final class Glow {
        final android.animation.ValueAnimator ticker = android.animation.ValueAnimator.ofFloat(0f, 1f);
        final View[] holders = new View[3];
        boolean wanted = true;
    }

    // ── Seitenpunkte: die aktive Marke wird breit und nimmt die Akzentfarbe an,
    //    der Wechsel zwischen zwei Marken wird weich überblendet.
    static final class Dots extends View {
        /**
         * on and off are the two colours that blend() mixes for the active and idle marks.
         */
        private final int n, on, off;
        private final float dot, wide, gap;
        private final android.graphics.Paint paint = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final android.graphics.RectF rect = new android.graphics.RectF();
        /**
         * Progress of the current switch from 0 to 1; 1 means the mark at cur is fully wide.
         */
        private float frac = 1f;
        private int cur, prev;
        private android.animation.ValueAnimator anim;

        Dots(Context c, int n, float dotDp, float wideDp, float gapDp, int on, int off) {
            super(c);
            this.n = n;
            this.on = on;
            this.off = off;
            dot = U.dp(c, dotDp);
            wide = U.dp(c, wideDp);
            gap = U.dp(c, gapDp);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * Calling with the current index does nothing unless a switch is still running, in which
         * case the switch is restarted toward it.
         */
        void set(int i) {
            if (i == cur && anim == null) return;
            // When interrupted before halfway, the old prev is still the wider mark and stays the
            // one shrinking. Going 0 to 1 and calling set(2) at frac 0.3 keeps prev = 0, and mark
            // 1 snaps back to idle.
            prev = frac < 0.5f ? prev : cur;
            cur = i;
            if (anim != null) anim.cancel();
            // Before the first layout there is nothing on screen to animate, so the mark jumps
            // straight to its end state.
            if (!isLaidOut()) {
                anim = null;
                frac = 1f;
                invalidate();
                return; // vor dem ersten Layout ohne Animation springen
            }
            anim = android.animation.ValueAnimator.ofFloat(0f, 1f);
            anim.setDuration(T_M);
            anim.setInterpolator(SOFT);
            anim.addUpdateListener(u -> {
                frac = (float) u.getAnimatedValue();
                invalidate();
            });
            anim.addListener(new android.animation.AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator a) {
                    // The identity check stops the end of a cancelled run from clearing the newer
                    // animator stored in anim.
                    if (anim == a) anim = null;
                }
            });
            anim.start();
        }

        /**
         * One mark is wide and the rest are dots, with gaps between them. For n = 4, dot 8, wide
         * 24 and gap 6 (px) this gives 32 + 16 + 18 = 66. With n = 0 the max keeps the gap count
         * from going negative.
         */
        private float total() { return n * dot + (wide - dot) + Math.max(0, n - 1) * gap; }

        @Override protected void onMeasure(int w, int h) {
            setMeasuredDimension(resolveSize(Math.round(total()), w),
                    resolveSize(Math.round(dot), h));
        }

        @Override protected void onDraw(android.graphics.Canvas canvas) {
            // During a switch the growing and shrinking marks share the extra width, dot + (wide -
            // dot) * frac on one and * (1 - frac) on the other, so the row keeps the width total()
            // reports and stays centred.
            float x = (getWidth() - total()) / 2f;
            float cy = getHeight() / 2f;
            for (int k = 0; k < n; k++) {
                float wt = k == cur ? frac
                        : k == prev ? 1f - frac : 0f;
                // The weight sets both the width and the colour, so a mark at weight 0.5 is
                // halfway wide and halfway between off and on.
                float w = dot + (wide - dot) * wt;
                paint.setColor(blend(off, on, wt));
                rect.set(x, cy - dot / 2f, x + w, cy + dot / 2f);
                canvas.drawRoundRect(rect, dot / 2f, dot / 2f, paint);
                x += w + gap;
            }
        }

        @Override protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // end() jumps to frac = 1 and its end listener clears anim, so the view comes back in
            // a settled state.
            if (anim != null) anim.end();
        }

        /**
         * Mixes each of the four 8-bit channels, alpha included, on its own. With t = 0.5, a
         * channel going from 0x00 to 0xFF becomes round(127.5) = 128.
         */
        private static int blend(int a, int b, float t) {
            int r = 0;
            for (int s = 0; s < 32; s += 8) {
                int ca = a >>> s & 0xFF, cb = b >>> s & 0xFF;
                r |= Math.round(ca + (cb - ca) * t) << s;
            }
            return r;
        }
    }

    // ── Ziehharmonika: klappt body auf und zu. Bis zu vier Eltern-Ebenen (bis vor eine ScrollView)
    //    werden per Outline unten beschnitten, alle nachfolgenden Geschwister gleiten im selben
    //    Takt mit - ohne Layout-Durchgänge während der Animation.
    static final class Accordion {
        /**
         * target takes the clicks and accessibility actions; chevron only rotates.
         */
        private final View body, chevron, target;
        private final Runnable beforeOpen;
        /**
         * Parent views clipped at their bottom during a run; empty whenever no animation is set
         * up.
         */
        private final java.util.List<View> chain = new java.util.ArrayList<>();
        /**
         * Views after the body and after each chain parent that are shifted up by the hidden part
         * of the body.
         */
        private final java.util.List<View> movers = new java.util.ArrayList<>();
        private float turn = 180f;
        private boolean open;
        /**
         * Full measured body height in pixels; the part still hidden is delta * (1 - progress).
         */
        private int delta;
        /**
         * How far the body is open: 0 closed, 1 open. It is kept between runs so a reversed run
         * picks up where the last one stopped.
         */
        private float progress;
        private android.animation.ValueAnimator anim;

        Accordion(View body, View chevron, View target) {
            this(body, chevron, target, null);
        }

        /**
         * setStateDescription exists only from API 30; on older versions nothing is announced.
         */
        private void announce() {
            if (android.os.Build.VERSION.SDK_INT >= 30)
                target.setStateDescription(open ? "aufgeklappt" : "zugeklappt");
        }

        /**
         * The body starts hidden, whatever its layout says, so the first set(true) always goes
         * through the measuring path.
         */
        Accordion(View body, View chevron, View target, Runnable beforeOpen) {
            this.body = body;
            this.chevron = chevron;
            this.target = target;
            this.beforeOpen = beforeOpen;
            body.setVisibility(View.GONE);
            target.setOnClickListener(v -> toggle());
            target.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override public void onInitializeAccessibilityNodeInfo(View w, AccessibilityNodeInfo n) {
                    super.onInitializeAccessibilityNodeInfo(w, n);
                    n.addAction(open ? AccessibilityNodeInfo.AccessibilityAction.ACTION_COLLAPSE
                            : AccessibilityNodeInfo.AccessibilityAction.ACTION_EXPAND);
                }
                @Override public boolean performAccessibilityAction(View w, int a, android.os.Bundle b) {
                    // Only actions that change the state are handled here; expanding an open body
                    // or collapsing a closed one falls through to the default handling.
                    if (a == AccessibilityNodeInfo.ACTION_EXPAND && !open
                            || a == AccessibilityNodeInfo.ACTION_COLLAPSE && open) {
                        toggle();
                        return true;
                    }
                    return super.performAccessibilityAction(w, a, b);
                }
            });
            announce();
        }

        /** Drehwinkel des Chevrons im aufgeklappten Zustand; Standard ist 180°. */
        Accordion turn(float deg) {
            this.turn = deg;
            return this;
        }

        void toggle() { set(!open); }

        void set(boolean o) {
            // A call that matches the current state is ignored only when no run is active; during
            // a run it restarts toward that state.
            if (o == open && anim == null) return;
            // beforeOpen runs before the body is measured, so it can still change the body's
            // content.
            if (o && beforeOpen != null) beforeOpen.run();
            open = o;
            announce();
            if (anim != null) anim.cancel();
            chevron.animate().cancel();
            chevron.animate().rotation(o ? turn : 0f)
                    .setStartDelay(0).setDuration(T_L).setInterpolator(SOFT).start();
            // GONE means fully closed with no run; any other state means open or in the middle of
            // a run.
            boolean closed = body.getVisibility() == View.GONE;
            if (closed && !o) return; // bereits zu: nur der Chevron reagiert
            if (closed) {
                // In der tatsächlichen Breite messen, sonst misst ein TextView eine
                // einzelne lange Zeile und die Höhe stimmt nicht.
                View p = (View) body.getParent();
                // The parent's width minus its horizontal padding is the width the body will get
                // in layout.
                int w = p.getWidth() - p.getPaddingLeft() - p.getPaddingRight();
                // Elternteil noch ungemessen: ohne Animation aufklappen.
                if (w <= 0) {
                    body.setVisibility(View.VISIBLE);
                    progress = 1f;
                    return;
                }
                // The height is left unspecified so the body reports the full height it needs at
                // that width.
                body.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                delta = body.getMeasuredHeight();
                progress = 0f;
                body.setAlpha(0f); // unsichtbar starten, apply() blendet ein
                body.setVisibility(View.VISIBLE);
                collect();
            } else if (chain.isEmpty()) {
                delta = body.getHeight();
                progress = 1f; // offen und ohne laufende Animation: von voll offen aus schließen
                collect();
            }
            body.setLayerType(View.LAYER_TYPE_HARDWARE, null); // während der Animation als Ebene blenden
            apply();
            // The run starts from the current progress, so reversing halfway animates only the
            // remaining distance.
            anim = android.animation.ValueAnimator.ofFloat(progress, o ? 1f : 0f);
            // The time scales with the distance left, with a 160 ms floor. Opening from 0.4 takes
            // round(650 * 0.6) = 390 ms, while closing from 0.1 would give 48 ms and is raised to
            // 160 ms.
            anim.setDuration(Math.max(160, Math.round((o ? T_XL : T_L) * Math.abs((o ? 1f : 0f) - progress))));
            anim.setInterpolator(SOFT);
            anim.addUpdateListener(u -> {
                progress = (float) u.getAnimatedValue();
                apply();
            });
            anim.addListener(new android.animation.AnimatorListenerAdapter() {
                private boolean cancelled;
                // A cancelled ValueAnimator still gets onAnimationEnd right after
                // onAnimationCancel, so this flag is what stops it from hiding the body or
                // releasing the views the new run is using.
                @Override public void onAnimationCancel(Animator a) {
                    cancelled = true; // der nachfolgende Lauf übernimmt die aktuellen Werte
                }
                @Override public void onAnimationEnd(Animator a) {
                    if (cancelled) return;
                    anim = null;
                    if (!o) body.setVisibility(View.GONE);
                    release();
                }
            });
            anim.start();
        }

        // Nachfolgende Geschwister des Körpers, dann die Eltern-Kette (höchstens 4 Ebenen, bis
        // vor eine ScrollView) und deren nachfolgende Geschwister sammeln; die Kette wird per
        // Outline unten beschnitten.
        private void collect() {
            chain.clear();
            movers.clear();
            addFollowers(body);
            android.view.ViewParent p = body.getParent();
            // Walks up at most four levels and stops at the parent whose own parent is a
            // ScrollView, so that direct ScrollView child is neither clipped nor included.
            for (int i = 0; i < 4 && p instanceof ViewGroup
                    && !(p.getParent() instanceof android.widget.ScrollView); i++) {
                View v = (View) p;
                chain.add(v);
                addFollowers(v);
                p = p.getParent();
            }
            for (View c : chain) {
                // The corner radius is read once here, so the clipped outline keeps the rounded
                // corners of a GradientDrawable background.
                final float r = radius(c);
                c.setOutlineProvider(new android.view.ViewOutlineProvider() {
                    @Override public void getOutline(View v, android.graphics.Outline o) {
                        // Unterkante um den noch verdeckten Teil des Körpers kürzen.
                        int h = Math.max(0, v.getHeight() - Math.round(delta * (1f - progress)));
                        o.setRoundRect(0, 0, v.getWidth(), h, r);
                    }
                });
                c.setClipToOutline(true);
            }
        }

        private void addFollowers(View child) {
            android.view.ViewParent pp = child.getParent();
            if (!(pp instanceof ViewGroup)) return;
            ViewGroup g = (ViewGroup) pp;
            // Only siblings after the given child are added, so views above the body never move.
            for (int i = g.indexOfChild(child) + 1; i < g.getChildCount(); i++) movers.add(g.getChildAt(i));
        }

        private static float radius(View v) {
            android.graphics.drawable.Drawable d = v.getBackground();
            return d instanceof android.graphics.drawable.GradientDrawable
                    ? ((android.graphics.drawable.GradientDrawable) d).getCornerRadius() : 0f;
        }

        /**
         * Moves every follower by one shared offset, re-clips the chain and sets the body's alpha
         * to 1.25p - 0.15 clamped. That alpha is 0 up to p = 0.12 and reaches 1 at p = 0.92.
         */
        private void apply() {
            // EIN Versatz für alle nachfolgenden Views.
            float y = -delta * (1f - progress);
            for (View m : movers) m.setTranslationY(y);
            for (View c : chain) c.invalidateOutline();
            // Inhalt blendet erst nach einem kurzen Stück ein und steht vor dem Ende voll da.
            body.setAlpha(Math.max(0f, Math.min(1f, 1.25f * progress - 0.15f)));
        }

        /**
         * Ends a finished run by removing all offsets and clipping. Chain views get the background
         * outline provider back, whatever they had before, and the body loses its hardware layer.
         */
        private void release() {
            for (View m : movers) m.setTranslationY(0f);
            for (View c : chain) {
                c.setClipToOutline(false);
                c.setOutlineProvider(android.view.ViewOutlineProvider.BACKGROUND);
            }
            chain.clear();
            movers.clear();
            body.setAlpha(1f);
            body.setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }
}

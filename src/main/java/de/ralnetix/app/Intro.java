/*
 * Plays an opening animation over the activity: a full-screen layer holds a logo and five coloured
 * pills, while the header row, strip cells, content, navigation and glow holders start hidden. The
 * constructor hides the chrome and schedules begin on the first frame. From API 31 it first waits
 * for the system splash, which onSplash and handoff take over. begin measures positions, and a
 * linear ValueAnimator feeds elapsed milliseconds to step, which runs full or quick. finish
 * restores every view, removes the layer and posts tasks queued through after; a four-second
 * safety callback ends a film that never began.
 */
package de.ralnetix.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.window.SplashScreenView;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Der Eroeffnungsfilm: Logo-B und fuenf Pillen ueber dem Inhalt. Im vollen
 * Lauf fliegen die Pillen in die Farbleiste und der Inhalt wird eingeblendet,
 * im kurzen Lauf blendet die Marke nur aus.
 */
final class Intro {

    /**
     * Total clock length of the full and the short run in milliseconds; step receives times from 0
     * up to this value.
     */
    private static final long FULL_MS = 900L;
    private static final long SHORT_MS = 360L;
    /** Ab hier wird der Inhalt im vollen Lauf eingeblendet. */
    private static final long REVEAL = 380L;
    /**
     * SCALE shrinks coordinates of the 108 grid toward MID through scaleToCenter, and VP is the
     * grid size, so one grid unit is markSize / VP pixels. B_CX/B_CY is the logo's scale pivot;
     * PILL_L, PILL_STEP and PILL_T give the first pill's left edge, the step between pills and
     * their top, and PILL_W/PILL_H their size, all in grid units.
     */
    private static final float SCALE = 0.8f;
    private static final float MID = 54f;
    private static final float VP = 108f;
    private static final float B_CX = 53.72f, B_CY = 48.73f;
    private static final float PILL_L = 28.05f, PILL_STEP = 10.81f, PILL_T = 74.99f;
    private static final float PILL_W = 8.75f, PILL_H = 6.12f;

    /**
     * Timings of the splash icon animation as replayed in handoff: pill i starts at AVD_PILL0 + i
     * * AVD_PILL_STEP and grows over AVD_PILL, and the logo scales over AVD_B. From AVD_END on,
     * the start state is left at full size.
     */
    private static final long AVD_PILL0 = 300L, AVD_PILL_STEP = 60L, AVD_PILL = 240L;
    private static final long AVD_B = 420L;
    private static final long AVD_END = AVD_B + 360L;
    /**
     * How long the film waits for the splash exit callback on API 31 and later before starting
     * without it.
     */
    private static final long SPLASH_WAIT = 700L;

    /**
     * Die fuenf Pillenfarben. Ihre Stelle in U.BRAND bestimmt die Zielzelle
     * in der Farbleiste.
     */
    private static final int[] PILLS = {
        U.RED,
        U.BLUE,
        U.GREEN,
        U.PURPLE,
        U.YELLOW
    };

    /**
     * Used only to recompute the splash icon's scales at the moment of handoff.
     */
    private static final Interpolator OVERSHOOT = new OvershootInterpolator();
    private static final Interpolator FAST_OUT_SLOW_IN =
        new PathInterpolator(0.4f, 0f, 0.2f, 1f);

    /**
     * Results of mode(): no film, a short fade, or the full film.
     */
    static final int SKIP = 0, SHORT = 1, FULL = 2;

    /** Wird beim ersten Aufruf von mode() gesetzt; danach gilt der Prozess als warm. */
    static boolean warm;

    private final MainActivity a;
    /** SKIP, SHORT oder FULL. */
    final int mode;

    /**
     * The layer is attached to a.frame and holds mark, which holds logoView and the five pill
     * views. The pills' GradientDrawable backgrounds let full() shrink their corner radius while
     * they fly.
     */
    private final Layer layer;
    private final Mark mark;
    private final ImageView logoView;
    private final View[] pills = new View[5];
    private final GradientDrawable[] pillBg = new GradientDrawable[5];

    /**
     * row, nav and holders are null-checked before each use; strip is only used when it is a
     * ViewGroup.
     */
    private final View row, strip, nav;
    private final View[] holders;

    /** Zurueckgestellte Aufgaben, die erst nach dem Film laufen. */
    private final List<Runnable> after = new ArrayList<>();
    /**
     * Runs parallel to after: afterMs.get(i) is the delay for after.get(i). Both lists are filled
     * together in after() and emptied together in finish().
     */
    private final List<Long> afterMs = new ArrayList<>();
    /**
     * Kept as fields so the same Runnable instances can be removed again in begin and finish.
     */
    private final Runnable waitSplash = this::begin;
    private final Runnable safety = this::giveUp;

    /**
     * begun is set once by begin and done once by finish; each flag guards its method against a
     * second run, and onSplash branches on both.
     */
    private boolean begun;
    private boolean done;
    /**
     * splash holds the handed-over splash view until its fade ends or finish removes it; clock is
     * the animator driving step.
     */
    private View splash;
    private ValueAnimator clock;
    /** Lage des Splash-Icons relativ zum Layer, sofern der Splash uebergeben wurde. */
    private Rect icon;
    /**
     * Other frame children, faded in together with the content.
     */
    private final List<View> rest = new ArrayList<>();
    /**
     * First child of a.content, taken in begin; it rises by riseDp during reveal.
     */
    private View page;
    /**
     * Uptime at which the content should be visible, read by holdMs(). Because it is static, all
     * instances share it; finish resets it to 0.
     */
    static private long contentAt;
    /**
     * Logo scale at the start of the film; it stays 1 unless handoff caught the splash animation
     * part-way.
     */
    private float logoStartScale = 1f;
    /** Startzustand der Pillen aus der laufenden Splash-Animation. */
    private final float[] pillStartScale = {1f, 1f, 1f, 1f, 1f};
    /**
     * Centres of the five pills in layer coordinates, computed by measure().
     */
    private final float[] pillCenterX = new float[5],
        pillCenterY = new float[5];
    /** Ziel je Pille: Mitte x/y, Breite, Hoehe der Zelle in der Farbleiste. */
    private final float[][] target = new float[5][];
    /**
     * The strip cell each pill lands on; set only where target[i] is also set.
     */
    private final View[] segView = new View[5];
    /**
     * Centre of each glow holder in layer coordinates, and the index in PILLS of the pill it grows
     * from.
     */
    private final float[] holderCenterX = new float[3],
        holderCenterY = new float[3];
    private final int[] holderPill = new int[3];
    /**
     * Unscaled pill size in pixels, used to turn a cell's width and height into scale factors for
     * the landing pill.
     */
    private float pillWidth, pillHeight;

    private Intro(final MainActivity a, int mode) {
        this.a = a;
        this.mode = mode;
        // Registering in a.intro first lets running(), after() and onSplash find this film.
        a.intro = this;

        layer = new Layer(a);
        // Hides the decorative layer and its children from accessibility services.
        layer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // Der Layer nimmt jeden Treffer, bis er weg ist.
        layer.setClickable(true);
        // The high elevation draws the layer above frame siblings that have their own elevation.
        layer.setElevation(U.dp(a, 40f));
        mark = new Mark(a);
        logoView = new ImageView(a);
        logoView.setImageResource(R.drawable.ic_logo_b);
        logoView.setScaleType(ImageView.ScaleType.FIT_XY);
        mark.addView(logoView);
        for (int i = 0; i < 5; i++) {
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(PILLS[i]);
            pillBg[i] = bg;
            View v = new View(a);
            v.setBackground(bg);
            pills[i] = v;
            mark.addView(v);
        }
        layer.addView(mark);
        // Match-parent in both directions, so the layer covers the whole frame.
        a.frame.addView(layer, new FrameLayout.LayoutParams(-1, -1));

        Chrome cr = a.chrome;
        row = cr.headerRow;
        strip = cr.strip;
        nav = cr.navView;
        holders = Anim.glowHolders(a.glowView);
        // Alle uebrigen Kinder des Rahmens werden mit dem Inhalt eingeblendet.
        View[] known = {a.glowView, a.content, cr.header, nav, cr.snackView, layer};
        // Children are compared by identity. The layer itself is in known, so it is never faded as
        // part of rest.
        for (int i = 0; i < a.frame.getChildCount(); i++) {
            View child = a.frame.getChildAt(i);
            boolean isKnown = false;
            for (View k : known) isKnown |= k == child;
            if (!isKnown) rest.add(child);
        }
        // Everything starts invisible before the first frame draws, so the content does not show
        // before the film.
        hide();

        // Provisional deadline for holdMs() until begin sets the real one: 680 ms ahead for the
        // full run, 160 ms for the short one.
        contentAt = SystemClock.uptimeMillis() + (mode == FULL
            ? 680L
            : 160L);
        // Safety net: if begin has not run after four seconds, giveUp calls finish, so the content
        // is not left hidden.
        a.ui.postDelayed(safety, 4_000L);
        layer.getViewTreeObserver().addOnPreDrawListener(
            new ViewTreeObserver.OnPreDrawListener() {
                @Override public boolean onPreDraw() {
                    // The listener removes itself, so begin is scheduled only once, on the first
                    // pre-draw after the layer is added.
                    layer.getViewTreeObserver().removeOnPreDrawListener(this);
                    if (Build.VERSION.SDK_INT >= 31) {
                        // Auf den Splash warten; kommt er nicht, startet der Film allein.
                        layer.postDelayed(waitSplash, SPLASH_WAIT);
                    } else {
                        // Before API 31 there is no splash to wait for, so the film starts on the
                        // next message-loop turn.
                        layer.post(Intro.this::begin);
                    }
                    return true;
                }
            });
    }

    /**
     * Der erste Start eines Prozesses bekommt den vollen Film, Neuerstellungen
     * und Starts mit Tab-Extra den kurzen. Ohne Animationen gibt es keinen.
     */
    static int mode(Activity a, Bundle b) {
        // Only the first call in a process sees warm as false; every later call, including after a
        // recreation, sees true. Example: first launch with no saved state and no tab extra gives
        // FULL; a later launch, or one with the tab extra, gives SHORT; a restore with a Bundle
        // gives SKIP unless it is also the first call.
        boolean first = !warm;
        warm = true;
        if (!ValueAnimator.areAnimatorsEnabled()) return SKIP;
        if (b != null) return first ? SHORT : SKIP;
        return first && !a.getIntent().hasExtra("tab")
            ? FULL : SHORT;
    }

    static void hookSplash(MainActivity a) {
        // Below API 31 nothing is hooked.
        if (Build.VERSION.SDK_INT >= 31) Splash31.hook(a);
    }

    static Intro show(MainActivity a, int mode) {
        // Without a frame to attach to there is no film, and callers get null.
        if (mode == SKIP || a.frame == null) return null;
        return new Intro(a, mode);
    }

    static boolean running(MainActivity a) {
        // True from construction until finish.
        return a.intro != null && !a.intro.done;
    }

    /** Fuehrt r nach ms aus; laeuft noch ein Film, erst nach dessen Ende. */
    static void after(MainActivity a, long ms, Runnable r) {
        // While a film runs, the task is queued, and finish posts it with its delay. Otherwise it
        // is posted to the frame first, so the delay starts after the frame's already queued work.
        if (running(a)) {
            a.intro.after.add(r);
            a.intro.afterMs.add(ms);
        } else a.frame.post(() -> a.ui.postDelayed(r, ms));
    }

    /** Restzeit, bis der Inhalt sichtbar sein soll; 0 ohne laufenden Film. */
    static long holdMs() {
        // Example: contentAt set 380 ms ahead and read 100 ms later gives 280. Once the deadline
        // has passed the result is 0, never negative.
        return contentAt == 0L
            ? 0L
            : Math.max(0L, contentAt - SystemClock.uptimeMillis());
    }

    static void syncNight(Activity a) {
        // Acts only from API 31 and only when the app does not follow the system setting. The
        // application context, not the activity, is handed to the background task.
        if (Build.VERSION.SDK_INT < 31 || Prefs.followSystem(a)) return;
        boolean dark = U.dark;
        Context app = a.getApplicationContext();
        Api.bg(() -> Night31.set(app, dark));
    }

    private void hide() {
        if (row != null) row.setAlpha(0f);
        // Strip cells are hidden one by one because in the full run each one reappears when its
        // pill lands.
        if (strip instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) strip).getChildCount(); i++)
                ((ViewGroup) strip).getChildAt(i).setAlpha(0f);
        if (a.content != null) a.content.setAlpha(0f);
        for (View v : rest) v.setAlpha(0f);
        if (nav != null) {
            // In the full run the nav slides up from 96 dp below instead of fading, so its alpha
            // is left alone.
            if (mode == FULL) nav.setTranslationY(U.dp(a, 96f));
            else nav.setAlpha(0f);
        }
        if (holders != null)
            for (View h : holders) h.setAlpha(0f);
    }

    /** Sicherung: hat der Film nicht begonnen, wird er beendet. */
    private void giveUp() {
        // Acts only if begin never ran; a running film ends through its clock.
        if (!begun) finish();
    }

    /**
     * Ends the film at once and restores all views.
     */
    void abort() { finish(); }

    private static void onSplash(MainActivity a, View s) {
        final Intro in = a.intro;
        // There are three cases. If the film is gone or the activity is destroyed, the splash is
        // removed at once. If the film has already started because the wait ran out, the splash
        // only fades. Otherwise the film takes over the splash.
        if (a.isDestroyed() || in == null || in.done) {
            Splash31.remove(s);
        } else if (in.begun) {
            // Der Film laeuft schon; der Splash wird nur noch ausgeblendet.
            s.animate().alpha(0f).setDuration(120L)
                .withEndAction(() -> Splash31.remove(s)).start();
        } else in.handoff(s);
    }

    private void handoff(View s) {
        splash = s;
        View ic = Splash31.icon(s);
        // The icon's position relative to the layer becomes the mark's box, so Layer places the
        // mark over the splash icon; requestLayout makes the layer measure and place it again.
        if (ic != null && ic.getWidth() > 0 && ic.isAttachedToWindow()) {
            int[] o = new int[2], l = new int[2];
            ic.getLocationOnScreen(o);
            layer.getLocationOnScreen(l);
            icon = new Rect(o[0] - l[0], o[1] - l[1],
                o[0] - l[0] + ic.getWidth(),
                o[1] - l[1] + ic.getWidth());
            layer.requestLayout();
        }
        // Die Splash-Animation am Stand ihrer Unterbrechung fortsetzen.
        final long elapsed = Splash31.iconElapsed(s);
        // Example: elapsed 360 ms gives the logo 0.6 + 0.4 * overshoot(360 / 420). Pill 0 started
        // at 300 ms, so its scale is fastOutSlowIn(60 / 240). Pill 1 starts at 360 ms, so its
        // scale is 0. When iconElapsed reports Long.MAX_VALUE, this branch is skipped and the
        // start scales stay 1.
        if (elapsed < AVD_END) {
            logoStartScale = 0.6f + 0.4f * OVERSHOOT.getInterpolation(
                clamp(elapsed / (float) AVD_B));
            for (int i = 0; i < 5; i++) {
                long d = AVD_PILL0 + i * AVD_PILL_STEP;
                pillStartScale[i] = FAST_OUT_SLOW_IN.getInterpolation(
                    clamp((elapsed - d) / (float) AVD_PILL));
                pills[i].setScaleX(pillStartScale[i]);
            }
            logoView.setScaleX(logoStartScale);
            logoView.setScaleY(logoStartScale);
        }
        // The splash fades over 120 ms. The check splash == s skips removal if finish has already
        // taken the view and removed it.
        s.animate().alpha(0f).setDuration(120L)
            .withEndAction(() -> {
                if (splash == s) {
                    splash = null;
                    Splash31.remove(s);
                }
            }).start();
        // Starts the film right away; the begun flag then stops the pending splash wait from
        // starting it again.
        begin();
    }

    private void begin() {
        if (begun || done) return;
        begun = true;
        // Cancels the splash wait when begin came from handoff or from the pre-API-31 post.
        layer.removeCallbacks(waitSplash);
        // If the activity or the layer went away before the first step, the film ends without
        // animating.
        if (a.isDestroyed() || !layer.isAttachedToWindow()) {
            finish();
            return;
        }
        measure();
        final long total = mode == FULL
            ? FULL_MS
            : SHORT_MS;
        // The real deadline for holdMs(): content starts appearing at REVEAL in the full run and
        // at 60 ms in the short one.
        contentAt = SystemClock.uptimeMillis() + (mode == FULL
            ? REVEAL
            : 60L);
        if (mode == FULL) U.haptic(layer, U.H_SOFT);
        page = a.content.getChildCount() > 0 ? a.content.getChildAt(0) : null;
        // Hardware layers for the views whose alpha or translation changes every frame; finish
        // sets them back to none.
        if (row != null) row.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        a.content.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // The animator runs linearly from 0 to 1 and is scaled to milliseconds, so all easing
        // happens in full and quick through p() windows.
        clock = ValueAnimator.ofFloat(0f, 1f).setDuration(total);
        clock.setInterpolator(new LinearInterpolator());
        clock.addUpdateListener(v ->
            step((Float) v.getAnimatedValue() * total));
        clock.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator anim) {
                finish();
            }
        });
        // Applying step at 0 sets the first frame's state before the animator's first update.
        step(0f);
        clock.start();
    }

    private void measure() {
        // Pill centres use the same grid formula as Mark.onLayout, offset by the mark's top-left
        // corner, so they match the drawn pills. With u = size / 108, each pill is PILL_W * 0.8 *
        // u pixels wide.
        final int size = layer.markSize();
        final float u = size / VP;
        final float ix = layer.centerX() - size / 2f,
            iy = layer.centerY() - size / 2f;
        pillWidth = PILL_W * SCALE * u;
        pillHeight = PILL_H * SCALE * u;
        for (int i = 0; i < 5; i++) {
            pillCenterX[i] = ix + scaleToCenter(PILL_L + PILL_STEP * i) * u
                + pillWidth / 2f;
            pillCenterY[i] = iy + scaleToCenter(PILL_T) * u + pillHeight / 2f;
        }
        int[] layerPos = new int[2], viewPos = new int[2];
        layer.getLocationInWindow(layerPos);
        // Cells are matched only when the strip has one child per U.BRAND colour. Each pill's
        // colour is looked up in U.BRAND to pick its cell, and target[i] stores that cell's centre
        // and size relative to the layer.
        if (strip instanceof ViewGroup
            && ((ViewGroup) strip).getChildCount() == U.BRAND.length) {
            for (int i = 0; i < 5; i++) {
                int j = indexOf(U.BRAND, PILLS[i]);
                View cell = j < 0 ? null : ((ViewGroup) strip).getChildAt(j);
                // Eine noch nicht gelayoutete Zelle hat kein Ziel; die Pille blendet dann aus.
                if (cell == null || cell.getWidth() == 0) continue;
                cell.getLocationInWindow(viewPos);
                target[i] = new float[]{
                    viewPos[0] - layerPos[0] + cell.getWidth() / 2f,
                    viewPos[1] - layerPos[1] + cell.getHeight() / 2f,
                    cell.getWidth(),
                    cell.getHeight()
                };
                segView[i] = cell;
            }
        }
        if (holders != null) {
            for (int h = 0; h < holders.length; h++) {
                holders[h].getLocationInWindow(viewPos);
                holderCenterX[h] = viewPos[0] - layerPos[0] + holders[h].getWidth() / 2f;
                holderCenterY[h] = viewPos[1] - layerPos[1] + holders[h].getHeight() / 2f;
                // A glow colour not found among the pills falls back to pill 0.
                holderPill[h] = Math.max(0,
                    indexOf(PILLS, Anim.GLOW_COLORS[h]));
            }
        }
    }

    /**
     * Set once the layer has stopped taking touches.
     */
    private boolean inert;

    private void step(float t) {
        // Sobald der Inhalt eingeblendet wird, gehen Beruehrungen wieder durch.
        if (!inert && t >= (mode == FULL ? REVEAL : 0L)) {
            inert = true;
            layer.setClickable(false);
        }
        if (mode == FULL) full(t); else quick(t);
    }

    private void full(float t) {
        // The logo scale has three phases: from its start scale to 1.08 over 0–110 ms, back to 1
        // by 220 ms, then toward 0.7 over the 260–520 window. Meanwhile it fades out over 300–520
        // ms.
        final float s = t < 110f
            ? lerp(logoStartScale, 1.08f,
                Anim.SOFT.getInterpolation(p(t, 0, 110)))
            : t < 220f
            ? lerp(1.08f, 1f, Anim.SMOOTH.getInterpolation(p(t, 110, 220)))
            : lerp(1f, .7f, Anim.SMOOTH.getInterpolation(p(t, 260, 520)));
        logoView.setScaleX(s);
        logoView.setScaleY(s);
        logoView.setAlpha(1f - p(t, 300, 520));

        for (int i = 0; i < 5; i++) {
            View v = pills[i];
            final float startScale = pillStartScale[i];
            // mask completes the growth the splash left unfinished; it affects only the horizontal
            // scale.
            final float mask = startScale >= 1f
                ? 1f
                : lerp(startScale, 1f, FAST_OUT_SLOW_IN.getInterpolation(
                    p(t, 0, 200)));
            // Pill i flies over 395 ms starting 25 ms after the previous one; for example, pill 2
            // flies from 250 to 645 ms and pill 4 from 300 to 695 ms.
            final float s0 = 200 + i * 25;
            final float flight = Anim.SOFT.getInterpolation(p(t, s0, s0 + 395));
            final float[] to = target[i];
            // Without a target cell, the pill stays in place and fades out with the logo.
            if (to == null) {
                v.setScaleX(mask);
                v.setAlpha(1f - p(t, 300, 520));
                continue;
            }
            v.setTranslationX((to[0] - pillCenterX[i]) * flight);
            v.setTranslationY((to[1] - pillCenterY[i]) * flight);
            // At flight 1 the pill has exactly the cell's width and height, while its corner
            // radius falls from half the pill height to 0.
            v.setScaleX(lerp(1f, to[2] / pillWidth, flight) * mask);
            v.setScaleY(lerp(1f, to[3] / pillHeight, flight));
            pillBg[i].setCornerRadius(pillHeight / 2f * (1f - flight));
            // Gelandet: die echte Zelle uebernimmt, die Pille verschwindet.
            boolean landed = t >= s0 + 395;
            v.setVisibility(landed ? View.INVISIBLE : View.VISIBLE);
            // segView[i] is set here because measure assigns target[i] and segView[i] together.
            segView[i].setAlpha(landed ? 1f : 0f);
        }

        if (holders != null) {
            // Holders scale from 0.2 to 1 over 120–520 ms while moving from their pill's centre to
            // their own; their alpha rises over 120–360 ms.
            float f = Anim.SOFT.getInterpolation(p(t, 120, 520));
            float zs = lerp(.2f, 1f, f);
            for (int h = 0; h < holders.length; h++) {
                View v = holders[h];
                // Jeder Halter waechst aus der Pille seiner Farbe heraus.
                final int i = holderPill[h];
                v.setScaleX(zs);
                v.setScaleY(zs);
                v.setAlpha(p(t, 120, 360));
                v.setTranslationX((pillCenterX[i] - holderCenterX[h]) * (1f - f));
                v.setTranslationY((pillCenterY[i] - holderCenterY[h]) * (1f - f));
            }
        }

        // Header, body and page use staggered windows that all start at REVEAL and end at 700, 760
        // and 900 ms, with the page rising 24 dp.
        reveal(Anim.SOFT.getInterpolation(p(t, REVEAL, 700)),
            Anim.SOFT.getInterpolation(p(t, REVEAL, 760)),
            Anim.SOFT.getInterpolation(p(t, REVEAL, 900)), 24);
        if (nav != null) {
            // The nav slides up from the 96 dp offset that hide() gave it, over 420–900 ms.
            float f = Anim.POP.getInterpolation(p(t, 420, 900));
            nav.setTranslationY(U.dp(a, 96f) * (1f - f));
        }
    }

    private void quick(float t) {
        // The mark fades and shrinks to 0.92 over 0–200 ms. Content, strip cells and nav fade in
        // together over 60–360 ms, with the page rising 12 dp and the nav 16 dp.
        float out = Anim.SOFT.getInterpolation(p(t, 0, 200));
        mark.setAlpha(1f - out);
        mark.setScaleX(lerp(1f, .92f, out));
        mark.setScaleY(lerp(1f, .92f, out));

        float in = Anim.SOFT.getInterpolation(p(t, 60, 360));
        reveal(in, in, in, 12);
        if (strip instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) strip).getChildCount(); i++)
                ((ViewGroup) strip).getChildAt(i).setAlpha(in);
        if (nav != null) {
            nav.setAlpha(in);
            nav.setTranslationY(U.dp(a, 16f) * (1f - in));
        }
        if (holders != null)
            for (View h : holders) h.setAlpha(p(t, 0, 360));
    }

    /**
     * header drives the row's fade and its 8 dp drop into place, body drives the alpha of the
     * content and rest, and pageProgress drives the page's rise.
     */
    private void reveal(float header, float body, float pageProgress, int riseDp) {
        if (row != null) {
            row.setAlpha(header);
            row.setTranslationY(-U.dp(a, 8f) * (1f - header));
        }
        a.content.setAlpha(body);
        for (View v : rest) v.setAlpha(body);
        if (page != null)
            page.setTranslationY(U.dp(a, riseDp) * (1f - pageProgress));
    }

    private void finish() {
        // Runs once, whether reached through giveUp, abort, the clock's end or begin's early exit.
        if (done) return;
        done = true;
        layer.removeCallbacks(waitSplash);
        a.ui.removeCallbacks(safety);
        if (clock != null) {
            // Listeners are removed before cancel, so cancelling triggers neither onAnimationEnd
            // nor another step.
            clock.removeAllListeners();
            clock.removeAllUpdateListeners();
            clock.cancel();
        }
        if (splash != null) {
            View s = splash;
            splash = null;
            s.animate().cancel();
            Splash31.remove(s);
        }

        // Every property the film touched is reset to its final value, whatever point the film had
        // reached.
        if (row != null) {
            row.setAlpha(1f);
            row.setTranslationY(0f);
            row.setLayerType(View.LAYER_TYPE_NONE, null);
        }
        if (strip instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) strip).getChildCount(); i++)
                ((ViewGroup) strip).getChildAt(i).setAlpha(1f);
        if (a.content != null) {
            a.content.setAlpha(1f);
            a.content.setLayerType(View.LAYER_TYPE_NONE, null);
        }
        if (page != null) page.setTranslationY(0f);
        for (View v : rest) v.setAlpha(1f);
        if (nav != null) {
            nav.setAlpha(1f);
            nav.setTranslationY(0f);
        }
        if (holders != null)
            for (View h : holders) {
                h.setAlpha(1f);
                h.setScaleX(1f);
                h.setScaleY(1f);
                h.setTranslationX(0f);
                h.setTranslationY(0f);
            }

        ViewGroup p = (ViewGroup) layer.getParent();
        if (p != null) p.removeView(layer);
        // From now on holdMs() reports 0.
        contentAt = 0L;
        // Nur den eigenen Eintrag freigeben, nicht den eines Nachfolgers.
        if (a.intro == this) a.intro = null;
        // Queued tasks are posted with their own delays only while the activity lives; the lists
        // are cleared either way.
        if (!a.isDestroyed()) {
            for (int i = 0; i < after.size(); i++)
                a.ui.postDelayed(after.get(i), afterMs.get(i));
        }
        after.clear();
        afterMs.clear();
    }

    private static float p(float t, float s, float e) {
        // Progress of t through the window from s to e, clamped to 0..1; for example, p(300, 200,
        // 595) = 100 / 395 ≈ 0.25.
        return clamp((t - s) / (e - s));
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    private static float lerp(float a, float b, float f) {
        return a + (b - a) * f;
    }

    /** Skaliert eine Koordinate des 108er-Rasters um die Mitte auf die sichtbare Iconflaeche. */
    private static float scaleToCenter(float value) {
        // Example: 28.05 becomes 54 + (28.05 - 54) * 0.8 = 33.24, while MID itself maps to itself.
        return MID + (value - MID) * SCALE;
    }

    private static int indexOf(int[] values, int wanted) {
        // Returns the index of the first match, or -1 if there is none.
        for (int i = 0; i < values.length; i++)
            if (values[i] == wanted) return i;
        return -1;
    }

    /** Zugriffe auf den Splash-Screen ab Android 12. */
    private static final class Splash31 {
        static void hook(MainActivity a) {
            try {
                a.getSplashScreen().setOnExitAnimationListener(s -> onSplash(a, s));
            } catch (RuntimeException fehler) {
                // Ohne Hook startet der Film nach der Wartezeit allein.
            }
        }
        static void remove(View s) {
            ((SplashScreenView) s).remove();
        }
        static View icon(View s) {
            return ((SplashScreenView) s).getIconView();
        }
        static long iconElapsed(View s) {
            SplashScreenView ss = (SplashScreenView) s;
            Instant start = ss.getIconAnimationStart();
            Duration d = ss.getIconAnimationDuration();
            // Long.MAX_VALUE stands for an unknown or finished icon animation, so handoff keeps
            // full size.
            if (start == null || d == null) return Long.MAX_VALUE;
            long e = SystemClock.uptimeMillis() - start.toEpochMilli();
            // A negative value, or one past the animation's duration, also counts as finished.
            return e < 0L || e > d.toMillis() ? Long.MAX_VALUE : e;
        }
    }

    /** Setzt den Nachtmodus der App ab Android 12 auch beim System. */
    private static final class Night31 {
        static void set(Context c, boolean dark) {
            UiModeManager um = c.getSystemService(UiModeManager.class);
            // With no manager nothing is set; a RuntimeException from the call is ignored.
            if (um == null) return;
            try {
                um.setApplicationNightMode(dark
                    ? UiModeManager.MODE_NIGHT_YES
                    : UiModeManager.MODE_NIGHT_NO);
            } catch (RuntimeException fehler) {
            }
        }
    }

    /** Logo und fuenf Pillen im 108er-Raster des Launcher-Icons. */
    private final class Mark extends ViewGroup {
        Mark(Context c) {
            super(c);
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            // The mark is a square as wide as it is offered. The logo fills it, and each pill gets
            // the rounded scaled pill size.
            int s = View.MeasureSpec.getSize(widthSpec);
            setMeasuredDimension(s, s);
            float u = s / VP;
            logoView.measure(
                View.MeasureSpec.makeMeasureSpec(s, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(s, View.MeasureSpec.EXACTLY));
            int w = Math.round(PILL_W * SCALE * u), ph = Math.round(PILL_H * SCALE * u);
            for (View v : pills)
                v.measure(
                    View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(ph, View.MeasureSpec.EXACTLY));
        }

        @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int s = r - l;
            float u = s / VP;
            logoView.layout(0, 0, s, s);
            logoView.setPivotX(scaleToCenter(B_CX) * u);
            logoView.setPivotY(scaleToCenter(B_CY) * u);
            for (int i = 0; i < 5; i++) {
                View v = pills[i];
                int x0 = Math.round(scaleToCenter(PILL_L + PILL_STEP * i) * u);
                int y = Math.round(scaleToCenter(PILL_T) * u);
                v.layout(x0, y, x0 + v.getMeasuredWidth(),
                    y + v.getMeasuredHeight());
                // Corners are set to a capsule only before the film begins; after that, full()
                // owns the radius.
                if (!begun) pillBg[i].setCornerRadius(v.getMeasuredHeight() / 2f);
            }
        }
    }

    /**
     * Vollflaechige Ebene ueber dem Inhalt. Die Marke sitzt auf dem
     * Splash-Icon ({@link #icon}) oder, ohne Splash, in der Fenstermitte.
     */
    private final class Layer extends ViewGroup {
        Layer(Context c) { super(c); }

        int markSize() {
            // The splash icon's width if known, otherwise a fixed 288 dp.
            return icon != null ? icon.width() : U.dp(getContext(), 288f);
        }

        float centerX() {
            if (icon != null) return icon.exactCenterX();
            int[] l = new int[2];
            getLocationInWindow(l);
            // The window's centre expressed in layer coordinates.
            return a.getWindow().getDecorView().getWidth() / 2f - l[0];
        }

        float centerY() {
            if (icon != null) return icon.exactCenterY();
            int[] l = new int[2];
            getLocationInWindow(l);
            return a.getWindow().getDecorView().getHeight() / 2f - l[1];
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            // Takes the full size it is given and measures the mark as a square of markSize.
            setMeasuredDimension(
                View.MeasureSpec.getSize(widthSpec), View.MeasureSpec.getSize(heightSpec));
            int s = View.MeasureSpec.makeMeasureSpec(markSize(), View.MeasureSpec.EXACTLY);
            mark.measure(s, s);
        }

        @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int s = mark.getMeasuredWidth();
            // Centres the mark on centerX and centerY, over the splash icon or in the middle of
            // the window.
            int left = Math.round(centerX() - s / 2f);
            int top = Math.round(centerY() - s / 2f);
            mark.layout(left, top, left + s, top + s);
        }
    }
}

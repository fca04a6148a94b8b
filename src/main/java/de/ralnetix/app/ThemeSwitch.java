package de.ralnetix.app;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;

/** Wechsel zwischen hell und dunkel. Der Reveal zeichnet sich selbst
    (Reveal.java); solange er läuft, ist jeder weitere Wechsel gesperrt. */
final class ThemeSwitch {

    /**
     * The activity owns the frame, the chrome and the pages; this class only redraws them in the
     * new theme.
     */
    private final MainActivity activity;
    private ValueAnimator bars;

    /**
     * Stays true from the start of toggle until the reveal has finished; recolor and followSystem
     * do nothing meanwhile.
     */
    boolean busy;
    /** Ein Systemwechsel kam, während ein Overlay offen war. */
    private boolean pending;
    /** Bis zu diesem Zeitpunkt gelten Konfigurationsänderungen als von
        dieser Klasse selbst ausgelöst. */
    private long quietUntil;

    ThemeSwitch(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * True while a configuration change is presumably caused by this class itself; toggle holds it
     * for 2000 ms, recolor and followSystem for 1500 ms.
     */
    boolean quiet() {
        return SystemClock.uptimeMillis() < quietUntil;
    }

    void applySystemBars(boolean colors) {
        Window window = activity.getWindow();
        View decor = window.getDecorView();
        // WindowInsetsController exists only from API 30; older versions fall back to the decor
        // view flags.
        WindowInsetsController controller = Build.VERSION.SDK_INT >= 30 ? window.getInsetsController() : null;
        if (controller != null) lightBars(controller);
        else legacyBars();
        // Fensterhintergrund im aktuellen Thema
        window.setBackgroundDrawable(new ColorDrawable(U.BG));
        // Passing false lets toggle animate the bar colors itself instead of jumping straight to
        // the new color.
        if (colors) {
            window.setStatusBarColor(U.BG);
            window.setNavigationBarColor(U.BG);
        }
    }

    private static void lightBars(WindowInsetsController controller) {
        int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        // The mask covers both flags, so dark clears both and light sets both without touching
        // other appearance bits.
        controller.setSystemBarsAppearance(U.dark ? 0 : light, light);
    }

    private void legacyBars() {
        View decor = activity.getWindow().getDecorView();
        int visibility = decor.getSystemUiVisibility();
        int light = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        // Only the two light flags change; every other system UI flag keeps its value.
        decor.setSystemUiVisibility(U.dark ? visibility & ~light : visibility | light);
    }

    /** Wechsel mit Welle; ihr Ursprung ist der Knopf selbst. */
    void toggle() {
        // With a width of 0 there is nothing laid out yet and createBitmap would fail, so the
        // switch is skipped.
        if (busy || activity.frame.getWidth() == 0) return;
        busy = true;
        // Schnappschuss des alten Themas, über dem der Reveal läuft
        Bitmap shot = Bitmap.createBitmap(activity.frame.getWidth(), activity.frame.getHeight(),
                Bitmap.Config.ARGB_8888);
        // The snapshot has to be drawn before U.apply and buildUi, otherwise it would already show
        // the new theme.
        activity.frame.draw(new Canvas(shot));

        int[] btnPos = new int[2], framePos = new int[2];
        activity.chrome.themeBtn.getLocationInWindow(btnPos);
        activity.frame.getLocationInWindow(framePos);
        // The button centre in frame coordinates, e.g. button at x 900, frame at x 0 and width 96
        // gives cx 948.
        float cx = btnPos[0] - framePos[0] + activity.chrome.themeBtn.getWidth() / 2f;
        float cy = btnPos[1] - framePos[1] + activity.chrome.themeBtn.getHeight() / 2f;

        // The old background has to be read before U.apply, because U.BG holds the new value
        // afterwards.
        int from = U.BG;
        boolean next = !U.dark;
        Prefs.setDark(activity, next);
        U.apply(next);
        // Selbst ausgelöste Konfigurationsänderungen eine Weile ignorieren
        quietUntil = SystemClock.uptimeMillis() + 2000;
        applySystemBars(false);               // Leistenfarben werden unten animiert
        int to = U.BG;
        // A negative current becomes tab 0, so buildUi never receives a negative index.
        activity.buildUi(Math.max(activity.current, 0)); // der Tab dahinter schon im neuen Thema

        Reveal reveal = new Reveal(activity, shot, cx, cy, next);
        activity.frame.addView(reveal, new FrameLayout.LayoutParams(-1, -1));

        // Systemleisten gleiten von der alten zur neuen Hintergrundfarbe
        if (bars != null) bars.cancel();
        bars = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        bars.setDuration(Reveal.MS);
        bars.setInterpolator(Anim.SMOOTH);
        bars.addUpdateListener(a -> {
            int c = (int) a.getAnimatedValue();
            activity.getWindow().setStatusBarColor(c);
            activity.getWindow().setNavigationBarColor(c);
        });
        bars.start();

        FrameLayout owner = activity.frame;
        // busy is only cleared here, after the reveal has been removed and the bitmap recycled.
        reveal.start(() -> {
            owner.removeView(reveal);
            shot.recycle();
            busy = false;
        });
    }

    /** Neue Akzentfarbe, ohne Animation und nur, wenn sie sich wirklich ändert. */
    void recolor(int idx) {
        // A negative accentIdx counts as index 3, so choosing 3 then is not a change.
        if (idx == U.accentIdx || (U.accentIdx < 0 && idx == 3) || busy) return;
        U.accentIdx = idx;
        Prefs.setAccent(activity, idx);
        U.apply(U.dark);
        quietUntil = SystemClock.uptimeMillis() + 1500;
        activity.buildUi(4); // die Akzentfarbe wird im Tab "Mehr" gewählt
    }

    /** Folgt dem hellen oder dunklen Systemmodus, sofern eingestellt; bei
        offenem Overlay wird der Wechsel später nachgeholt. */
    void followSystem() {
        if (!Prefs.followSystem(activity) || busy) return;
        boolean want = Prefs.systemDark(activity);
        // Reset before the comparison, so a pending change that no longer differs is dropped.
        pending = false;
        if (want == U.dark) return;
        // With an overlay open the change is only remembered; applyPending performs it later.
        if (activity.layers.hasOverlay()) { pending = true; return; }
        U.apply(want);
        quietUntil = SystemClock.uptimeMillis() + 1500;
        applySystemBars(true);
        activity.buildUi(Math.max(activity.current, 0));
    }

    void applyPending() {
        // Posted so followSystem runs only after the overlay that just closed has finished.
        if (pending && !activity.layers.hasOverlay()) activity.ui.post(this::followSystem);
    }

    /**
     * Cancels the bar animation so its listener stops writing into the window.
     */
    void stop() {
        if (bars != null) bars.cancel();
        bars = null;
    }
}

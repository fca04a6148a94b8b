/*
 * Turns a downward drag at the very top of a scroll view into a reload gesture. dispatchTouchEvent
 * watches moves, and once the content sits at scroll 0 and the finger has gone past the touch slop
 * mostly vertically, it cancels ScrollView's own handling and feeds the damped distance from
 * rubber into setOffset. setOffset moves the first child and the ring and arms a haptic tick at
 * the threshold. On lift, release either animates back to 0 or holds at the hold offset, spins the
 * icon and calls page.load(), after which callers must call finishPull to end the hold through
 * endPull.
 */
package de.ralnetix.app;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

// Eigene Ziehgeste fürs Neuladen: ganz oben die Seite nach unten ziehen, der
// Inhalt weicht gebremst, ein kleiner Ring erscheint und rastet am Anschlag
// mit einem Tick ein.
final class PullScroll extends ScrollView {

    /**
     * animateTo picks this whenever the target is 0, so the content springs slightly past rest
     * before settling.
     */
    private static final Interpolator BACK = new OvershootInterpolator(2.4f);

    private final Page page;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so that removeCallbacks in finishPull can find and replace an already
     * posted end.
     */
    private final Runnable endPull = this::endPull;
    private final FrameLayout indicator;
    private final ImageView icon;
    private final int slop;
    /**
     * Offset in pixels at which a release starts a refresh; maxPull is the limit rubber
     * approaches, and hold is the offset kept while refreshing.
     */
    private final int threshold;
    private final int maxPull;
    private final int hold;

    /**
     * pulling means this view owns the current gesture, armed means the offset passed threshold
     * during it, and refreshing lasts from release until endPull.
     */
    private boolean pulling, armed, refreshing;
    /**
     * anchor is where the start test measures from, startY is where the pull actually began, and
     * offset is the current translation.
     */
    private float startY, anchorX, anchorY, offset;
    private ValueAnimator back;
    private ObjectAnimator spin;
    private long holdFrom;

    PullScroll(Context c, Page page) {
        super(c);
        this.page = page;
        slop = ViewConfiguration.get(c).getScaledTouchSlop();
        threshold = U.dp(c, 64);
        maxPull = U.dp(c, 150);
        hold = U.dp(c, 58);

        indicator = new FrameLayout(c);
        indicator.setBackground(U.box(c, U.SURFACE2, 22));
        indicator.setElevation(U.dp(c, 4));
        icon = new ImageView(c);
        icon.setImageResource(R.drawable.ic_refresh);
        icon.setColorFilter(U.ACCENT);
        int p = U.dp(c, 10);
        icon.setPadding(p, p, p, p);
        indicator.addView(icon, new FrameLayout.LayoutParams(U.dp(c, 44), U.dp(c, 44)));
        indicator.setAlpha(0f);
        // The ring is hidden from accessibility services because the custom action below offers
        // the same refresh.
        indicator.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.addAction(new AccessibilityNodeInfo.AccessibilityAction(R.id.action_refresh, "Aktualisieren"));
    }

    @Override public boolean performAccessibilityAction(int action, Bundle args) {
        if (action == R.id.action_refresh) {
            // Returns true even while refreshing, so the action is consumed instead of reaching
            // ScrollView, and the ring state is left alone here.
            if (!refreshing) page.refresh();
            return true;
        }
        return super.performAccessibilityAction(action, args);
    }

    /** Der Ring wird vom Aufrufer selbst ins Layout gehängt. */
    View indicator() { return indicator; }
    FrameLayout.LayoutParams indicatorParams() {
        return new FrameLayout.LayoutParams(U.dp(getContext(), 44), U.dp(getContext(), 44),
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    }

    /**
     * Exponential damping: the content first moves at 80% of finger speed and never reaches
     * maxPull. With maxPull 150, a 150 drag gives 150·(1−e^−0.8) ≈ 82.6, and arming at 64 needs
     * about 104 of finger travel.
     */
    private float rubber(float dist) {
        return maxPull * (1f - (float) Math.exp(-dist * 0.8f / maxPull));
    }

    private void setOffset(float o) {
        offset = o;
        if (getChildCount() > 0) getChildAt(0).setTranslationY(o);
        // 22 dp is half the 44 dp ring, so the ring's centre sits at Chrome.hdrMax plus half the
        // content offset.
        float pos = Chrome.hdrMax(getContext()) + o / 2f - U.dp(getContext(), 22);
        indicator.setTranslationY(pos);
        // The ring fades in over the first 30 dp, and its scale grows from 0.6 at rest to 1.0 at
        // the threshold (offset 32 of 64 gives 0.8).
        float vis = Math.max(0f, Math.min(1f, o / U.dp(getContext(), 30)));
        indicator.setAlpha(vis);
        float sc = 0.6f + 0.4f * Math.min(1f, o / threshold);
        indicator.setScaleX(sc);
        indicator.setScaleY(sc);
        // During a refresh the spin animator owns the rotation; otherwise the icon turns 3 degrees
        // per pixel of pull.
        if (!refreshing) icon.setRotation(o * 3f);
        // The tick fires once per crossing and only while the finger is down, whereas disarming
        // also happens during animations.
        if (pulling && !armed && o >= threshold) {
            armed = true;
            U.haptic(this, U.H_THRESHOLD);
        } else if (armed && o < threshold) {
            armed = false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                anchorY = ev.getY();
                anchorX = ev.getX();
                // A new touch stops the running animation; without a refresh the content snaps to
                // 0 rather than staying half moved, while during a refresh the offset stays where
                // it was.
                if (back != null && back.isRunning()) {
                    back.cancel();
                    if (!refreshing) setOffset(0);
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                // Wurde gerade mitten im Zug gescrollt, gilt die neue Stelle –
                // sonst schnappt der Ring beim ersten Ziehen vor.
                if (getScrollY() > 0) {
                    anchorY = ev.getY();
                    anchorX = ev.getX();
                }
                float dy = ev.getY() - anchorY;
                // Example with slop 8: dy 20 and dx 10 starts a pull (20 > 12), but dx 20 does not
                // (20 < 24).
                if (!pulling && !refreshing && getScrollY() == 0
                        && dy > slop && dy > Math.abs(ev.getX() - anchorX) * 1.2f) {
                    pulling = true;
                    startY = ev.getY();
                    // A synthetic CANCEL makes ScrollView and its children drop the gesture,
                    // because they will not see the following moves.
                    MotionEvent c = MotionEvent.obtain(ev);
                    c.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(c);
                    c.recycle();
                }
                if (pulling) {
                    // Measured from startY, not anchorY, so the offset starts at 0 instead of
                    // jumping by the slop; moving back above startY clamps to 0.
                    setOffset(rubber(Math.max(0, ev.getY() - startY)));
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The end of the gesture is also swallowed, since ScrollView was already told it
                // was cancelled.
                if (pulling) {
                    pulling = false;
                    release();
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void release() {
        if (offset >= threshold) {
            refreshing = true;
            holdFrom = System.currentTimeMillis();
            animateTo(hold, 480);
            // Spins from the current rotation so the icon does not jump when the hold starts.
            spin = ObjectAnimator.ofFloat(icon, View.ROTATION, icon.getRotation(), icon.getRotation() + 360f);
            spin.setDuration(900);
            spin.setRepeatCount(ObjectAnimator.INFINITE);
            spin.setInterpolator(new LinearInterpolator());
            spin.start();
            page.animNext = true;
            page.load();
        } else {
            animateTo(0, 480);
        }
    }

    /** Aufrufer melden das Ende: der Ring darf frühestens 700 ms nach dem Auffangen gehen. */
    void finishPull() {
        // Does nothing unless a refresh is being held.
        if (!refreshing) return;
        // Called 250 ms after the hold began, it waits 450 ms; called after 900 ms, it ends at
        // once.
        long wait = Math.max(0, 700 - (System.currentTimeMillis() - holdFrom));
        // Ein erneuter Aufruf ersetzt das bereits geplante Ende.
        handler.removeCallbacks(endPull);
        handler.postDelayed(endPull, wait);
    }

    private void endPull() {
        // Clearing this first lets setOffset drive the icon rotation again while the content
        // slides back.
        refreshing = false;
        if (spin != null) {
            spin.cancel();
            spin = null;
        }
        // Langsam zurückfahren statt aufschnappen.
        if (isAttachedToWindow()) animateTo(0, 650);
        else reset();
    }

    private void reset() {
        if (back != null) back.cancel();
        pulling = false;
        setOffset(0);
        icon.setRotation(0);
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (spin != null) spin.pause();
        // During a refresh the state is kept, so the paused spin resumes on reattach and a later
        // finishPull still ends it.
        if (!refreshing) reset();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (spin != null) spin.resume();
    }

    private void animateTo(float target, long dur) {
        if (back != null) back.cancel();
        // Starts from the current offset, so an interrupted animation continues without a jump.
        back = ValueAnimator.ofFloat(offset, target);
        back.setDuration(dur);
        back.setInterpolator(target == 0 ? BACK : Anim.SOFT);
        back.addUpdateListener(a -> setOffset((Float) a.getAnimatedValue()));
        back.start();
    }
}

package de.ralnetix.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.view.View;
import android.view.animation.PathInterpolator;

// Kreisförmiger Übergang über einem Bild der alten Ansicht: der Kreis um
// (cx, cy) wächst und legt das Neue darunter frei, oder er schrumpft und
// zieht das alte Bild zusammen (suck).
final class Reveal extends View {

    static final long MS = 750;

    private final Bitmap old;
    private final Path hole = new Path();
    private final float cx, cy;
    private final boolean suck;
    private float radius;
    private float max;

    Reveal(Context c, Bitmap old, float cx, float cy, boolean suck) {
        super(c);
        this.old = old;
        this.cx = cx;
        this.cy = cy;
        this.suck = suck;
        // Being clickable consumes touches, so taps cannot reach the views underneath during the
        // transition.
        setClickable(true); // schluckt Berührungen während des Übergangs
    }

    float radius() {
        return radius;
    }

    void start(Runnable done) {
        // Before layout the view has no size, so the bitmap size stands in for it.
        float w = getWidth() > 0 ? getWidth() : old.getWidth();
        float h = getHeight() > 0 ? getHeight() : old.getHeight();
        // Abstand zur fernsten Ecke
        max = (float) Math.max(Math.max(Math.hypot(cx, cy), Math.hypot(w - cx, cy)),
                Math.max(Math.hypot(cx, h - cy), Math.hypot(w - cx, h - cy)));
        step(0);
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        a.setDuration(MS);
        // Nach innen erst zögernd, dann schneller.
        a.setInterpolator(suck
                ? new PathInterpolator(0.55f, 0f, 0.85f, 0.35f)
                : Anim.SMOOTH);
        a.addUpdateListener(x -> step((float) x.getAnimatedValue()));
        a.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator an) {
                // done runs only from onAnimationEnd, and that also fires when the animation is
                // cancelled.
                done.run();
            }
        });
        a.start();
    }

    void step(float f) {
        // Growing goes from 0 to max. Shrinking goes from max to 0.
        radius = suck ? max * (1f - f) : max * f;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        canvas.save();
        hole.reset();
        hole.addCircle(cx, cy, radius, Path.Direction.CW);
        // Nach außen: das alte Bild bleibt nur außerhalb des Kreises stehen.
        // Nach innen: das alte Bild bleibt nur innerhalb des Kreises stehen.
        if (suck) canvas.clipPath(hole);
        else canvas.clipOutPath(hole);
        canvas.drawBitmap(old, 0, 0, null);
        canvas.restore();
    }
}

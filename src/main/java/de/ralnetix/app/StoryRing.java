/*
 * Draws a round avatar with a ring and a centered letter. While `fresh`, the ring is a sweep
 * gradient rotated by `angle`, which `spin` drives from 0 to 360 every 3 s, redrawing on each
 * frame. Once seen, it is a translucent gray. `onSizeChanged` creates the gradient and the inner
 * radius that `onDraw` uses. Attaching to a window starts the spin only while fresh, and detaching
 * always stops it.
 */
package de.ralnetix.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

/** Story ring: a spinning gradient ring (fresh=unseen) or quiet gray (seen), with the
 *  initial in the middle. */
final class StoryRing extends View {
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String letter; private final int color;
    private boolean fresh;
    /**
     * `stroke` is fixed at 2.5dp; `inner` and `sweep` are set only in `onSizeChanged`.
     */
    private final float stroke; private float inner; private SweepGradient sweep;
    /**
     * Current rotation in degrees, written by the `spin` listener.
     */
    private float angle;
    private final ValueAnimator spin;

    StoryRing(Context c, String letter, int color, boolean fresh) {
        super(c);
        this.letter = letter; this.color = color; this.fresh = fresh;
        stroke = U.dp(c, 2.5f);
        ring.setStyle(Paint.Style.STROKE); ring.setStrokeWidth(stroke);
        txt.setTextAlign(Paint.Align.CENTER); txt.setTypeface(U.face(c, true, U.W_SEMIBOLD));
        txt.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22,
                c.getResources().getDisplayMetrics()));
        // Linear and endlessly repeating, so the rotation runs at an even speed.
        spin = ValueAnimator.ofFloat(0, 360); spin.setDuration(3000);
        spin.setRepeatCount(ValueAnimator.INFINITE); spin.setInterpolator(new LinearInterpolator());
        spin.addUpdateListener(a -> { angle = (float) a.getAnimatedValue(); invalidate(); });
        // purely decorative drawing; not exposed to accessibility services
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /** Story was viewed: switch to the quiet gray ring and stop the gradient rotation. */
    void setSeen() { fresh = false; Anim.stopLoop(spin); invalidate(); }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        sweep = new SweepGradient(w / 2f, h / 2f, U.sweepColors(), null);
        // Inner radius is half the smaller side minus the stroke minus 3dp; e.g. a 60px view at
        // density 2 gives 30 − 5 − 6 = 19px.
        inner = Math.min(w, h) / 2f - stroke - U.dp(getContext(), 3);
    }

    @Override protected void onDraw(Canvas cv) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
        if (fresh) {
            ring.setShader(sweep); cv.save(); cv.rotate(angle, cx, cy);
            // The radius is reduced by half the stroke so the whole stroke stays inside the view
            // bounds.
            cv.drawCircle(cx, cy, r - stroke / 2f, ring); cv.restore();
        } else {
            // Keeps the RGB of `U.DIM` and forces its alpha to 0x88.
            ring.setShader(null); ring.setColor((U.DIM & 0xFFFFFF) | 0x88000000);
            cv.drawCircle(cx, cy, r - stroke / 2f, ring);
        }
        // An opaque surface disc goes down first, so the translucent tint drawn over it looks the
        // same whatever lies behind the view.
        fill.setColor(U.SURFACE); cv.drawCircle(cx, cy, inner, fill);
        fill.setColor(U.alpha(color, U.dark ? 0x38 : 0x2E));
        cv.drawCircle(cx, cy, inner, fill);
        txt.setColor(U.brandText(color));
        // `ascent` is negative, so subtracting half of `ascent + descent` centers the glyph
        // vertically on `cy`.
        float baseline = cy - (txt.ascent() + txt.descent()) / 2f;
        cv.drawText(letter, cx, baseline, txt);
    }

    /** Spin only while attached and unseen. */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); if (fresh) Anim.startLoop(spin); }
    /**
     * Always stops the loop when detached, whether or not it was running.
     */
    @Override protected void onDetachedFromWindow() { super.onDetachedFromWindow(); Anim.stopLoop(spin); }
}

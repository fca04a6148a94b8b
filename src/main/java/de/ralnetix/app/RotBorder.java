/*
 * Frames its children in a rounded card whose border is a slowly turning sweep gradient. The
 * padding leaves a band where the background shows, and the background is a Ring drawable painting
 * a gradient circle rotated by its angle. The view clips itself to a rounded outline so only the
 * card shape shows. The spin animator feeds the angle through one turn every 3.2 s, starting
 * through Anim.startLoop on attach and stopping through Anim.stopLoop on detach.
 */
package de.ralnetix.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

// Langsam rotierender Verlauf als Umrandung einer abgerundeten Karte.
final class RotBorder extends FrameLayout {

    private final ValueAnimator spin;

    RotBorder(Context c, float radiusDp, float borderDp) {
        super(c);
        float radius = U.dp(c, radiusDp);
        // The border is at least 2 pixels, even for a small borderDp.
        int b = Math.max(2, U.dp(c, borderDp));
        // Children are inset by the border width, so the rotating background is visible only in
        // that band.
        setPadding(b, b, b, b);
        Ring ring = new Ring();
        setBackground(ring);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline o) {
                // The outline is computed from the current size, so the rounded clip follows
                // resizes.
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });
        setClipToOutline(true);
        spin = ValueAnimator.ofFloat(0f, 360f);
        spin.setDuration(3200);
        spin.setRepeatCount(ValueAnimator.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
        spin.addUpdateListener(a -> ring.setAngle((float) a.getAnimatedValue()));
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Anim.startLoop(spin);
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Anim.stopLoop(spin);
    }

    private static final class Ring extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float angle;

        void setAngle(float a) {
            angle = a;
            invalidateSelf();
        }

        @Override protected void onBoundsChange(Rect r) {
            super.onBoundsChange(r);
            // The gradient is centred on the bounds, so a new shader is built whenever they
            // change.
            paint.setShader(new SweepGradient(r.exactCenterX(), r.exactCenterY(),
                    U.sweepColors(), null));
        }

        @Override public void draw(Canvas canvas) {
            Rect r = getBounds();
            float cx = r.exactCenterX(), cy = r.exactCenterY();
            // Half the diagonal lets the circle cover all corners; for example, a 300×200 card
            // gives a radius of about 180.3.
            float d = (float) Math.hypot(r.width(), r.height()) / 2f;
            canvas.save();
            // The canvas is rotated instead of the shader, so the shader needs to be built only
            // when the bounds change.
            canvas.rotate(angle, cx, cy);
            canvas.drawCircle(cx, cy, d, paint);
            canvas.restore();
        }

        @Override public void setAlpha(int a) {
            paint.setAlpha(a);
        }

        @Override public void setColorFilter(ColorFilter f) {
            paint.setColorFilter(f);
        }

        @Override public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}

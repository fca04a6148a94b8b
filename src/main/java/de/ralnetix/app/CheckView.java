package de.ralnetix.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Gemalter Haken: zuerst läuft der Kreis, überlappend danach der Haken.
 * Pfade und PathMeasure werden einmal pro Größe gebaut und nur anteilig
 * gezeichnet; kein Bild-Asset nötig.
 */
final class CheckView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path circle = new Path();
    private final Path tick = new Path();
    private final Path part = new Path();
    private final PathMeasure circleMeasure = new PathMeasure();
    private final PathMeasure tickMeasure = new PathMeasure();
    private float progress; // 0..1 über die ganze Zeichnung

    CheckView(Context c) {
        super(c);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(U.dp(c, 4));
        paint.setColor(U.BRAND[2]);
    }

    /** Zeichnet den Haken einmal von Null bis fertig. */
    void play() {
        // Each call starts a new animator from 0 and does not cancel a running one.
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        a.setDuration(1000);
        a.setInterpolator(new LinearInterpolator());
        a.addUpdateListener(x -> {
            progress = (float) x.getAnimatedValue();
            invalidate();
        });
        a.start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        float cx = w / 2f, cy = h / 2f;
        // Subtracts the stroke width so the rounded stroke stays inside the view bounds.
        float r = Math.min(w, h) / 2f - paint.getStrokeWidth();
        circle.reset();
        circle.addCircle(cx, cy, r, Path.Direction.CW);
        circleMeasure.setPath(circle, false);
        // Haken mittig: kurzer Schenkel runter-links, langer hoch nach rechts
        tick.reset();
        tick.moveTo(cx - r * 0.34f, cy + r * 0.02f);
        tick.lineTo(cx - r * 0.08f, cy + r * 0.30f);
        tick.lineTo(cx + r * 0.38f, cy - r * 0.24f);
        tickMeasure.setPath(tick, false);
    }

    /** Gemäßigter Auslauf (Cubic-Out), damit die Bewegung weich endet. */
    private static float ease(float v) {
        // Clamped because callers pass values below 0 and above 1 from the shifted time windows.
        v = Math.max(0f, Math.min(1f, v));
        return 1f - (float) Math.pow(1f - v, 3);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: at progress 0.5, the circle is ease(0.909) ≈ 0.999 and the tick is ease(0.091)
        // ≈ 0.25. Both draw at the same time in the 45–55 % overlap.
        float pc = ease(progress / 0.55f);                  // Kreis: 0–55 %
        float pk = ease((progress - 0.45f) / 0.55f);        // Haken: 45–100 % (etwas überlappt)
        canvas.save();
        canvas.rotate(-90, getWidth() / 2f, getHeight() / 2f); // Start oben statt rechts
        part.reset();
        if (pc > 0f) {
            // startWithMoveTo=true so the segment does not connect to a previous point in part.
            circleMeasure.getSegment(0f, circleMeasure.getLength() * pc, part, true);
        }
        canvas.drawPath(part, paint);
        // Restored before the tick so only the circle is rotated and the tick stays upright.
        canvas.restore();
        part.reset();
        if (pk > 0f) {
            tickMeasure.getSegment(0f, tickMeasure.getLength() * pk, part, true);
        }
        canvas.drawPath(part, paint);
    }
}

/*
 * Draws a QR code of the given URL as a bitmap scaled to whole pixels per module and centred on a
 * white rounded card. The code is encoded once in the constructor, onSizeChanged rebuilds the
 * bitmap whenever the size changes, and onDraw paints the card, the bitmap and, while sweep is at
 * least 0, a blue line across the code. sweep runs automatically on attach and is cancelled on
 * detach.
 */
package de.ralnetix.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

// QR-Code der Website-Adresse, mit kurzem Scan-Strich beim Anzeigen.
// Gezeichnet wird ein vorgerendeter Code; die Anzeigegröße richtet sich nach
// dem zugewiesenen Platz (um ganze Pixel pro Modul vergrößert, damit die
// Kanten scharf bleiben).
final class QrView extends View {

    /**
     * Quiet-zone modules per side; they count only when fitting the module size, and the white
     * card around the bitmap supplies the margin.
     */
    private static final int QUIET = 4;

    private final QrCode qr;
    private final Paint paper = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint blit = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap code;
    private float codeX, codeY, codeEnd;
    private float sweep = -1f; // 0..1 über die Höhe, -1 = aus
    private ValueAnimator anim;

    QrView(Context c, String url) {
        super(c);
        qr = QrCode.encode(url);
        paper.setColor(0xFFFFFFFF);
        line.setColor(U.BLUE);
        setContentDescription("QR-Code mit dem Link zur Website. Tippen lässt die Scan-Linie laufen.");
        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { sweep(); }
            @Override public void onViewDetachedFromWindow(View v) {
                if (anim != null) anim.cancel();
            }
        });
    }

    /** Einmal kurz über den Code fahren. */
    void sweep() {
        if (anim != null) anim.cancel();
        // The line runs down the code and back up within 1600 ms, after a 300 ms delay.
        anim = ValueAnimator.ofFloat(0f, 1f, 0f);
        anim.setDuration(1600);
        anim.setStartDelay(300);
        anim.setInterpolator(Anim.SMOOTH);
        anim.addUpdateListener(a -> {
            sweep = (float) a.getAnimatedValue();
            invalidate();
        });
        anim.addListener(new AnimatorListenerAdapter() {
            // Also called when the animation is cancelled, so a cancelled sweep hides the line
            // too.
            @Override public void onAnimationEnd(Animator a) {
                sweep = -1f;
                invalidate();
            }
        });
        anim.start();
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        if (code != null) code.recycle();
        code = null;
        int side = Math.min(w, h);
        int total = qr.size + QUIET * 2;
        // Example: side 300 and qr.size 25 give total 33, m 9 and a 225-pixel bitmap, centred at x
        // 37 in a 300-wide view.
        int m = side / total; // ganze Pixel pro Modul
        // With less than one pixel per module no bitmap is kept, and onDraw shows only the card.
        if (m < 1) return;
        int size = qr.size * m;
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFFFFFFFF);
        // Each module row is expanded once into this buffer and then copied into m bitmap rows.
        int[] row = new int[size];
        for (int y = 0; y < qr.size; y++) {
            for (int x = 0; x < qr.size; x++) {
                int color = qr.dark(x, y) ? 0xFF121214 : 0xFFFFFFFF;
                for (int k = 0; k < m; k++) row[x * m + k] = color;
            }
            for (int k = 0; k < m; k++) b.setPixels(row, 0, size, 0, y * m + k, size, 1);
        }
        code = b;
        // mittig im zugewiesenen Platz
        codeX = (w - size) / 2;
        // Integer division, so odd leftover space puts the extra pixel below and to the right.
        codeY = (h - size) / 2;
        codeEnd = codeY + size;
    }

    @Override protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        c.drawRoundRect(0, 0, w, h, U.dp(getContext(), 18), U.dp(getContext(), 18), paper);
        if (code != null) c.drawBitmap(code, Math.round(codeX), Math.round(codeY), blit);
        if (sweep >= 0f && code != null) {
            float y = codeY + sweep * (codeEnd - codeY);
            // The line reaches halfway into the left and right margins around the code.
            float pad = codeX / 2f;
            c.drawRect(pad, y - U.dp(getContext(), 1.5f), w - pad, y + U.dp(getContext(), 1.5f), line);
        }
    }
}

package de.ralnetix.app;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Bilder vom Server: im Hintergrund geladen, im Speicher gemerkt; Fotos als JPEG zum Hochladen. */
final class Img {
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    // Ein Achtel des Heaps, gezählt in KB.
    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override protected int sizeOf(String k, Bitmap b) { return b.getByteCount() / 1024; }
            };

    private Img() { }

    /** "/…" liegt auf dem eigenen Server, "https://…" irgendwo; alles andere bleibt leer. */
    static void load(ImageView iv, String url) {
        String u = url == null ? "" : url.startsWith("/") ? Api.BASE + url
                : url.startsWith("https://") ? url : "";
        // Das Etikett sagt, welches Bild die Ansicht jetzt will; spätere Aufrufe gewinnen.
        iv.setTag(R.id.img_key, u);
        Bitmap hit = u.isEmpty() ? null : CACHE.get(u);
        if (hit != null) { iv.setImageBitmap(hit); return; }
        // Kein altes Bild stehen lassen, bis das neue da ist.
        iv.setImageDrawable(null);
        if (u.isEmpty()) return;
        Api.bg(() -> {
            Bitmap b = fetch(u);
            if (b == null) return;
            CACHE.put(u, b);
            MAIN.post(() -> { if (u.equals(iv.getTag(R.id.img_key))) iv.setImageBitmap(b); });
        });
    }

    private static Bitmap fetch(String u) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(u).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            c.setRequestProperty("User-Agent", Api.UA);
            if (c.getResponseCode() != 200) return null;
            byte[] d = U.readAll(c.getInputStream(), MAX_BYTES);
            return BitmapFactory.decodeByteArray(d, 0, d.length);
        } catch (Exception | OutOfMemoryError e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** Foto → JPEG, längste Seite höchstens maxPx; null, wenn unlesbar. Nicht auf dem Hauptfaden. */
    static byte[] jpeg(Context ctx, Uri uri, int maxPx, int quality) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, o);
            }
            if (o.outWidth <= 0 || o.outHeight <= 0) return null;
            // Grob in Zweierpotenzen verkleinern, solange es größer als maxPx bleibt …
            int sample = 1;
            while (Math.max(o.outWidth, o.outHeight) / (sample * 2) >= maxPx) sample *= 2;
            o = new BitmapFactory.Options();
            o.inSampleSize = sample;
            Bitmap b;
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                b = BitmapFactory.decodeStream(in, null, o);
            }
            if (b == null) return null;
            // … dann genau auf maxPx.
            float f = (float) maxPx / Math.max(b.getWidth(), b.getHeight());
            if (f < 1f) {
                Bitmap s = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * f)),
                        Math.max(1, Math.round(b.getHeight() * f)), true);
                if (s != b) b.recycle();
                b = s;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            boolean ok = b.compress(Bitmap.CompressFormat.JPEG, quality, out);
            b.recycle();
            return ok ? out.toByteArray() : null;
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    /** Im Hintergrund alles freigeben, bei knappem Speicher die Hälfte. */
    static void onTrimMemory(int level) {
        if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) CACHE.evictAll();
        else if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
            CACHE.trimToSize(CACHE.maxSize() / 2);
    }

    /** Inhalte haben sich geändert: gemerkte Bilder verwerfen. */
    static void invalidate() {
        CACHE.evictAll();
    }
}

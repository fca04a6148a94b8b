/*
 * Shows one news or special entry full screen as an overlay on act.frame, growing out of the
 * tapped card. open allows only one instance at a time, registered in act.detail. close
 * unregisters it, notifies the activity and removes the view after the exit animation. With a
 * favourite key, the top bar gets a star that stores or clears the entry in Prefs and refreshes
 * the Start page's list.
 */
package de.ralnetix.app;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/** Ein Eintrag aus Neuigkeiten oder Specials in ganzer Länge, aufgezogen aus der angetippten Karte. */
final class Detail {

    private final MainActivity act;
    private final LinearLayout root;
    private boolean closed;

    static void open(MainActivity act, View from, int color, String date, String title,
                     String text, boolean special) {
        open(act, from, color, date, title, text, special, null, null);
    }

    /** Mit favKey zeigt die Kopfzeile den Stern, der Prefs.setFav(favKey, favPayload) umschaltet. */
    static void open(MainActivity act, View from, int color, String date, String title,
                     String text, boolean special, String favKey, JSONObject favPayload) {
        // Ignored while a detail is already open or the activity is destroyed, so a double tap
        // opens only one.
        if (act.detail != null || act.isDestroyed()) return;
        act.detail = new Detail(act, from, color, date, title, text, special, favKey, favPayload);
        act.overlayChanged();
    }

    private Detail(MainActivity a, View from, int color, String date, String title,
                   String text, boolean special, String favKey, JSONObject favPayload) {
        act = a;
        root = Screen.column(a, false, "Zurück", v -> close());
        LinearLayout bar = (LinearLayout) root.getChildAt(0);
        // This weighted spacer pushes the star to the right end of the bar, opposite the back
        // button at index 0.
        bar.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 1));
        if (favKey != null) bar.addView(star(favKey, favPayload), new LinearLayout.LayoutParams(U.dp(a, 48), U.dp(a, 48)));

        LinearLayout card = U.card(a);
        FeedPage.stripe(card, color);
        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(U.sectionLabel(a, special ? "Special" : "Neuigkeit", color));
        if (!date.isEmpty()) {
            LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(-2, -2);
            dp.leftMargin = U.dp(a, 10);
            head.addView(U.caption(a, date), dp);
        }
        card.addView(head);
        U.add(card, U.display(a, title, U.TS_H2, U.TEXT), 14);
        TextView body = U.body(a, text);
        body.setTextColor(U.TEXT);
        body.setTextSize(U.TS_BODY_L);
        U.add(card, body, 10);

        ScrollView sv = new ScrollView(a);
        sv.addView(card, new FrameLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 lets the scroll view take all the space left below the bar.
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, 0, 1);
        int pad = U.dp(a, 16);
        sp.setMargins(pad, U.dp(a, 4), pad, pad);
        root.addView(sv, sp);

        a.frame.addView(root, new FrameLayout.LayoutParams(-1, -1));
        // Wächst aus der Mitte der angetippten Karte.
        int[] f = new int[2], r = new int[2];
        from.getLocationInWindow(f);
        a.frame.getLocationInWindow(r);
        // The pivot is the tapped card's centre in frame coordinates; a card at window x 100 with
        // width 200, in a frame at x 0, gives pivot x 200.
        root.setPivotX(f[0] - r[0] + from.getWidth() / 2f);
        root.setPivotY(f[1] - r[1] + from.getHeight() / 2f);
        root.setAlpha(0f);
        root.setScaleX(0.9f);
        root.setScaleY(0.9f);
        root.animate().alpha(1f).scaleX(1f).scaleY(1f).withLayer().setStartDelay(0)
                .setDuration(Anim.T_M).setInterpolator(Anim.SOFT).start();
    }

    private ImageView star(String key, JSONObject payload) {
        ImageView star = new ImageView(act);
        int p = U.dp(act, 12);
        star.setPadding(p, p, p, p);
        // A one-element array lets the click lambda flip the state that paint also reads.
        boolean[] on = {Prefs.isFav(act, key)};
        Runnable paint = () -> {
            star.setImageResource(on[0] ? R.drawable.ic_star : R.drawable.ic_star_outline);
            star.setColorFilter(on[0] ? U.WARN : U.DIM);
            U.state(star, "Merken", on[0] ? "gemerkt" : "nicht gemerkt");
        };
        paint.run();
        star.setOnClickListener(v -> {
            on[0] = !on[0];
            // Der Zeitstempel ordnet die Liste „Gemerkt“ auf Start.
            try { payload.put("ts", System.currentTimeMillis()); } catch (JSONException ignored) {}
            Prefs.setFav(act, key, on[0] ? payload : null);
            paint.run();
            act.snack(on[0] ? "Gemerkt" : "Nicht mehr gemerkt");
            Start s = act.start();
            if (s != null) s.refreshFavs();
        });
        return star;
    }

    View root() { return root; }

    boolean opaque() { return true; }

    void close() {
        // Repeated calls do nothing, and act.detail is cleared only if it still points to this
        // instance.
        if (closed) return;
        closed = true;
        if (act.detail == this) act.detail = null;
        act.overlayChanged();
        Anim.overlayOut(root, () -> {
            if (root.getParent() != null) ((FrameLayout) root.getParent()).removeView(root);
        });
    }
}

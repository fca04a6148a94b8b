package de.ralnetix.app;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.net.ConnectivityManager;
import android.net.Network;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Die beiden Leisten unter dem Kopf: Offline/Online-Banner
 * (BANNER_WARN/OK) und die serverweite Hinweis-Leiste (ACCENT). Beide werden
 * per translationY eingeblendet und schieben den Inhalt um ihre Höhe nach unten.
 */
final class Banner {

    private static final int BANNER_WARN = U.YELLOW; // Offline-Warnung
    private static final int BANNER_OK = 0xFF6BBC77; // „Wieder online"

    private final MainActivity act;
    private LinearLayout notice;
    private TextView banner, noticeMsg;
    private ConnectivityManager.NetworkCallback netCb;
    private float bShift, nShift;          // Einblend-Anteil der Leisten (0..1)
    private ValueAnimator bAnim, nAnim, cAnim;
    private int bColor = BANNER_WARN;
    boolean offline;
    private final Runnable hideOnline = () -> animBanner(0f);
    private String noticeText = "";

    Banner(MainActivity activity) {
        this.act = activity;
    }

    /** Wurde {@link #attach} bereits ausgeführt? */
    boolean built() {
        return notice != null;
    }

    /**
     * Baut die Hinweis-Leiste und das Offline-Banner oben im Rahmen auf;
     * beide starten unsichtbar.
     */
    void attach(FrameLayout ui) {
        // Cancel animators from an earlier attach so they no longer write shifts for views being
        // replaced.
        stop();
        notice = new LinearLayout(act);
        notice.setGravity(Gravity.CENTER_VERTICAL);
        notice.setBackgroundColor(U.ACCENT);
        notice.setPadding(U.dp(act, 16), 0, U.dp(act, 2), 0);
        notice.setMinimumHeight(U.dp(act, 44));
        notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        noticeMsg = U.text(act, noticeText, 13, U.ON_ACCENT, true);
        noticeMsg.setPadding(0, U.dp(act, 6), 0, U.dp(act, 6));
        noticeMsg.setMaxLines(2);
        noticeMsg.setEllipsize(TextUtils.TruncateAt.END);
        notice.addView(noticeMsg, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView nx = new ImageView(act);
        nx.setImageResource(R.drawable.ic_l_close);
        nx.setColorFilter(U.ON_ACCENT);
        int np = U.dp(act, 14);
        nx.setPadding(np, np, np, np);
        nx.setMinimumWidth(U.dp(act, 48));
        nx.setMinimumHeight(U.dp(act, 48));
        nx.setContentDescription("Meldung schließen");
        nx.setOnClickListener(v -> {
            // Stores the exact text, so only this message stays hidden; any new server text shows
            // again.
            Prefs.setNoticeSeen(act, noticeText);
            animNotice(0f);
        });
        notice.addView(nx, new LinearLayout.LayoutParams(
                U.dp(act, 48), U.dp(act, 48)));
        notice.setVisibility(View.INVISIBLE);
        ui.addView(notice, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        banner = U.text(act, "", 13, U.ON_COLOR, true);
        banner.setGravity(Gravity.CENTER);
        banner.setVisibility(View.INVISIBLE);
        banner.setMinHeight(U.dp(act, 34));
        banner.setPadding(U.dp(act, 12), U.dp(act, 6),
                U.dp(act, 12), U.dp(act, 6));
        banner.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        ui.addView(banner, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // Ändert sich die Höhe einer Leiste (z. B. durch Zeilenumbruch),
        // wird neu positioniert.
        View.OnLayoutChangeListener rl = (x, l, t, r, b, ol, ot, orr, ob) -> {
            // Compare only the height. A pure shift changes top and bottom together and would
            // otherwise retrigger layout() endlessly.
            if (b - t != ob - ot) {
                // Posted so the new translation is applied after the current layout pass, not
                // inside it.
                x.post(this::layout);
            }
        };
        banner.addOnLayoutChangeListener(rl);
        notice.addOnLayoutChangeListener(rl);
    }

    /**
     * Setzt Banner und Hinweis ohne Animation auf den aktuellen Zustand,
     * damit der Inhalt genau um deren Höhe verschoben bleibt.
     */
    void restore() {
        // Jumps straight to the end state. The text is always the offline one because a pending
        // "back online" display is not restored.
        bShift = offline ? 1f : 0f;
        bColor = BANNER_WARN;
        banner.setBackgroundColor(bColor);
        banner.setText("Offline · gespeicherter Stand");
        // Hidden when there is no text or the user already dismissed this same text.
        nShift = noticeText.isEmpty() || noticeText.equals(Prefs.noticeSeen(act))
                ? 0f : 1f;
        layout();
    }

    /**
     * Positioniert beide Leisten unter dem Kopf neu, verschiebt den Inhalt
     * und versteckt ausgeblendete Leisten.
     */
    void layout() {
        if (banner == null || act.chrome.header == null) {
            return;
        }
        // Before the first measure getHeight() is 0, so the minimum heights stand in to keep the
        // slide distance nonzero.
        int bh = Math.max(banner.getHeight(), U.dp(act, 34));
        int nh = Math.max(notice.getHeight(), U.dp(act, 44));
        int hh = act.chrome.header.getLayoutParams().height;
        // Banner direkt unter dem Kopf, Hinweis darunter.
        banner.setTranslationY(hh - bh * (1f - bShift));
        // Threshold instead of 0 so float remnants of an animation still hide the view.
        banner.setVisibility(bShift > 0.001f ? View.VISIBLE : View.INVISIBLE);
        // The notice rides below whatever part of the banner is shown, then slides out by its own
        // height.
        notice.setTranslationY(hh + bh * bShift - nh * (1f - nShift));
        notice.setVisibility(nShift > 0.001f ? View.VISIBLE : View.INVISIBLE);
        // Inhalt um die sichtbare Höhe beider Leisten nach unten schieben.
        act.content.setTranslationY(bh * bShift + nh * nShift);
    }

    private void animNotice(float to) {
        if (nAnim != null) {
            nAnim.cancel();
        }
        // Starts from the current shift, so a reversed animation continues from where the old one
        // stopped.
        nAnim = ValueAnimator.ofFloat(nShift, to);
        nAnim.setDuration(520);
        nAnim.setInterpolator(Anim.SOFT);
        nAnim.addUpdateListener(x -> {
            nShift = (Float) x.getAnimatedValue();
            layout();
        });
        nAnim.start();
    }

    /** Lädt den serverweiten Hinweistext und blendet ihn ein, sofern er noch nicht bestätigt wurde. */
    void loadNotice() {
        Api.get(act, "/api/content.php", act.reuseMs(), (json, src) -> {
            if (act.isDestroyed() || notice == null) {
                return;
            }
            String t = "";
            try {
                // Invalid JSON leaves t empty and is treated like "no notice", hiding any shown
                // one.
                t = new JSONObject(json).optString("banner", "").trim();
            } catch (JSONException ignored) {
            }
            noticeText = t;
            if (t.isEmpty() || t.equals(Prefs.noticeSeen(act))) {
                if (nShift > 0f) {
                    animNotice(0f);
                }
                return;
            }
            noticeMsg.setText(t);
            if (nShift < 1f) {
                animNotice(1f);
            }
        }, e -> {
        });
    }

    private void animBanner(float to) {
        if (bAnim != null) {
            bAnim.cancel();
        }
        bAnim = ValueAnimator.ofFloat(bShift, to);
        bAnim.setDuration(520);
        bAnim.setInterpolator(Anim.SOFT);
        bAnim.addUpdateListener(x -> {
            bShift = (Float) x.getAnimatedValue();
            layout();
        });
        bAnim.start();
    }

    private void bannerColor(int to) {
        // The new color is recorded at once, so the next change starts from the target even if
        // this fade is cut short.
        int from = bColor;
        bColor = to;
        if (cAnim != null) {
            cAnim.cancel();
        }
        // Captured so the listener keeps coloring the banner the animation was started for.
        TextView b = banner;
        cAnim = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        cAnim.setDuration(300);
        cAnim.addUpdateListener(x -> b.setBackgroundColor((int) x.getAnimatedValue()));
        cAnim.start();
    }

    /** Beim Umschalten Online/Offline: das Banner gleitet unter dem Kopf herein. */
    void setOffline(boolean off) {
        // Repeated reports of the same state are ignored. Before attach there is no banner to
        // show, and offline does not change either.
        if (off == offline || banner == null) {
            return;
        }
        offline = off;
        // A pending hide from an earlier "back online" must not slide away a fresh offline banner.
        act.ui.removeCallbacks(hideOnline);
        if (off) {
            banner.setText("Offline · gespeicherter Stand");
            bannerColor(BANNER_WARN);
            animBanner(1f);
        } else {
            banner.setText("Wieder online");
            bannerColor(BANNER_OK);
            animBanner(1f);
            // The same runnable is removed above, so at most one hide is ever pending.
            act.ui.postDelayed(hideOnline, 2200);
        }
    }

    /** Lauscht dem Netz live: kehrt es zurück, wird die gerade sichtbare Seite
     *  frisch geladen und das Banner zeigt kurz „Wieder online". */
    void watchNet(ConnectivityManager cm) {
        if (cm == null) {
            return;
        }
        netCb = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network n) {
                // Callback-Thread → UI-Thread
                act.runOnUiThread(() -> {
                    // Only reacts to a real return from offline; ordinary network switches while
                    // online do nothing.
                    if (act.isDestroyed() || !offline) {
                        return;
                    }
                    setOffline(false); // blendet „Wieder online" ein und später wieder aus
                    // current < 0 means no page is selected.
                    if (act.current >= 0 && act.pages[act.current] != null) {
                        act.pages[act.current].animNext = true;
                        act.pages[act.current].load();
                    }
                });
            }

            @Override
            public void onLost(Network n) {
                // Verzögert gegen Netzwechsel-Flattern prüfen, dann das Banner einblenden.
                act.ui.postDelayed(() -> {
                    if (act.isDestroyed()) {
                        return;
                    }
                    // After the delay, offline counts only if there is still no active network, so
                    // a quick switch to another network shows no banner.
                    if (cm.getActiveNetwork() == null) {
                        setOffline(true);
                    }
                }, 1500);
            }
        };
        try {
            cm.registerDefaultNetworkCallback(netCb);
        } catch (RuntimeException e) {
            // Cleared so unwatch does not try to unregister a callback that was never registered.
            netCb = null;
        }
    }

    /** Bricht alle laufenden Animationen ab. */
    void stop() {
        for (ValueAnimator va : new ValueAnimator[]{bAnim, nAnim, cAnim}) {
            if (va != null) {
                va.cancel();
            }
        }
        // Cleared so later cancels do not touch animators that already ended.
        bAnim = nAnim = cAnim = null;
    }

    /** Setzt für beide Leisten, ob Bedienungshilfen sie berücksichtigen. */
    void setA11y(int mode) {
        if (banner != null) {
            banner.setImportantForAccessibility(mode);
        }
        if (notice != null) {
            notice.setImportantForAccessibility(mode);
        }
    }

    void unwatch() {
        if (netCb != null) {
            try {
                act.getSystemService(ConnectivityManager.class).unregisterNetworkCallback(netCb);
            } catch (RuntimeException ignored) {
            }
        }
    }
}

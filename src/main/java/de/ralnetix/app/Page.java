package de.ralnetix.app;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Basis für scrollbare Seiten im Mittelteil: Kopf, Kasten (Einträge) und Fuß,
 * Ziehen zum Aktualisieren, Ladegerüst und Fehleranzeige.
 */
abstract class Page {
    final MainActivity act;
    private final int gen;
    final FrameLayout root;
    final PullScroll scroll;
    final LinearLayout content;
    /** Kopf, Kasten (Einträge) und Fuß; Aufräumen und Gerüst ersetzen nur den Kasten. */
    final LinearLayout head, box, foot;
    String lastJson;
    long loadedAt = 0;
    boolean animNext = false, animIn = false;
    private boolean skel = false;

    Page(MainActivity a) {
        this.act = a;
        // The UI generation at creation; when the activity rebuilds its UI, this page stops being
        // alive and late responses are dropped.
        this.gen = a.uiGen;
        root = new FrameLayout(a);
        scroll = new PullScroll(a, this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setClipToPadding(false);
        content = new LinearLayout(a);
        content.setOrientation(LinearLayout.VERTICAL);
        head = new LinearLayout(a);
        head.setOrientation(LinearLayout.VERTICAL);
        box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        foot = new LinearLayout(a);
        foot.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams full = new LinearLayout.LayoutParams(-1, -2);
        content.addView(head, full);
        // Each child gets its own copy of the params, since a params object should not be shared
        // between views.
        content.addView(box, new LinearLayout.LayoutParams(full));
        content.addView(foot, new LinearLayout.LayoutParams(full));
        int p = U.dp(a, 16);
        // Oben Platz für den Kopfbereich, unten für die Navigation.
        content.setPadding(p, U.hdrMax(a) + U.dp(a, 14), p, U.dp(a, 112));
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        root.addView(scroll.indicator(), scroll.indicatorParams());
        scroll.setOnScrollChangeListener((v, sx, sy, ox, oy) -> act.onPageScroll(this, sy));
    }

    View view() { return root; }
    void load() { loadedAt = System.currentTimeMillis(); if (box.getChildCount() == 0) skeleton(3); }
    void refresh() { animNext = true; load(); }

    /** Lädt über den Cache; Antworten für nicht mehr lebende Seiten werden verworfen,
     *  unverändertes JSON wird nicht neu aufgebaut. */
    void get(String path, Api.Ok ok, Api.Fail fail) {
        Api.getStale(act, path, act.reuseMs(), (json, src) -> {
            if (!alive()) return;
            // SRC_STALE is always passed on; any other source with the same JSON as shown, no
            // skeleton and a filled box only ends the pull.
            if (src != Api.SRC_STALE && json.equals(lastJson) && !skel && box.getChildCount() > 0) { unchanged(json, src); return; }
            lastJson = json;
            ok.ok(json, src);
        }, e -> { if (!alive()) return; lastJson = null; fail.fail(e); });
    }

    /** Gleiche Daten wie angezeigt: nur das Ziehen beenden und den Offline-Status setzen. */
    void unchanged(String json, int src) {
        animNext = false;
        scroll.finishPull();
        // SRC_OFFLINE marks data served offline, so only then is the offline banner shown.
        if (src == Api.SRC_OFFLINE) offlineBanner(); else online();
    }

    /** Älter als fünf Minuten? */
    boolean stale() { return System.currentTimeMillis() - loadedAt > 5*60*1000L; }
    boolean alive() { return !act.isDestroyed() && gen == act.uiGen; }
    boolean showing() { return act.isShowing(this); }

    void skeleton(int n) {
        box.removeAllViews();
        skel = true;
        for (int i = 0; i < n; i++) U.add(box, Anim.skeletonCard(act), i == 0 ? 0 : 12);
    }

    /** Leert den Kasten und legt fest, ob der neue Inhalt animiert erscheint. */
    void clear() {
        // The new content animates after a skeleton, a refresh, or from empty, unless the activity
        // asks for quiet mode.
        animIn = !act.quiet() && (skel || animNext || box.getChildCount() == 0);
        skel = false;
        animNext = false;
        box.removeAllViews();
        scroll.finishPull();
    }

    /** y-Position von v relativ zu content. */
    int topOf(View v) {
        int y = 0;
        // Adds the tops of all parents up to content; if v is not inside content, the sum runs up
        // to the window root.
        for (View c = v; c != null && c != content;
             c = c.getParent() instanceof View ? (View) c.getParent() : null) y += c.getTop();
        return y;
    }

    void info(String msg) {
        TextView t = U.text(act, msg, 15, U.DIM, false);
        U.add(box, t, 8);
    }

    void error(Api.Err e) {
        clear();
        // Offline-Hinweis nur bei Netzfehlern, nicht bei Fehlerantworten des Servers.
        if (e.network()) { offlineBanner(); info(e.message() + " Zieh die Liste nach unten, sobald du wieder online bist."); }
        else { online(); info(e.message()); }
        U.add(box, U.button(act, "Nochmal versuchen", v -> refresh()), 14);
    }

    void offlineBanner() { act.setOffline(true); }
    void online() { act.setOffline(false); }

    void onShow() {}
    void onHide() {}
    void onDispose() { scroll.finishPull(); }

}

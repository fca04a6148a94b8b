package de.ralnetix.app;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Verwaltet alle Ebenen über der Navigation: System-Zurück (ab API 33) schließt
 * die oberste Ebene, der Glow pausiert, Vorlesedienste sehen nur die oberste
 * Ebene, und offene Ebenen werden gesichert und wiederhergestellt.
 */
final class Overlays {

    /** Jede Ebene über der Navigation. */
    interface Overlay {
        /** false = durchscheinende Ebene. */
        default boolean opaque() { return true; }
        /** Die Wurzel, über die der Vorlesedienst die Ebene erkennt. */
        default View root() { return null; }
        /** Titel für den Vorlesedienst; sonst gilt die erste Überschrift. */
        default String title() { return null; }
        /** Fortschritt der Zurück-Geste (0..1). */
        default void backProgress(float t) {}
        /** Schlüssel zum Wiederherstellen der Ebene. */
        default String key() { return null; }
        void close();
    }

    private final MainActivity act;
    /**
     * Maps each open layer root to the view that had focus when it opened; identity keys, since
     * views are compared by reference.
     */
    private final Map<View, View> triggers = new IdentityHashMap<>();
    private View lastTop;

    Overlays(MainActivity a) {
        this.act = a;
    }

    void changed() {
        act.chrome.cover(act.screen != null || act.detail != null || act.search != null
            || !act.overlays.isEmpty());
        updateBack();
        updateGlow();
        updateA11y();
        act.theme.applyPending();
    }

    private List<View> roots() {
        List<View> l = new ArrayList<>();
        if (act.search != null) l.add(act.search.root());
        if (act.detail != null) l.add(act.detail.root());
        // The order sets the stacking: the last entry counts as the top layer for screen readers,
        // so a tour is above a screen, which is above overlays, detail and search.
        for (Overlay o : act.overlays) if (o.root() != null) l.add(o.root());
        if (act.screen != null) l.add(act.screen.root());
        if (act.tour != null) l.add(act.tour.root());
        return l;
    }

    /**
     * Nur die oberste Ebene ist für Vorlesedienste sichtbar, der Rest ist verborgen.
     * Beim Öffnen springt der Vorlese-Fokus auf die Überschrift und der Auslöser wird
     * gemerkt, beim Schließen kehrt der Fokus dorthin zurück.
     */
    private void updateA11y() {
        List<View> roots = roots();
        View top = roots.isEmpty() ? null : roots.get(roots.size() - 1);
        int inner = top == null ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
            : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS;
        // While any layer is open, the page, header and navigation are hidden from screen readers;
        // with none open they are set back to AUTO.
        for (View v : new View[]{act.content, act.chrome.header, act.chrome.navView}) {
            if (v != null) v.setImportantForAccessibility(inner);
        }
        act.banner.setA11y(inner);
        for (View r : roots) r.setImportantForAccessibility(
            r == top ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
                     : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // Focus handling runs only when the top layer changes; the visibility flags above are
        // reapplied on every call.
        if (top == lastTop) return;
        boolean talk = talkBack();
        // Neu geöffnete Ebene: Auslöser merken, Titel setzen, Fokus hineinlegen.
        boolean opened = top != null && !triggers.containsKey(top);
        if (opened) {
            triggers.put(top, talk
                ? focused(lastTop != null ? lastTop : act.frame, top) : null);
            String t = title(top);
            if (t != null) top.setAccessibilityPaneTitle(t);
            if (talk) focusInto(top);
        }
        // Geschlossene Ebene: Fokus zurück auf den Auslöser, sonst auf die neue oberste Ebene.
        if (lastTop != null && !roots.contains(lastTop)) {
            View back = triggers.remove(lastTop);
            // The trigger may have been removed or hidden meanwhile; then focus goes into the new
            // top layer instead.
            if (talk && back != null && back.isAttachedToWindow() && back.isShown()) {
                back.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
            } else if (talk && top != null && !opened) {
                focusInto(top);
            }
        }
        // Drops triggers of layers that closed without being on top, so the map keeps no stale
        // views.
        triggers.keySet().retainAll(roots);
        lastTop = top;
    }

    private boolean talkBack() {
        AccessibilityManager am = act.getSystemService(AccessibilityManager.class);
        return am != null && am.isEnabled() && am.isTouchExplorationEnabled();
    }

    private String title(View root) {
        for (Overlay o : act.overlays) if (o.root() == root && o.title() != null) return o.title();
        TextView h = heading(root);
        return h != null ? h.getText().toString() : null;
    }

    /** Die erste sichtbare Überschrift in der Hierarchie (Tiefensuche). */
    static TextView heading(View v) {
        if (v instanceof TextView && v.isAccessibilityHeading()
            && v.getVisibility() == View.VISIBLE) return (TextView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = heading(g.getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Legt den Vorlese-Fokus verzögert auf die Überschrift (oder die Wurzel),
     *  solange die Ebene noch oben liegt. */
    private void focusInto(View root) {
        // The delay of 350 ms lets the layer lay out and animate first; the check skips focus if
        // another layer has since come on top.
        root.postDelayed(() -> {
            if (!root.isAttachedToWindow() || lastTop != root) return;
            View h = heading(root);
            (h != null ? h : root).performAccessibilityAction(
                AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
        }, 350);
    }

    private View focused(View v, View exclude) {
        View found = a11yFocused(v, exclude);
        return found != null ? found : act.getCurrentFocus();
    }

    private static View a11yFocused(View v, View exclude) {
        if (v == null || v == exclude || !v.isShown()) return null;
        if (v.createAccessibilityNodeInfo().isAccessibilityFocused()) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Searches children from last to first, so views drawn on top are found first.
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View r = a11yFocused(g.getChildAt(i), exclude);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** Angefangener Antrag, Suche und offene Ebene werden gesichert. */
    void save(Bundle out) {
        AntragDraft d = AntragDraft.peek();
        if (d != null && d.open && d.sent == null) out.putBundle("antrag", d.toBundle());
        if (act.search != null) out.putString("search", act.search.query());
        for (Overlay o : act.overlays) {
            String k = o.key();
            // Only one key is kept; with several restorable overlays the topmost one wins.
            if (k != null) out.putString("overlay", k);
        }
    }

    void restore(Bundle in) {
        if (in == null) return;
        Bundle d = in.getBundle("antrag");
        if (d != null) AntragDraft.restore(d);
        String q = in.getString("search");
        String o = in.getString("overlay");
        // Posted so that restoring runs after the activity has built its views.
        act.ui.post(() -> {
            if (act.isDestroyed()) return;
            if (q != null) Search.open(act, q);
            if (o != null && o.startsWith("ueberuns:")) UeberUns.open(act, UeberUns.anchorOf(o));
            if ("team".equals(o)) TeamArea.restore(act);
            reopen();
        });
    }

    /** Öffnet einen noch offenen Antrag wieder. */
    void reopen() {
        AntragDraft d = AntragDraft.peek();
        if (d == null || !d.open) return;
        act.ui.post(() -> {
            if (!act.isDestroyed() && act.screen == null) Antrag.show(act);
        });
    }

    /** Der Glow läuft nur, solange keine Ebene die Seite verdeckt. */
    void updateGlow() {
        Anim.glowRunning(act.glowView, act.started && !covered());
    }

    boolean hasOverlay() {
        return act.tour != null || act.screen != null || act.detail != null
            || act.search != null || !act.overlays.isEmpty();
    }

    /** Schließt die oberste Ebene; false, wenn keine offen ist. */
    boolean closeTop() {
        // The order is the closing priority and must match the stacking in roots(), except that
        // overlays close before detail and search.
        if (act.tour != null) act.tour.skip();
        else if (act.screen != null) act.screen.back();
        else if (!act.overlays.isEmpty()) act.overlays.get(act.overlays.size() - 1).close();
        else if (act.detail != null) act.detail.close();
        else if (act.search != null) act.search.close();
        else return false;
        return true;
    }

    private boolean backRegistered;
    private OnBackInvokedCallback backCb;

    void init() {
        if (Build.VERSION.SDK_INT >= 33) backCb = Back33.callback(this);
    }

    private void updateBack() {
        if (Build.VERSION.SDK_INT < 33 || backCb == null) return;
        boolean need = hasOverlay();
        // Registers only on change, so the callback is never added twice or removed when absent.
        if (need == backRegistered) return;
        backRegistered = need;
        Back33.set(act, backCb, need);
    }

    /**
     * Nested class so API 33 types are only touched behind the SDK checks.
     */
    private static final class Back33 {
        static OnBackInvokedCallback callback(Overlays o) { return o::closeTop; }
        static void set(Activity a, OnBackInvokedCallback cb, boolean on) {
            if (on) a.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, cb);
            else a.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(cb);
        }
    }

    void push(MainActivity.Overlay o) { act.overlays.add(o); changed(); }
    void pop(MainActivity.Overlay o) { if (act.overlays.remove(o)) changed(); }

    /** Verdeckt eine Ebene die Seite? */
    boolean covered() {
        return act.search != null || act.tour != null || !act.overlays.isEmpty()
            || (act.detail != null && act.detail.opaque())
            || (act.screen != null && act.screen.opaque());
    }
}

package de.ralnetix.app;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.function.Predicate;

/**
 * Die modale Ebene über act.frame: ein mittiges Blatt (show), eine gestapelte ganze Seite (push)
 * oder eine ganze Seite ohne äußeres Scrollen (fill). act.screen nennt immer die oberste.
 */
final class Screen {

    private final MainActivity act;
    private final View root;
    private final boolean opaque;
    /** Der Bildschirm darunter; wird beim Schließen wieder act.screen. */
    private Screen below;
    private boolean closed;

    /**
     * Nachfrage beim Verlassen (TeamSite.guard): bekommt das eigentliche Schließen und liefert
     * true, wenn sie es selbst übernimmt (etwa nach einer Rückfrage), false für sofortiges Schließen.
     */
    Predicate<Runnable> guard;

    /** Mittiges Blatt; der Inhalt scrollt (ScrollView mit fillViewport). */
    static Screen show(MainActivity act, View content) { return open(act, content, 0); }

    /** Ganze Seite über allem, was offen ist. */
    static Screen push(MainActivity act, View content) { return open(act, content, 1); }

    /** Ganze Seite ohne äußeres Scrollen, bleibt über der Tastatur. */
    static Screen fill(MainActivity act, View content) { return open(act, content, 2); }

    private static Screen open(MainActivity act, View content, int kind) {
        // Nach dem Ende der Activity gibt es keinen Rahmen mehr, in den etwas passt.
        if (act.isDestroyed()) return null;
        return new Screen(act, content, kind);
    }

    /** Schließt alle Bildschirme ohne Nachfrage. */
    static void dismissAll(MainActivity act) {
        while (act.screen != null) act.screen.close(true);
    }

    private Screen(MainActivity a, View content, int kind) {
        act = a;
        opaque = kind != 0;
        int pad = U.dp(a, 20);

        LinearLayout col = column(a, kind == 0, kind == 0 ? "Schließen" : "Zurück", v -> back());

        View inner = content;
        if (kind != 2) {
            ScrollView sv = new ScrollView(a);
            sv.setFillViewport(true);
            sv.addView(content, new FrameLayout.LayoutParams(-1, -2));
            inner = sv;
        } else {
            a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, kind == 0 ? -2 : 0, kind == 0 ? 0 : 1);
        lp.setMargins(pad, U.dp(a, 4), pad, pad);
        col.addView(inner, lp);

        if (kind == 0) {
            // Abgedunkelter Grund; ein Tipp daneben schließt wie Zurück.
            FrameLayout scrim = new FrameLayout(a);
            scrim.setBackgroundColor(0x99000000);
            scrim.setOnClickListener(v -> back());
            FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER);
            cp.setMargins(U.dp(a, 16), U.dp(a, 24), U.dp(a, 16), U.dp(a, 24));
            scrim.addView(col, cp);
            root = scrim;
        } else root = col;

        a.frame.addView(root, new FrameLayout.LayoutParams(-1, -1));
        Anim.overlayIn(root);
        below = a.screen;
        // Overlays kennt nur den obersten Bildschirm; der darunter wird hier vor Vorlesediensten
        // verborgen und bekommt die Sichtbarkeit zurück, sobald er wieder oben liegt.
        if (below != null) below.root.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        a.screen = this;
        a.overlayChanged();
    }

    /**
     * Spalte einer Ebene (auch Detail und Suche): oben eine Leiste mit dem Knopf, der sie schließt;
     * als Blatt auf Kartengrund mit Schließen rechts, als Seite auf dem Seitengrund mit Zurück links.
     */
    static LinearLayout column(MainActivity a, boolean sheet, String label, View.OnClickListener l) {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setClickable(true);   // Taps bleiben auf der Ebene
        col.setBackground(sheet ? U.glassSolid(a, U.R_LG) : new ColorDrawable(U.BG));
        LinearLayout bar = new LinearLayout(a);
        bar.setGravity(sheet ? Gravity.END : Gravity.CENTER_VERTICAL);
        bar.setPadding(U.dp(a, 8), U.dp(a, 8), U.dp(a, 8), 0);
        bar.addView(TeamSite.iconButton(a, sheet ? R.drawable.ic_l_close : R.drawable.ic_l_arrow_left,
                U.MUTED, label, l));
        col.addView(bar);
        return col;
    }

    View root() { return root; }

    boolean opaque() { return opaque; }

    /** System-Zurück: wie dismiss(). */
    void back() { dismiss(); }

    /** Schließt mit Animation; eine gesetzte Nachfrage darf vorher eingreifen. */
    void dismiss() {
        if (closed) return;
        if (guard != null && guard.test(() -> close(true))) return;
        close(true);
    }

    /** Sofort und ohne Nachfrage weg. */
    void dismissNow() { close(false); }

    private void close(boolean animate) {
        if (closed) return;
        closed = true;
        // Aus dem Stapel nehmen: oben liegend wird der darunter zum obersten, sonst überspringt
        // ihn der Bildschirm darüber.
        if (act.screen == this) act.screen = below;
        else for (Screen s = act.screen; s != null; s = s.below)
            if (s.below == this) { s.below = below; break; }
        U.hideKeyboard(act);
        act.overlayChanged();
        // Das Entfernen aus dem Fenster löst die Detach-Listener des Inhalts aus.
        Runnable remove = () -> {
            if (root.getParent() != null) ((ViewGroup) root.getParent()).removeView(root);
        };
        if (animate) Anim.overlayOut(root, remove);
        else { root.animate().cancel(); remove.run(); }
    }
}

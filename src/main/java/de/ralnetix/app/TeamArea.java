/*
 * Shows a full-screen team overlay on top of the main activity. It has a dark header with a
 * greeting and a weekly status line, a striped band, a body that holds the tab pages, a floating
 * five-entry tab bar and a floating assistant button. openAt and enter run sign-in or biometric
 * unlock before calling show, which builds the overlay; the constructor registers it through
 * pushOverlay so that find can later locate it in act.overlays. Tab pages are built the first time
 * they are selected and loaded when never loaded or stale, and poked, onResume and countsChanged
 * reload them from outside. close animates out and closeNow tears down at once; both end in
 * finish, and the closing flag makes late callbacks give up.
 */
package de.ralnetix.app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Der Team-Bereich als Vollbild-Overlay über der App.
 *
 * <p>5 Reiter (Heute · Listen · Website · Club · Ich) in einer schwimmenden Leiste am unteren Rand.
 */
final class TeamArea implements MainActivity.Overlay {

    /**
     * Identifier returned by key() for this overlay.
     */
    static final String KEY = "team";

    // Reiter: 0 Heute · 1 Listen · 2 Website · 3 Club · 4 Ich
    static final int T_TODAY = 0;
    static final int T_LISTS = 1;
    static final int T_SITE = 2;
    static final int T_CLUB = 3;
    static final int T_ME = 4;
    /**
     * TABS, ICONS, tabs, tabViews and tabLabels are all indexed by the T_* constants, so ICONS
     * must keep at least TABS.length entries in the same order.
     */
    private static final String[] TABS = {"Heute", "Listen", "Website", "Club", "Ich"};
    private static final int[] ICONS = {
            R.drawable.ic_l_home, R.drawable.ic_l_list, R.drawable.ic_l_globe,
            R.drawable.ic_l_chat, R.drawable.ic_l_user};
    /**
     * greeting and status read the clock in this fixed zone, so the hour and the Friday 18:00
     * boundary ignore the device's own zone.
     */
    private static final ZoneId ZONE = ZoneId.of("Europe/Berlin");

    private final MainActivity act;
    private final FrameLayout frame;
    private final FrameLayout panel;
    private final FrameLayout body;
    /**
     * An entry stays null until its tab is first selected; null means the tab was never built.
     */
    private final TeamTab[] tabs = new TeamTab[TABS.length];
    private final LinearLayout[] tabViews = new LinearLayout[TABS.length];
    private final TextView[] tabLabels = new TextView[TABS.length];
    private TextView hello;
    /**
     * Stays -1 until the first select; select treats a negative value as "nothing to fade out, no
     * bounce", and rebuild clamps it to 0.
     */
    private int current = -1;
    /**
     * Set by close and closeNow; makes close run only once and makes the syncMe callback ignore a
     * torn-down instance.
     */
    private boolean closing;

    /** Öffnet den Bereich (mit Entsperren) und springt danach an die angegebene Stelle. */
    static void openAt(MainActivity act, String where) {
        // The null check also matters because a switch on a null String throws
        // NullPointerException.
        if (!Team.has(act) || where == null) return;
        enter(act, () -> {
            // Looked up again inside the callback because it runs after login or unlock, when show
            // may have declined to open the area.
            TeamArea t = find(act);
            if (t == null) return;
            switch (where) {
                case "club" -> t.select(T_CLUB);
                // Both targets switch to the website tab first and then hand the same key to
                // TeamSite.open; any other value lands on Heute.
                case "faq", "antraege" -> { t.select(T_SITE); TeamSite.open(act, where); }
                default -> t.select(T_TODAY);
            }
        });
    }

    /** Öffnet den Bereich; meldet vorher an oder entsperrt, falls nötig. */
    static void enter(MainActivity act) { enter(act, null); }

    /**
     * If the area is already open, after runs at once with no authentication. Otherwise show plus
     * after are wrapped into one continuation for the auth flow.
     */
    private static void enter(MainActivity act, Runnable after) {
        if (find(act) != null) {
            if (after != null) after.run();
            return;
        }
        Runnable open = () -> {
            show(act);
            // show returns silently when the activity is destroyed or still locked, so after only
            // runs if an area really exists.
            if (after != null && find(act) != null) after.run();
        };
        if (!Team.has(act)) TeamAuth.login(act, open);                    // frische Anmeldung
        else if (!Team.on(act)) {
            if (TeamAuth.bioAvailable(act)) TeamAuth.unlock(act, open);   // biometrisch entsperren
            else TeamAuth.login(act, open);                               // keine Biometrie: Anmeldung
        }
        else open.run();                                                 // schon entsperrt: direkt öffnen
    }

    /** Öffnet den Bereich direkt, sofern entsperrt und noch nicht offen. */
    static void show(MainActivity act) {
        // Refuses to open while locked or destroyed, and never creates a second instance.
        if (act.isDestroyed() || !Team.on(act)) return;
        if (find(act) != null) return;
        Screen.dismissAll(act);
        new TeamArea(act);
        // The same call is made in finish, so the page at index 4 is notified both when the area
        // opens and when it closes.
        if (act.pages[4] instanceof MorePage) act.pages[4].onShow();
    }

    /**
     * Linear scan returning the first match; show and enter check it before constructing, which
     * keeps at most one instance registered through them.
     */
    static TeamArea find(MainActivity act) {
        for (MainActivity.Overlay o : act.overlays)
            if (o instanceof TeamArea) return (TeamArea) o;
        return null;
    }

    /** Sofort ohne Animation abbauen. */
    static void closeNow(MainActivity act) {
        TeamArea t = find(act);
        if (t == null) return;
        if (act.screen != null) act.screen.dismissNow();
        // Marked closing before finish so a pending syncMe callback or a later close() becomes a
        // no-op.
        t.closing = true;
        // Stops any running panel animation, such as one started by close, before finish removes
        // the panel.
        t.panel.animate().cancel();
        t.finish();
    }

    /**
     * Builds the whole view tree, attaches it, registers the overlay and only then selects Heute
     * and starts syncMe, because the sync callback can reach rebuild and closeNow, which need find
     * to see this instance.
     */
    private TeamArea(MainActivity act) {
        this.act = act;
        this.frame = act.frame;

        panel = new FrameLayout(act);
        panel.setBackgroundColor(U.BG);
        panel.setClickable(true);     // schluckt die Taps, damit sie nicht zur App darunter durchgehen

        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);

        LinearLayout head = new LinearLayout(act);
        head.setOrientation(LinearLayout.VERTICAL);
        head.setBackgroundColor(INK);
        head.setPadding(U.dp(act, 20), U.dp(act, 8), U.dp(act, 6), U.dp(act, 14));

        LinearLayout top = new LinearLayout(act);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView pill = U.label(act, "Nur fürs Team", INK);
        pill.setBackground(U.box(act, TAPE, U.R_PILL));
        pill.setPadding(U.dp(act, 10), U.dp(act, 4), U.dp(act, 10), U.dp(act, 4));
        pill.setCompoundDrawablesRelativeWithIntrinsicBounds(
                icon(R.drawable.ic_l_lock, INK, 13), null, null, null);
        pill.setCompoundDrawablePadding(U.dp(act, 5));
        pill.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(pill);
        View sp = new View(act);
        top.addView(sp, new LinearLayout.LayoutParams(0, 1, 1));
        // The lock button appears only when Team.bio is true; it locks, removes the overlay
        // without animation and confirms with a snack.
        if (Team.bio(act)) top.addView(headButton(R.drawable.ic_l_lock, "Sperren und zurück zur App",
                v -> { Team.lock(act); closeNow(act); act.snack("Team-Bereich gesperrt"); }));
        top.addView(headButton(R.drawable.ic_l_close, "Team-Bereich verlassen", v -> close()));
        head.addView(top);

        // Kept as a field so refreshMe can replace the text later.
        hello = U.display(act, greeting(Team.name(act)), 26, U.CREAM);
        hello.setAccessibilityHeading(true);  // Überschrift für Screenreader
        U.add(head, hello, 8);
        // Computed once here; nothing in this class updates the status line while the overlay
        // stays open.
        TextView sub = U.text(act, status(), 13, 0xFFB4B1A9, false);
        U.add(head, sub, 4);
        col.addView(head);

        View band = new View(act);
        // 12dp stripes on a 10dp-high band.
        band.setBackground(new Tape(U.dp(act, 12)));
        band.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);  // nur Deko
        col.addView(band, new LinearLayout.LayoutParams(-1, U.dp(act, 10)));

        body = new FrameLayout(act);
        // Height 0 with weight 1 lets the body take all the height left below the header and band.
        col.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));

        panel.addView(col, new FrameLayout.LayoutParams(-1, -1));
        buildNav();
        buildHelpy();

        frame.addView(panel, new FrameLayout.LayoutParams(-1, -1));
        Anim.overlayIn(panel);
        act.pushOverlay(this);
        select(T_TODAY);
        syncMe();
    }

    /** Lädt die eigenen Team-Daten nach: bei geändertem Zugang wird der Bereich neu aufgebaut,
     *  sonst bei Änderungen nur Begrüßung und Ich-Reiter aktualisiert. Fehler werden ignoriert. */
    private void syncMe() {
        // Fetches the user's own record and compares the access value before and after
        // Team.update. If access changed, the whole overlay is rebuilt; the new instance syncs
        // again but only rebuilds if access changes once more. Otherwise only the greeting and the
        // Ich tab refresh, and only when update reports a change. Network and JSON errors leave
        // current data untouched.
        Api.getTeam(act, "/api/app_auth.php", (json, src) -> {
            if (act.isDestroyed() || closing) return;
            try {
                String was = Team.access(act);
                boolean changed = Team.update(act, new JSONObject(json).optJSONObject("me"));
                if (!was.equals(Team.access(act))) rebuild();
                else if (changed) refreshMe();
            } catch (JSONException ignored) { }
        }, e -> { });
    }

    /** ScrollView des Reiters, oder null, solange er noch nicht gebaut ist. */
    ScrollView tabScroll(int i) {
        return tabs[i] == null ? null : tabs[i].scroll;
    }

    /** Begrüßung aktualisieren und den Ich-Reiter neu aufbauen. */
    void refreshMe() {
        hello.setText(greeting(Team.name(act)));
        // An Ich tab that was never built needs nothing here; it is built from current data on its
        // first select.
        if (tabs[T_ME] != null) tabs[T_ME].rebuildMe(this);
    }

    /** Geänderte Zählwerte: Heute und Website neu laden – nur, wenn sie schon einmal geladen wurden. */
    void countsChanged() {
        // Tabs that were never loaded, or were reset to 0 by poked, stay lazy and load on their
        // next select.
        for (int i : new int[]{T_TODAY, T_SITE})
            if (tabs[i] != null && tabs[i].loadedAt > 0) tabs[i].load();
    }

    static final int INK = 0xFF141414;
    /**
     * Shadow colour for the offset background of the assistant button.
     */
    static final int INK2 = 0xFF24242B;
    static final int TAPE = U.YELLOW;

    /**
     * 48dp touch target with 12dp padding on every side, leaving a 24dp icon.
     */
    private ImageView headButton(int res, String desc, View.OnClickListener l) {
        ImageView b = new ImageView(act);
        b.setImageResource(res);
        b.setColorFilter(U.CREAM);
        int p = U.dp(act, 12);
        b.setPadding(p, p, p, p);
        b.setContentDescription(desc);
        b.setOnClickListener(l);
        b.setLayoutParams(new LinearLayout.LayoutParams(U.dp(act, 48), U.dp(act, 48)));
        return b;
    }

    /**
     * Returns null when the resource resolves to nothing, and the caller passes that through as
     * "no drawable". mutate keeps the tint from affecting other users of the same resource.
     */
    private Drawable icon(int res, int color, int sizeDp) {
        Drawable d = act.getDrawable(res);
        if (d == null) return null;
        d = d.mutate();
        d.setTint(color);
        int s = U.dp(act, sizeDp);
        d.setBounds(0, 0, s, s);
        return d;
    }

    // ── schwimmende Reiterleiste ──

    private void buildNav() {
        LinearLayout nav = new LinearLayout(act) {
            @Override protected void onMeasure(int w, int h) {
                // Above NAV_MAX_W the bar is measured at that fixed width and centred through its
                // gravity. Narrower screens keep the width they are given.
                int max = U.dp(getContext(), Chrome.NAV_MAX_W);  // Maximalbreite der Leiste
                super.onMeasure(MeasureSpec.getSize(w) > max
                        ? MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY) : w, h);
            }
        };
        nav.setGravity(Gravity.CENTER_VERTICAL);
        nav.setBackground(U.framed(act, INK, U.R_PILL, 0x33FFFFFF));
        nav.setElevation(U.dp(act, 10));
        nav.setPadding(U.dp(act, 6), U.dp(act, 6), U.dp(act, 6), U.dp(act, 6));
        // Each entry is a LinearLayout whose child 0 is the icon and child 1 the label; select
        // relies on getChildAt(0) being the ImageView.
        for (int i = 0; i < TABS.length; i++) {
            final int idx = i;
            LinearLayout t = new LinearLayout(act);
            t.setGravity(Gravity.CENTER);
            t.setPadding(U.dp(act, 10), 0, U.dp(act, 10), 0);
            ImageView ic = new ImageView(act);
            ic.setImageResource(ICONS[i]);
            ic.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            t.addView(ic, new LinearLayout.LayoutParams(U.dp(act, 22), U.dp(act, 22)));
            TextView lb = U.text(act, TABS[i], 12, INK, false);
            lb.setTypeface(U.face(act, false, U.W_EXTRABOLD));
            lb.setSingleLine(true);
            lb.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.leftMargin = U.dp(act, 6);
            t.addView(lb, lp);
            tabLabels[i] = lb;
            // Name für Screenreader; das Label selbst ist für sie ausgeblendet.
            t.setContentDescription(TABS[i]);
            // Tapping the active tab scrolls it back to the top instead of reselecting it.
            t.setOnClickListener(v -> {
                if (current == idx && tabs[idx] != null) tabs[idx].scroll.smoothScrollTo(0, 0);
                else select(idx);
            });
            tabViews[i] = t;
            // Every entry starts at weight 1; select widens the active one to 2.4 so its visible
            // label fits.
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -1, 1);
            tp.leftMargin = U.dp(act, 2);
            tp.rightMargin = U.dp(act, 2);
            nav.addView(t, tp);
        }
        FrameLayout.LayoutParams np = new FrameLayout.LayoutParams(-1, U.dp(act, 60),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // The bar's bottom edge sits 16dp up and it is 60dp tall, so it ends 76dp above the
        // bottom; the assistant button's 88dp margin and TeamTab.BOTTOM_DP are measured against
        // that.
        np.leftMargin = np.rightMargin = np.bottomMargin = U.dp(act, 16);
        panel.addView(nav, np);
    }

    // ── Helpy-Button über der Leiste ──

    private void buildHelpy() {
        ImageView fab = new ImageView(act);
        fab.setImageResource(R.drawable.ic_chat);
        fab.setColorFilter(INK);
        int fp = U.dp(act, 15), off = U.dp(act, 3);
        // Extra padding on the end and bottom compensates for the shadow drawn 3dp down and right,
        // keeping the icon visually centred.
        fab.setPadding(fp, fp, fp + off, fp + off);   // Ausgleich für den versetzten Schatten
        fab.setBackground(U.offset(act, U.box(act, TAPE, U.R_PILL), INK2, U.R_PILL, 3));
        fab.setElevation(U.dp(act, 12));
        fab.setContentDescription("Helpy, der KI-Assistent");
        fab.setOnClickListener(v -> { Anim.bounce(v); Assistant.show(act); });
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
                U.dp(act, 59), U.dp(act, 59), Gravity.BOTTOM | Gravity.END);
        fl.rightMargin = U.dp(act, 16);
        // 88dp = 16dp bar margin + 60dp bar height + 12dp gap, so the button floats just above the
        // bar.
        fl.bottomMargin = U.dp(act, 88);
        panel.addView(fab, fl);
        // The pop-in animation is skipped when Anim.calm() is true, and the button then appears at
        // full size at once.
        if (!Anim.calm()) {
            fab.setScaleX(0);
            fab.setScaleY(0);
            fab.animate().scaleX(1).scaleY(1).setStartDelay(480).setDuration(480)
                    .setInterpolator(Anim.POP).start();
        }
    }

    // ── Reiter ──

    void select(int i) {
        int old = current;
        // Re-selecting the current tab does nothing.
        if (i == old) return;
        current = i;
        if (tabs[i] == null) tabs[i] = new TeamTab(act, i, this);
        View in = tabs[i].view();
        View out = old >= 0 && tabs[old] != null ? tabs[old].view() : null;
        // A view that is still attached, for example because its fade-out has not finished, is
        // brought to front instead of added again; adding a view that already has a parent throws.
        if (in.getParent() == null) body.addView(in); else in.bringToFront();
        Anim.fadeThrough(out, in, () -> {
            // Removes the outgoing view only if it has not become current again. For example, a
            // quick Heute → Listen → Heute would otherwise let the first fade's end remove the
            // Heute view that is showing. The TeamTab stays in tabs and is re-added on its next
            // select.
            if (out != null && (tabs[current] == null || tabs[current].view() != out))
                body.removeView(out);
        });
        // Erstmals oder veraltet: laden.
        if (tabs[i].loadedAt == 0 || tabs[i].stale()) tabs[i].load();
        for (int k = 0; k < TABS.length; k++) {
            boolean on = k == i;
            tabViews[k].setBackground(on ? U.box(act, TAPE, U.R_PILL) : null);
            ((LinearLayout.LayoutParams) tabViews[k].getLayoutParams()).weight = on ? 2.4f : 1f;
            // Re-applying the mutated layout params makes the bar lay itself out again with the
            // new weights.
            tabViews[k].setLayoutParams(tabViews[k].getLayoutParams());
            ((ImageView) tabViews[k].getChildAt(0)).setColorFilter(on ? INK : 0xFF9C998F);
            tabLabels[k].setVisibility(on ? View.VISIBLE : View.GONE);
            tabViews[k].setSelected(on);
        }
        // Icon hüpfen lassen, außer beim ersten Öffnen
        if (old >= 0) Anim.bounce(tabViews[i].getChildAt(0));
    }

    /** Bereich schließen und, falls noch entsperrt, auf demselben Reiter neu öffnen. */
    void rebuild() {
        // Remembers the tab, tears this instance down without animation and, if still unlocked,
        // opens a fresh one. The constructor selects Heute first; for tab 0 the second select
        // returns early.
        int tab = Math.max(current, 0);
        closeNow(act);
        if (Team.on(act)) { TeamArea t = new TeamArea(act); t.select(tab); }
    }

    // ── Begrüßung ──

    static String greeting(String name) {
        int h = LocalDateTime.now(ZONE).getHour();
        // Hour bands: 0–4 "Noch wach", 5–10 "Guten Morgen", 11–17 "Hallo", 18–21 "Guten Abend",
        // 22–23 "Gute Nacht". For example, at 10:59 the greeting is still "Guten Morgen".
        String g = h < 5 ? "Noch wach" : h < 11 ? "Guten Morgen" : h < 18 ? "Hallo"
                : h < 22 ? "Guten Abend" : "Gute Nacht";
        // A null or blank name gives just "Hallo!"; otherwise the trimmed name is inserted, as in
        // "Hallo, Kim!".
        return name == null || name.trim().isEmpty() ? g + "!" : g + ", " + name.trim() + "!";
    }

    // ── Status ──

    static String status() {
        return status(LocalDateTime.now(ZONE));
    }

    /** Between ist freitags von 18 bis 20 Uhr; danach zählt der nächste Freitag. */
    static String status(LocalDateTime now) {
        // nextOrSame keeps today when today is Friday, so on a Friday start is 18:00 of the same
        // day even if that time has passed.
        LocalDateTime start = now.with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY))
                .withHour(18).withMinute(0).withSecond(0).withNano(0);
        LocalDateTime end = start.plusHours(2);
        if (!now.isBefore(start) && now.isBefore(end)) return "Between läuft gerade – bis 20 Uhr. Viel Spaß!";
        // Friday 20:30 lies past end, so start moves to next Friday, days becomes 7 and the text
        // reads "Noch 7 Tage bis Freitag, 18 Uhr.".
        if (!now.isBefore(end)) start = start.plusWeeks(1);  // diesen Freitag vorbei: nächster
        Duration d = Duration.between(now, start);
        // Tage nach Kalenderdatum zählen, nicht nach 24h-Abständen.
        long days = start.toLocalDate().toEpochDay() - now.toLocalDate().toEpochDay();
        if (days == 0) {
            long h = d.toHours(), m = d.toMinutes() % 60;
            // Friday 15:20 gives 2 h 40 min. At 17:59:30 both h and m are 0, and Math.max shows
            // "Noch 1 Min." rather than 0.
            return h > 0 ? "Heute ist Between! Noch " + h + " Std. " + m + " Min. bis 18 Uhr."
                    : "Heute ist Between! Noch " + Math.max(1, m) + " Min. bis 18 Uhr.";
        }
        if (days == 1) return "Morgen ist Between – Freitag ab 18 Uhr.";
        // Saturday counts 6 days up to the following Friday.
        return "Noch " + days + " Tage bis Freitag, 18 Uhr.";
    }

    // ── Close ──

    /** Schließt den Bereich animiert. */
    @Override public void close() {
        if (closing) return;
        closing = true;
        // finish runs only after the exit animation ends; until then the panel stays attached and
        // registered.
        Anim.overlayOut(panel, this::finish);
    }

    private void finish() {
        // Every tab that was ever built is disposed before the panel is removed and the overlay
        // unregistered.
        for (TeamTab t : tabs) if (t != null) t.onDispose();
        frame.removeView(panel);
        act.popOverlay(this);
        if (act.pages[4] instanceof MorePage) act.pages[4].onShow();
    }

    /** Alle Reiter als ungeladen markieren und den aktuellen neu laden. */
    static void poked(MainActivity act) {
        TeamArea t = find(act);
        if (t == null) return;
        // Zeroes loadedAt on every tab: the others reload on their next select, and countsChanged
        // skips them until then, while the current tab reloads right away.
        for (TeamTab tab : t.tabs) if (tab != null) tab.loadedAt = 0;
        if (t.current >= 0 && t.tabs[t.current] != null) t.tabs[t.current].load();
    }

    /** Aktuellen Reiter neu laden, falls veraltet. */
    static void onResume(MainActivity act) {
        TeamArea t = find(act);
        // Only the visible tab is reloaded on resume, and only when stale() says so.
        if (t != null && t.current >= 0 && t.tabs[t.current] != null
                && t.tabs[t.current].stale()) t.tabs[t.current].load();
    }

    @Override public View root() { return panel; }
    @Override public String title() { return "Team-Bereich"; }
    @Override public String key() { return KEY; }

    /** Wiederherstellung: direkt öffnen, falls entsperrt. */
    static void restore(MainActivity act) { show(act); }

    /** Ein Reiter des Team-Bereichs. */
    static final class TeamTab extends Page {

        /** Unterer Innenabstand, damit der Inhalt unter der Leiste frei scrollt. */
        static final int BOTTOM_DP = 92;

        /**
         * Load actions returned by the card builders; the Ich tab adds none, so its load only
         * updates loadedAt and ends the pull indicator.
         */
        private final List<Runnable> loads = new ArrayList<>();

        TeamTab(MainActivity act, int which, TeamArea host) {
            super(act);
            int p = U.dp(act, 16);
            // The large bottom padding lets the last content scroll clear of the 76dp band
            // occupied by the floating bar.
            content.setPadding(p, U.dp(act, 12), p, U.dp(act, BOTTOM_DP));
            Chrome.fitWidth(scroll, false);
            switch (which) {
                case T_TODAY -> loads.addAll(TeamCards.today(act, box));
                case T_LISTS -> loads.addAll(TeamCards.lists(act, box));
                case T_SITE -> loads.addAll(TeamSite.tab(act, box));
                case T_CLUB -> loads.addAll(TeamCards.club(act, box));
                // default covers T_ME, and Ich builds its cards with a reference to the host.
                default -> TeamCards.me(act, box, host);
            }
        }

        /**
         * Clears and rebuilds only the Ich cards; loads stays unchanged because Ich registers
         * none.
         */
        void rebuildMe(TeamArea host) {
            box.removeAllViews();
            TeamCards.me(act, box, host);
        }

        @Override void load() {
            // loadedAt is set before the actions run, so the tab counts as loaded even when a
            // request later fails.
            loadedAt = System.currentTimeMillis();
            for (Runnable r : loads) r.run();
            // The pull indicator ends after 700 ms whatever the requests do.
            act.ui.postDelayed(scroll::finishPull, 700);  // Pull-Anzeige nach kurzer Zeit beenden
        }
    }

    /** Schräg gestreiftes Band. */
    private static final class Tape extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final int w;

        Tape(int stripe) { w = stripe; }

        /**
         * Fills the bounds with TAPE, then draws INK parallelograms w wide, each leaning right by
         * the band height. The loop starts h left of the bounds and runs h past the right edge so
         * slanted stripes also cover the corners; a step of 2w gives equal stripes and gaps. With
         * a 10dp band and 12dp stripes, each stripe and gap is 12dp wide and the top shifts 10dp
         * to the right.
         */
        @Override public void draw(Canvas c) {
            Rect b = getBounds();
            paint.setColor(TAPE);
            c.drawRect(b, paint);
            paint.setColor(INK);
            int h = b.height();
            for (int x = b.left - h; x < b.right + h; x += w * 2) {
                path.reset();
                path.moveTo(x, b.bottom);
                path.lineTo(x + w, b.bottom);
                path.lineTo(x + w + h, b.top);
                path.lineTo(x + h, b.top);
                path.close();
                c.drawPath(path, paint);
            }
        }

        @Override public void setAlpha(int a) { paint.setAlpha(a); }
        @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); }
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }
}

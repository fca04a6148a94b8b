/*
 * Hosts a five-tab screen: it builds the view tree, creates each tab's page only when first
 * needed, and switches tabs with a fade. Overlays, the banner, the header chrome, the theme and
 * the notification permission flow are handed to helper objects that keep a reference back to this
 * activity. onCreate sets up the API, push delivery and theme before calling buildUi, which can be
 * called again later to tear down and rebuild the whole view tree, bumping uiGen each time. While
 * the activity is started, a repeating runnable checks for team and answer updates off the main
 * thread. Image picks go through a single pending callback, and a photo request remembers its list
 * path across rebuilds and saved state.
 */
package de.ralnetix.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class MainActivity extends Activity {

    /**
     * Request codes handled in onActivityResult; REQ_PICK results go to the pending pick callback,
     * REQ_PHOTO results go to the list card stored in picking.
     */
    static final int REQ_PHOTO = 8, REQ_PICK = 9;
    /**
     * Interval of the live loop while push delivery is inactive; with push active the loop waits
     * 450,000 ms instead and skips its checks.
     */
    static final long LIVE_MS = 45_000;

    // Tabs: 0 Neuigkeiten, 1 Specials, 2 Preise, 3 FAQ, 4 Mehr
    Page[] pages = new Page[5];

    /**
     * Kept so buildUi can abort a running intro before the views it draws on are replaced.
     */
    Intro intro;

    /**
     * Set in onStart and cleared in onStop; once false, the live runnable returns without
     * rescheduling, which ends its chain until onStart posts it again.
     */
    boolean started;
    /**
     * Callback for the one outstanding REQ_PICK request; a second startPick overwrites it. onStop
     * also checks it so the team is not locked while a picker app is in front.
     */
    private Consumer<Intent> pick;

    private final Runnable live = new Runnable() {
        @Override public void run() {
            // Returning here without postDelayed is what stops the loop.
            if (!started || isDestroyed()) return;
            // Mit Push-Zustellung nur noch selten nachsehen.
            final Context app = getApplicationContext();
            // With push active only a slow reschedule happens; no network check is made in this
            // round.
            if (Fcm.active(app)) {
                ui.postDelayed(this, 450_000);
                return;
            }
            // Netzzugriffe nie auf dem Hauptthread:
            Api.bg(() -> {
                boolean antwort = false;
                try {
                    if (TeamNotifier.wanted(app)) TeamNotifier.check(app);
                } catch (Exception ignored) {}
                try {
                    antwort = Antworten.check(app, true);
                } catch (Exception ignored) {}
                // The result is applied on the main thread, where isDestroyed is checked again
                // because the activity may have gone away during the background work.
                if (antwort) runOnUiThread(() -> {
                    Start s = start();
                    if (s != null && !isDestroyed()) s.showMine();
                });
            });
            // Rescheduled right after the background job is submitted, not after it finishes, so a
            // slow check can overlap the next round.
            ui.postDelayed(this, LIVE_MS);
        }
    };
    /**
     * Held in a field so onDestroy can compare by identity and clear Api.onTokenRejected only if
     * it still points to this instance's hook.
     */
    private final Runnable rejectHook = this::tokenRejected;

    FrameLayout frame;
    FrameLayout content;
    View glowView;

    /**
     * The list card waiting for a photo result; pickingPath keeps that card's path when the card
     * object itself is lost to a rebuild or a restore.
     */
    ListCard picking;
    private String pickingPath;

    /**
     * Main-looper handler used for all delayed posts here; onDestroy drops every callback and
     * message on it.
     */
    final Handler ui = new Handler(Looper.getMainLooper());

    // Die sichtbaren Nicht-Tab-Oberflaechen, verwaltet in Overlays.
    final Overlays layers = new Overlays(this);
    final ArrayList<Overlay> overlays = new ArrayList<>();
    Detail detail;
    Screen screen;

    Search search;

    Tour tour;

    /** Eine Überlagerung über den Tabs. */
    interface Overlay extends Overlays.Overlay {}

    final Banner banner = new Banner(this);
    final Chrome chrome = new Chrome(this);
    final ThemeSwitch theme = new ThemeSwitch(this);
    final NotifFlow notif = new NotifFlow(this);

    // ══════════════════════════════════════════════════════════════════
    // Lebenszyklus & Rahmen
    // ══════════════════════════════════════════════════════════════════

    // Generation des Aufbaus; steigt bei jedem Abbau.
    int uiGen;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crash.install(this);
        Api.init(this);
        // The hook is installed before any API traffic can start from later steps.
        Api.onTokenRejected = rejectHook;
        Fcm.attach(this);

        int introMode = Intro.mode(this, savedInstanceState);
        Intro.hookSplash(this);

        // When true, a snack later in this method asks the user to sign in with their own account.
        boolean teamAway = Team.dropShared(this);

        // Accent and dark mode are applied before any view is created, so buildUi draws with the
        // right colours.
        U.accentIdx = Prefs.accent(this);
        U.apply(Prefs.dark(this));
        Api.bg(() -> Notifier.channel(getApplicationContext()));

        theme.applySystemBars(true);

        // The tab comes from saved state or the launching intent, defaulting to 0; select clamps
        // any value outside 0 to 4.
        int start = savedInstanceState != null ? savedInstanceState.getInt("tab", 0)
                : getIntent().getIntExtra("tab", 0);
        if (savedInstanceState != null) pickingPath = savedInstanceState.getString("picking");

        layers.init();

        // Verbindungsänderungen beobachten.
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);
        // The offline flag is set before buildUi so banner.restore shows the correct state from
        // the first frame.
        banner.offline = cm != null && cm.getActiveNetwork() == null;

        buildUi(start);
        banner.watchNet(cm);
        intro = Intro.show(this, introMode);

        // Neuigkeiten nur, wenn nicht gerade die Tour laeuft
        if (!Prefs.tourDone(this)) {
            // While the tour is still pending, version 20 is marked as seen, so whatsNew does not
            // also appear on a later start.
            Prefs.setLastVersion(this, 20);
            Intro.after(this, 0, () -> Tour.show(this));
        } else {
            Intro.after(this, 400, this::whatsNew);
        }
        Intro.after(this, 400, () -> Crash.offer(this));
        Intro.after(this, 1500, () -> Update.check(this));

        if (teamAway) Intro.after(this, 900,
                () -> snack("Bitte melde dich jetzt mit deinem eigenen Konto an."));

        // Only on a fresh launch; a recreated activity would otherwise open the notification
        // target a second time.
        if (savedInstanceState == null) fromNotification(getIntent(), false);
        // Overlays are restored after buildUi, because they sit on top of the rebuilt frame.
        layers.restore(savedInstanceState);
    }

    /**
     * Resets all per-view state, so it can run both on first start and as a full rebuild. current
     * is set to -1 so that select treats startTab as a first selection, with no fade-out and no
     * onHide of an old page. Pages are recreated lazily through page().
     */
    void buildUi(int startTab) {
        if (intro != null) intro.abort();
        disposeUi();
        pages = new Page[5];
        current = -1;
        detail = null; screen = null; search = null; tour = null;
        overlays.clear();
        picking = null;

        frame = new FrameLayout(this);
        frame.setBackgroundColor(U.BG);
        glowView = new View(this);
        Anim.watchPower(this);
        frame.addView(glowView, new FrameLayout.LayoutParams(-1, -1));

        content = chrome.content();
        frame.addView(content, new FrameLayout.LayoutParams(-1, -1));

        banner.attach(frame);
        chrome.build(frame);

        setContentView(frame);

        banner.restore();

        select(startTab);
        chrome.refreshBadges();
        banner.loadNotice();
        // Stamped so that onResume's once-a-minute refresh does not repeat at once what was just
        // loaded here.
        extrasAt = SystemClock.uptimeMillis();
        overlayChanged();
        Intro.syncNight(this);
        layers.reopen();
    }

    private void disposeUi() {
        // Each teardown bumps the generation before pages are hidden and disposed.
        uiGen++;
        for (Page p : pages) {
            if (p != null) { p.onHide(); p.onDispose(); }
        }
        Assistant.detach(this);
        // The path is saved so a photo result that arrives after the rebuild can still reach the
        // new card.
        if (picking != null) pickingPath = picking.path;
    }

    /**
     * Creates the page for index i on first use. Indexes 0 and 1 are feed pages on different
     * tables, and 4 as well as any other index gets the more page.
     */
    private Page page(int i) {
        if (pages[i] == null) switch (i) {
            case 0 -> pages[i] = new FeedPage(this, "news",
                    "Gerade gibt es keine Neuigkeiten. Schau bald wieder vorbei!");
            case 1 -> pages[i] = new FeedPage(this, "specials",
                    "Aktuell sind leider keine Specials geplant. Schau bald wieder vorbei!");
            case 2 -> pages[i] = new PreisePage(this);
            case 3 -> pages[i] = new FaqPage(this);
            default -> pages[i] = new MorePage(this);
        }
        return pages[i];
    }

    // ══════════════════════════════════════════════════════════════════

    // Aktiver Tab

    int current = -1;

    void select(int i) {
        // Clamps i to 0..4. change is false on the first selection and on a reselect, so no
        // onHide, fade-out or tab animation runs then. Example: current 2, select(0) gives change
        // true, page 2 is hidden, and its view fades out while page 0 fades in.
        if (i < 0 || i > 4) i = 0;
        int old = current;
        boolean change = old >= 0 && old != i;
        current = i;

        chrome.swapTitle(Chrome.TITLES[i], change);

        // Alte Seite verblasst, neue blendet ein.
        if (change && pages[old] != null) pages[old].onHide();
        Page p = page(i);
        View in = p.view();
        View out = change && pages[old] != null ? pages[old].view() : null;
        // Alles außer den beiden beteiligten Ansichten aufräumen.
        for (int k = content.getChildCount() - 1; k >= 0; k--) {
            View c = content.getChildAt(k);
            if (c == in || c == out) continue;
            Anim.resetFade(c);
            content.removeViewAt(k);
        }
        if (in.getParent() == null) content.addView(in);
        else in.bringToFront();
        // The end callback removes out only if it is not the current page's view by then; if the
        // user switched back to the old tab mid-fade, the view is kept.
        Anim.fadeThrough(out, in, () -> {
            if (out != null && (current < 0 || pages[current] == null
                    || pages[current].view() != out)) content.removeView(out);
        });
        p.onShow();

        // Nur laden, wenn noch nie geladen oder veraltet.
        if (p.loadedAt == 0 || p.stale()) p.load();

        // Only the newly chosen tab and the old tab animate; the others just update their selected
        // state.
        for (int k = 0; k < 5; k++) chrome.setTab(k, k == i, change && (k == i || k == old));

        if (change) Anim.bounce(chrome.tabs[i].getChildAt(0));
        // Tabs 0 and 1 are the feeds, and showing one clears its badge.
        if (i < 2) chrome.setBadge(i, 0);

        chrome.resetScroll(p.scroll.getScrollY());
        chrome.applyHeader(p.scroll.getScrollY());
    }

    void goTab(int i) {
        select(i);
    }

    /** Springt zum ersten Tab und scrollt zum Ideen-Bereich. */
    void showIdeas() {
        if (current != 0) select(0);
        Start s = start();
        if (s != null) s.scrollToIdeas();
    }

    /**
     * Returns null until page 0 has been created.
     */
    Start start() {
        return pages != null && pages[0] instanceof FeedPage
                ? ((FeedPage) pages[0]).start : null;
    }

    // Scroll & Kopfleiste

    void onPageScroll(Page p, int y) {
        // Scroll events from pages that are not the visible one are ignored, so hidden pages
        // cannot move the header.
        if (current < 0 || pages[current] != p) return;
        chrome.onScroll(y);
        chrome.applyHeader(y);
    }

    /** Ist die Seite noch die angezeigte? */
    boolean isShowing(Page p) {
        return current >= 0 && pages[current] == p && !isDestroyed();
    }

    void refreshCurrent() {
        if (current < 0 || pages[current] == null) return;
        pages[current].refresh();
        snack("Wird aktualisiert …");
    }

    long reuseMs() {
        // 600,000 ms, which is ten minutes, while quiet; otherwise 0.
        return quiet() ? 600_000 : 0;
    }

    void overlayChanged() { layers.changed(); }

    void pushOverlay(Overlay o) { layers.push(o); }

    void popOverlay(Overlay o) { layers.pop(o); }

    boolean covered() { return layers.covered(); }

    void seenTab(String table, int newest) { chrome.seenTab(table, newest); }

    void recolor(int idx) { theme.recolor(idx); }

    /** Kurz nach dem Update die Neuerungen zeigen - einmal je Version. */
    private void whatsNew() {
        // Same version constant that onCreate marks when the tour is pending. The early return
        // happens before the version is stored, so a skipped dialog is tried again on the next
        // start.
        final int v = 20;
        // Nie über Tour, Vollbild oder Detail stapeln.
        if (Prefs.lastVersion(this) >= v || tour != null || screen != null || detail != null) return;
        Prefs.setLastVersion(this, v);

        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.addView(U.display(this, "Neu in Version 1.15", 24, U.TEXT));

        int[] ic = {R.drawable.ic_l_download, R.drawable.ic_moon};
        String[] d = {
                "Gibt es eine neue Version, bekommst du jetzt eine Mitteilung aufs Handy – auch wenn die App zu ist",
                "Dunkel-Modus: Beim Umschalten wird das Licht in den Mond eingesogen"
        };
        for (int i = 0; i < d.length; i++) {
            LinearLayout r = new LinearLayout(this);
            r.setGravity(Gravity.CENTER_VERTICAL);
            r.addView(U.iconTile(this, ic[i],
                            U.BRAND[i % U.BRAND.length], 36),
                    new LinearLayout.LayoutParams(U.dp(this, 36), U.dp(this, 36)));
            TextView t = U.text(this, d[i], 15, U.TEXT, false);
            t.setLineSpacing(0, 1.15f);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1);
            tp.leftMargin = U.dp(this, 14);
            r.addView(t, tp);
            // The first row gets a top margin of 20, later rows 12.
            U.add(c, r, i == 0 ? 20 : 12);
        }
        // Die Tour erst verzögert öffnen, damit der Dialog vorher sauber schließt.
        TextView tourBtn = U.primary(this, "Einführung ansehen", x -> {
            if (screen != null) screen.dismiss();
            // The 400 ms delay gives the dialog time to close before the tour opens.
            ui.postDelayed(() -> { if (!isDestroyed()) Tour.show(this); }, 400);
        });
        U.add(c, tourBtn, 24);
        TextView ok = U.button(this, "Alles klar",
                x -> { if (screen != null) screen.dismiss(); });
        U.add(c, ok, 8);
        Screen.show(this, c);
    }

    // ══════════════════════════════════════════════════════════════════
    // Bildauswahl

    void pickImage(Intent i, Consumer<Uri> cb) {
        // A null intent defaults to a single image chooser; the callback receives null on cancel
        // or when no app is found.
        if (i == null) {
            i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("image/*");
        }
        startPick(i, d -> cb.accept(d == null ? null : d.getData()));
    }

    /** Mehrfachauswahl: ein Durchgang bringt alle gewählten Bilder. */
    void pickImages(Consumer<List<Uri>> cb) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startPick(i, d -> {
            List<Uri> out = new ArrayList<>();
            // Several chosen images arrive as ClipData, a single one in getData, and a cancel
            // gives an empty list.
            if (d != null && d.getClipData() != null) {
                ClipData c = d.getClipData();
                for (int k = 0; k < c.getItemCount(); k++)
                    if (c.getItemAt(k).getUri() != null) out.add(c.getItemAt(k).getUri());
            } else if (d != null && d.getData() != null) {
                out.add(d.getData());
            }
            cb.accept(out);
        });
    }

    private void startPick(Intent i, Consumer<Intent> cb) {
        pick = cb;
        // If no app handles the intent, the pending callback is cleared and cb is called with null
        // right away, before startPick returns.
        try { startActivityForResult(i, REQ_PICK); }
        catch (ActivityNotFoundException e) {
            pick = null; snack("Keine App für Fotos gefunden"); cb.accept(null);
        }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ_PICK) {
            // The pending callback is cleared before it is called, so the callback may start
            // another pick.
            Consumer<Intent> cb = pick; pick = null;
            if (cb != null) cb.accept(res == RESULT_OK ? data : null);
            return;
        }
        if (req != REQ_PHOTO) return;
        ListCard lc = picking;
        String path = pickingPath;
        // The picking state is cleared even when the user cancels.
        picking = null; pickingPath = null;
        if (res != RESULT_OK || data == null || data.getData() == null) return;
        // When the card object was lost to a rebuild or a restore, it is looked up again by its
        // saved path on the first feed page.
        if (lc == null && path != null && start() != null) {
            lc = start().list(path);
            // Nach einem Neuaufbau den Eintrag-Dialog wieder öffnen.
            if (lc != null && screen == null){
                lc.openAdd();
            }
        }
        if (lc != null) lc.photoResult(data.getData());
    }

    // Banner

    void setOffline(boolean off) { banner.setOffline(off); }


    // ══════════════════════════════════════════════════════════════════


    boolean quiet() { return theme.quiet(); }

    void snack(String msg) {
        chrome.snack(msg);
    }

    // ══════════════════════════════════════════════════════════════════
    // Lebenszyklus

    @Override public void onBackPressed() {
        // closeTop returns true when it closed an overlay; only otherwise does back leave the
        // activity.
        if (!layers.closeTop()) super.onBackPressed();
    }

    @Override public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        theme.followSystem();
    }

    /** Öffnet das Ziel einer angetippten Benachrichtigung; false, wenn es keins gibt. */
    private boolean fromNotification(Intent i, boolean tapped) {
        String team = i.getStringExtra("team");
        // A team extra wins over the ask flag. When tapped, the target opens at once; at launch it
        // waits for the intro through Intro.after.
        if (team == null && !i.getBooleanExtra("ask", false)) return false;
        Runnable go = () -> {
            if (isDestroyed()) return;
            if (team != null) TeamArea.openAt(this, team);
            else { select(0); Start s = start(); if (s != null) s.showAsk(); }
        };
        if (tapped) go.run(); else Intro.after(this, 0, go);
        return true;
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // setIntent keeps getIntent in step with the latest intent.
        setIntent(i);
        if (fromNotification(i, true)) return;
        int t = i.getIntExtra("tab", -1);
        // Example: tab extra 2 on a fresh page 2 means select does not load, loadedAt stays the
        // same, and refresh runs. With no tab extra, t is -1, the current tab stays, and no
        // refresh runs.
        int target = t >= 0 && t <= 4 ? t : Math.max(current, 0);
        // Hat select() nicht neu geladen, wird ausdrücklich aufgefrischt.
        long before = pages[target] == null ? 0 : pages[target].loadedAt;
        select(target);
        Page p = pages[current];
        if (t >= 0 && p != null && p.loadedAt == before) p.refresh();
    }

    void onPoke(String topic, String kind) {
        if ("sync".equals(topic)) {
            // Zeroing loadedAt marks every page stale, so each reloads on its next select. The
            // visible page reloads now, and the start section on page 0 also reloads when another
            // tab is showing.
            for (Page p : pages) if (p != null) p.loadedAt = 0;
            if (current >= 0 && pages[current] != null) pages[current].load();
            if (current != 0) { Start s = start(); if (s != null) s.load(); }
            chrome.refreshBadges();
            banner.loadNotice();
        } else if ("team".equals(topic)) {
            TeamArea.poked(this);
        } else if ("antwort".equals(topic)) {
            Start s = start();
            if (s != null) s.showMine();
        }
    }

    @Override protected void onStart() {
        super.onStart();
        started = true;
        // Removing first keeps a second live chain from starting; the first round runs after 5
        // seconds.
        ui.removeCallbacks(live);
        ui.postDelayed(live, 5000);
        Anim.resumeLoops();
        layers.updateGlow();
    }

    @Override protected void onStop() {
        super.onStop();
        started = false;
        ui.removeCallbacks(live);
        // Schleifen pausieren, damit im Hintergrund nichts weiter animiert.
        Anim.pauseLoops();
        // Team sperren, außer während einer Bildauswahl oder Konfigurationsänderung.
        if (picking == null && pick == null && !isChangingConfigurations()) {
            Team.lock(this);
            if (Team.bio(this)) TeamArea.closeNow(this);
        }
    }

    private long extrasAt;

    @Override protected void onResume() {
        super.onResume();
        // Veraltete Seite nachladen.
        if (current >= 0 && pages[current] != null) {
            // A stale page reloads; a fresh page only gets onShow again on tabs 0 and 4.
            if (pages[current].stale()) { pages[current].load(); }
            else if (current == 0 || current == 4) pages[current].onShow();
        }
        TeamArea.onResume(this);
        notif.onResume();
        if (!Intro.running(this)) Update.check(this);
        Context app = getApplicationContext();
        Api.bg(() -> PollJob.sync(app));
        // Badges und Hinweis höchstens einmal pro Minute auffrischen.
        if (banner.built() && SystemClock.uptimeMillis() - extrasAt > 60_000) {
            extrasAt = SystemClock.uptimeMillis();
            chrome.refreshBadges();
            banner.loadNotice();
        }
    }

    /** Die Anmeldung wurde abgelehnt: auf ein anderes Konto wechseln oder neu anmelden lassen. */
    void tokenRejected() {
        if (isDestroyed() || !Team.has(this)) return;
        // The old name is read before dropActive, so the message can name the account that was
        // dropped.
        String was = Team.name(this);
        // When dropActive returns true, another account is now active, the team area is rebuilt
        // for it, and the user is told the new name.
        if (Team.dropActive(this)) {
            TeamArea t = TeamArea.find(this);
            if (t != null) t.rebuild();
            snack("Die Anmeldung von „" + was + "“ gilt nicht mehr. Jetzt angemeldet als "
                    + Team.name(this) + ".");
            return;
        }
        snack("Deine Anmeldung gilt nicht mehr. Bitte melde dich neu an.");
    }

    // ══════════════════════════════════════════════════════════════════

    @Override protected void onDestroy() {
        super.onDestroy();
        // Cleared only when it is still this instance's hook, leaving a newer activity's hook in
        // place.
        if (Api.onTokenRejected == rejectHook) Api.onTokenRejected = null;
        Fcm.detach(this);
        uiGen++;
        // Passing null drops the live loop and every other pending post on ui.
        ui.removeCallbacksAndMessages(null);
        Assistant.detach(this);
        banner.unwatch();
        banner.stop();
        chrome.stop();
        theme.stop();
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt("tab", current);
        // Stores the path from a live card, or else the path kept from an earlier rebuild or
        // restore.
        String path = picking != null ? picking.path : pickingPath;
        if (path != null) out.putString("picking", path);
        layers.save(out);
    }

    @Override public void onTrimMemory(int lvl) {
        super.onTrimMemory(lvl);
        Img.onTrimMemory(lvl);
    }

    void open(String url) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (ActivityNotFoundException e) {
            // With no app able to open the URL, only a short toast appears.
            Toast.makeText(this, "Keine App zum Öffnen gefunden", Toast.LENGTH_SHORT).show();
        }
    }

    // ══════════════════════════════════════════════════════════════════
    // Benachrichtigungen

    void setNotifications(boolean on, Switch sw) {
        notif.set(on, sw);
    }

    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        // Permission results are forwarded to the notification flow, which matches the request
        // code itself.
        notif.onPermission(req, res);
    }


}

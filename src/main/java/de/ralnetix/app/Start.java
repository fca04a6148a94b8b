/*
 * Builds the start page into two containers of one Page and keeps its dynamic parts current. The
 * constructor fills `page.head` with the about card and a "Neuigkeiten" label, then fills
 * `page.foot` with the "Für dich" and "Mitmachen" groups. `load` starts the remote loads for the
 * public lists, the Ideen board, text content and the gallery, and every callback that touches
 * views first checks `page.alive()`. `onShow` re-reads saved items and the notification state each
 * time the page appears. The master notification switch and the topic switches share the `topics`
 * list and the `syncing` flag, so the master switch can gate the topics and be set from code
 * without counting as a user toggle.
 */
package de.ralnetix.app;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Start page: about card, notification settings, Gemerkt (saved items), the Ideen board,
 *  the Antrag card and the public lists. */
final class Start {

    private final MainActivity act;
    private final Page page;
    /**
     * Target container for `group` and the build methods; the constructor points it at `page.head`
     * and later at `page.foot`, so the order of the build calls decides where each card lands.
     */
    private LinearLayout box;

    private ImageView bell;
    private Switch notifSwitch;
    private TextView notifHint;

    private final List<Switch> topics = new ArrayList<>();   // subscription switches, gated by notifSwitch
    /**
     * True only while `syncNotif` sets the master switch, so the change listener still recolors
     * the bell and gates the topics but skips `act.setNotifications`.
     */
    private boolean syncing;

    private LinearLayout favsBox;
    private TextView favsTitle;
    /**
     * The `toString` of the list that `refreshFavs` last rendered; it is null at first, so the
     * first call always builds.
     */
    private String favsShown;

    final IdeenTafel tafel;
    final PublicLists publicLists;
    View aboutCard, notifCard;

    private TextView teaserDesc;
    private LinearLayout galBox;
    /**
     * Set once the slideshow exists; `load` then skips further gallery fetches, and `showGallery`
     * ignores later lists.
     */
    private boolean galShown;

    Start(MainActivity a, Page p) {
        act = a; page = p; box = p.head;
        buildAbout();
        U.add(box, U.hug(U.sectionLabel(act, "Neuigkeiten", U.BLUE)), 28);
        // Only the head gets this bottom padding, before `box` moves on to the foot.
        box.setPadding(0, 0, 0, U.dp(act, 12));


        // From here on, every card goes below the head, into the foot container.
        box = p.foot;
        group("Für dich", U.YELLOW);
        buildNotif();
        buildFavs();
        group("Mitmachen", U.PURPLE);
        tafel = new IdeenTafel(act); U.add(box, tafel.card, 12);
        buildAntrag();
        publicLists = new PublicLists(act, box);
    }

    /** Section label that starts a group of cards. */
    private void group(String name, int color) {
        U.add(box, U.hug(U.sectionLabel(act, name, color)), 28);
    }

    /** A card title in the display font. */
    private TextView heading(String t) {
        return U.display(act, t, 19, U.TEXT);
    }

    /**
     * Starts the asynchronous loads; the Ideen board callback ignores its result, and the content
     * callback returns early once the page is gone, so detached views are never updated.
     */
    void load() {
        publicLists.load();
        tafel.load(act, (c, err) -> { });
        Inhalte.load(act, (g, fresh) -> {
            if (!page.alive()) return;
            // Replaces the teaser text with content key "t:hero:2", falling back to the same
            // built-in sentence that `buildAbout` shows.
            Inhalte.set(teaserDesc, Inhalte.t(act, g, "t:hero:2",
                    "Dein Treffpunkt für Spaß, Freundschaft und coole Erlebnisse – für alle zwischen 10 und 14 Jahren!"));
            tafel.content(g);
        });
        // The gallery is fetched again on each `load` until a non-empty list has been shown.
        if (!galShown) Galerie.load(act, urls -> { if (page.alive()) showGallery(urls); });
    }

    /** Called when the page becomes visible: refresh saved items, the notification switch and own entries. */
    void onShow() {
        refreshFavs();
        syncNotif();
        publicLists.showMine();
    }
    /** Show the user's own entries in the public lists. */
    void showMine() { publicLists.showMine(); }
    /** Load the user's own entries and scroll the ask card into view with an animated scroll. */
    void showAsk() {
        publicLists.loadMine();
        View anchor = publicLists.ask.card;
        // After 350 ms, the target is the anchor's top minus the minimum header height minus 12dp,
        // clamped at 0; e.g. top 900px, header 200px, 12dp = 36px at density 3 gives 664px.
        page.box.postDelayed(() -> page.scroll.smoothScrollTo(0,
                Math.max(0, page.topOf(anchor) - U.hdrMin(act) - U.dp(act, 12))), 350L);
    }

    /**
     * Only the Ideen board holds something to release here.
     */
    void dispose() { tafel.dispose(); }


    private void buildAbout() {
        LinearLayout card = U.card(act);
        card.addView(U.hug(Inhalte.label(act, "Über das Between", U.RED)));
        TextView word = Inhalte.wordmarkView(act, 42);
        U.add(card, word, 12);
        teaserDesc = Inhalte.body(act,
                "Dein Treffpunkt für Spaß, Freundschaft und coole Erlebnisse – für alle zwischen 10 und 14 Jahren!");
        U.add(card, teaserDesc, 8);

        // image slideshow below the description, hidden until the gallery delivers URLs
        galBox = new LinearLayout(act); galBox.setOrientation(LinearLayout.VERTICAL);
        galBox.setVisibility(View.GONE);
        U.add(card, galBox, 12);

        // info chips: stacked in one column on narrow layouts, side by side otherwise
        LinearLayout chips = new LinearLayout(act);
        // A single-column layout stacks the chips; each chip then lays out its icon and text side
        // by side instead of stacked.
        boolean vert = Inhalte.cols(act) == 1;
        chips.setOrientation(vert ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        int[] icons = {R.drawable.ic_l_calendar, R.drawable.ic_l_clock, R.drawable.ic_l_users};
        String[] info = {"Jeden Freitag", "18 – 20 Uhr", "10 – 14 Jahre"};
        for (int i = 0; i < info.length; i++) {
            LinearLayout chip = new LinearLayout(act);
            chip.setOrientation(vert ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            chip.setGravity(vert ? Gravity.CENTER_VERTICAL : Gravity.CENTER_HORIZONTAL);
            // `icons`, `info` and `U.BRAND` share the index `i`, so `BRAND` needs at least three
            // entries; the fill uses alpha 0x14 and the border 0x33 of the same color.
            chip.setBackground(U.framed(act, U.alpha(U.BRAND[i], 0x14), 16,
                    U.alpha(U.BRAND[i], 0x33)));
            chip.setPadding(U.dp(act, 8), U.dp(act, 12), U.dp(act, 8), U.dp(act, 12));
            // Same tile everywhere; the color is the identity (each chip = one info).
            chip.addView(U.iconTile(act, icons[i], U.BRAND[i], 36),
                    new LinearLayout.LayoutParams(U.dp(act, 36), U.dp(act, 36)));
            TextView tx = U.text(act, info[i], 13, U.TEXT, true);
            tx.setGravity(vert ? Gravity.START : Gravity.CENTER);
            LinearLayout.LayoutParams xp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            if (vert) xp.leftMargin = U.dp(act, 12); else xp.topMargin = U.dp(act, 8);
            chip.addView(tx, xp);
            // chips are static info, but as one merged node they read as a single focus stop
            chip.setFocusable(true); chip.setContentDescription(info[i]);
            // When stacked, each chip takes the full width; side by side, width 0 with weight 1
            // makes the three chips share the row equally.
            LinearLayout.LayoutParams lp = vert
                    ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    : new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            // The 6dp gap goes before every chip except the first, so no space leads the row or
            // column.
            if (i > 0) { if (vert) lp.topMargin = U.dp(act, 6); else lp.leftMargin = U.dp(act, 6); }
            chips.addView(chip, lp);
        }
        U.add(card, chips, 16);

        U.add(card, U.primary(act, "Alles über uns", v -> UeberUns.open(act, null)), 16);
        aboutCard = card;

        U.add(card, U.row(act, R.drawable.ic_l_users, U.GREEN,
                "Infos für Eltern", "Zeiten, Ort, was Ihr Kind erwartet",
                v -> UeberUns.open(act, "eltern")), 12);
        U.add(card, U.row(act, R.drawable.ic_l_church, U.BLUE,
                "Träger, Pfarramt & Hilfe", "Pfarrei Musterdorf",
                v -> UeberUns.open(act, "traeger")), 8);
        U.add(box, card, 0);
    }


    private void buildNotif() {
        LinearLayout card = U.card(act);

        LinearLayout row = new LinearLayout(act);
        row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        bell = new ImageView(act); bell.setImageResource(R.drawable.ic_l_bell);
        bell.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(U.dp(act, 24), U.dp(act, 24));
        bp.rightMargin = U.dp(act, 10); row.addView(bell, bp);
        // The switch names the row; the bell and the heading are hidden from accessibility
        // so "Benachrichtigungen" is not read twice.
        TextView nt = heading("Benachrichtigungen");
        nt.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(nt, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Kept as a final local so the listener can hand this same switch to
        // `act.setNotifications`.
        final Switch sw = new Switch(act); notifSwitch = sw;
        sw.setContentDescription("Benachrichtigungen");
        // 48dp minimum height for a comfortable touch target
        sw.setMinHeight(U.dp(act, 48));
        U.styleSwitch(sw);
        sw.setOnCheckedChangeListener((b, on) -> {
            bell.setColorFilter(on ? U.WARN : U.DIM);
            enableTopics(on);
            if (!syncing) act.setNotifications(on, sw);   // syncNotif()'s setChecked isn't a toggle
        });
        row.addView(sw); card.addView(row);

        // Hidden until `syncNotif` finds notifications wanted but not allowed by the system.
        notifHint = U.text(act, "", 13, U.WARN, true); notifHint.setLineSpacing(0, 1.2f);
        notifHint.setVisibility(View.GONE);
        notifHint.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);   // surfaces after the toggle acts
        U.add(card, notifHint, 6);
        syncNotif();

        TextView hint = U.text(act, "Neue Neuigkeiten und Specials meldet dir die App, sobald sie da sind.", 13, U.MUTED, false);
        hint.setLineSpacing(0, 1.2f); U.add(card, hint, 6);

        View line = new View(act); line.setBackgroundColor(U.LINE2); U.add(card, line, 12);
        // Replaces the height that `U.add` set, with at least 1px so the divider never vanishes on
        // low densities.
        line.getLayoutParams().height = Math.max(1, U.dp(act, 1));

        // `topicRow` appends to this list, so clearing it keeps switches from an earlier build out
        // of `enableTopics`.
        topics.clear();
        U.add(card, topicRow("Neuigkeiten", Prefs.topic(act, "news"), on -> Prefs.setTopic(act, "news", on)), 4);
        U.add(card, topicRow("Specials", Prefs.topic(act, "specials"), on -> Prefs.setTopic(act, "specials", on)), 0);
        // The Absagen topic appears only when `Prefs.hasArt` is true, so the card shows three or
        // four topic rows.
        if (Prefs.hasArt(act))
            U.add(card, topicRow("Absagen", Prefs.topic(act, "absage"), on -> Prefs.setTopic(act, "absage", on)), 0);
        // Changing the reminder also calls `PollJob.sync`, so the stored choice reaches the
        // polling job.
        U.add(card, topicRow("Erinnerung am Donnerstag (Morgen ist Between)", Prefs.remind(act), on -> {
            Prefs.setRemind(act, on);
            PollJob.sync(act);
        }), 0);
        // Gates the freshly built topics by whatever state `syncNotif` gave the master switch.
        enableTopics(notifSwitch.isChecked());
        U.add(box, card, 12);
        notifCard = card;
    }

    /** Subscriptions follow the master notification switch: greyed out and disabled while it is off. */
    private void enableTopics(boolean on) {
        for (Switch t : topics) { t.setEnabled(on); t.setAlpha(on ? 1f : 0.5f); }
    }

    private void buildFavs() {
        LinearLayout card = U.card(act);
        favsTitle = heading("Gemerkt"); card.addView(favsTitle);
        favsBox = new LinearLayout(act); favsBox.setOrientation(LinearLayout.VERTICAL);
        U.add(card, favsBox, 6);
        // Fills the list right away, either with rows or with the empty-state text.
        U.add(box, card, 12); refreshFavs();
    }

    private void buildAntrag() {
        LinearLayout card = U.card(act); card.addView(heading("Anträge"));
        U.add(card, U.text(act, "Raum, Feier oder Aktion anfragen – in drei kurzen Schritten direkt hier in der App.", 13, U.MUTED, false), 6);
        U.add(card, U.primary(act, "Antrag stellen", U.PURPLE, v -> Antrag.show(act)), 12);
        U.add(box, card, 12);
    }

    /** Scroll the page to the Ideen board card. */
    void scrollToIdeas() {
        if (tafel == null) return;
        page.box.postDelayed(() -> page.scroll.smoothScrollTo(0,
                Math.max(0, page.topOf(tafel.card) - U.hdrMin(act) - U.dp(act, 12))),
                350L);
    }

    /** Build the slideshow once, when the first non-empty URL list arrives. */
    private void showGallery(List<String> urls) {
        // The slideshow is built at most once, and an empty list leaves the gallery area hidden.
        if (galShown || urls.isEmpty() || galBox == null) return;
        galShown = true;
        // Passes a check that returns true while the activity is covered or the page is not
        // showing, which the slideshow can query.
        View s = Galerie.slideshow(act, urls, () -> act.covered() || !page.showing());
        galBox.addView(s, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        galBox.setVisibility(View.VISIBLE);
        Anim.fadeUp(s);
    }

    private Switch topicRow(String label, boolean on, Consumer<Boolean> change) {
        Switch s = new Switch(act); s.setText(label); s.setTextSize(14);
        s.setTextColor(U.TEXT); U.font(s, false, U.W_SEMIBOLD);
        s.setMinHeight(U.dp(act, 48));
        U.styleSwitch(s);
        // `setChecked` runs before the listener is attached, so setting the initial state does not
        // call `change`.
        s.setChecked(on); topics.add(s); s.setOnCheckedChangeListener((b, v) -> change.accept(v)); return s;
    }

    /** Reflect the real state: the switch shows "on" only if we're ON *and* allow notifications. */
    void syncNotif() {
        // Returns while the switch has not been built yet.
        if (notifSwitch == null) return;
        boolean wanted = Prefs.notif(act), allowed = Notifier.allowed(act);
        // The switch shows "on" only when notifications are both wanted and allowed; `syncing`
        // keeps this from counting as a toggle.
        syncing = true; notifSwitch.setChecked(wanted && allowed); syncing = false;
        bell.setColorFilter(wanted && allowed ? U.WARN : U.DIM);
        enableTopics(wanted && allowed);
        // Example: wanted = true and allowed = false leaves the switch off and the topics greyed
        // out, and shows the hint.
        if (wanted && !allowed) {
            notifHint.setText("In den Android-Einstellungen sind Mitteilungen für Between aus. Schalte sie hier wieder ein, dann zeigen wir dir den Weg.");
            notifHint.setVisibility(View.VISIBLE);
        } else notifHint.setVisibility(View.GONE);
    }
    ListCard list(String path) { return publicLists.list(path); }


    /** Saved items, re-read from Prefs; rebuilt only when they changed. */
    void refreshFavs() {
        List<JSONObject> favs = Prefs.favs(act);
        // The list's string form serves as a change signature, so unchanged favorites skip the
        // view rebuild.
        String sig = favs.toString();
        if (sig.equals(favsShown)) return;
        favsShown = sig; favsBox.removeAllViews();
        // Three saved items give "Gemerkt (3)"; an empty list gives plain "Gemerkt".
        favsTitle.setText(favs.isEmpty() ? "Gemerkt" : "Gemerkt (" + favs.size() + ")");
        if (favs.isEmpty()) {
            U.add(favsBox, U.text(act, "Noch nichts gemerkt. Tippe bei News und Specials auf den Stern.", 13, U.MUTED, false), 0);
            return;
        }
        for (int i = 0; i < favs.size(); i++) {
            final JSONObject fav = favs.get(i);
            LinearLayout row = new LinearLayout(act); row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackground(U.framed(act, U.dark ? U.SURFACE2 : U.BG, 14, U.LINE));
            row.setPadding(U.dp(act, 14), U.dp(act, 8), U.dp(act, 4), U.dp(act, 8));
            // Items without a stored color fall back to the first brand color.
            int color = fav.optInt("color", U.BRAND[0]);
            View bar = new View(act); bar.setBackground(U.box(act, color, U.R_PILL));
            row.addView(bar, new LinearLayout.LayoutParams(U.dp(act, 4), U.dp(act, 34)));
            LinearLayout col = new LinearLayout(act); col.setOrientation(LinearLayout.VERTICAL);
            TextView title = U.text(act, fav.optString("title"), 15, U.TEXT, true);
            // one line, so a long heading can't blow up the row
            title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END);
            col.addView(title);
            // A `table` of "specials" gives "Special", anything else gives "News"; a non-empty
            // date is appended after " · ".
            String sub = (fav.optString("table").equals("specials") ? "Special" : "News")
                    + (fav.optString("date").isEmpty() ? "" : " · " + fav.optString("date"));
            col.addView(U.caption(act, sub));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            cp.leftMargin = U.dp(act, 12); row.addView(col, cp);
            ImageView star = new ImageView(act); star.setImageResource(R.drawable.ic_star);
            star.setColorFilter(U.WARN); star.setContentDescription("Nicht mehr merken: " + fav.optString("title"));
            int pd = U.dp(act, 12); star.setPadding(pd, pd, pd, pd);
            // Clears the favorite by its key, then `refreshFavs` rebuilds the list because the
            // signature has changed.
            star.setOnClickListener(v -> { Prefs.setFav(act, fav.optString("key"), null); act.snack("Nicht mehr gemerkt"); refreshFavs(); });
            row.addView(star, new LinearLayout.LayoutParams(U.dp(act, 48), U.dp(act, 48)));
            // Opens the detail view from this row, with the item's color, date, title and text.
            row.setOnClickListener(v -> Detail.open(act, row, color, fav.optString("date"), fav.optString("title"), fav.optString("text"), fav.optString("table").equals("specials")));
            U.add(favsBox, row, 8);
        }
    }

    /** Play the ring animation on the bell. */
    void ring() { Anim.ring(bell); }
}

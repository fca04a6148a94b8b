/*
 * Loads one JSON array from /api/<table>.php and rebuilds the page from it each time a result
 * arrives. A render first adds an offline or online banner, then either an empty message or one
 * card per item (date pill, NEU tag, favourite star, preview), and for the specials table a
 * horizontal story row that is inserted at the top afterwards. A single pendingStory runnable,
 * posted on box, is shared by the story taps and is cancelled on hide, dispose, re-render and each
 * new tap. Results from the network source pass the highest id to Notifier.markSeen and
 * act.seenTab, both in render and in unchanged. The Start helper exists only for the news table;
 * it is loaded with the page and refreshed whenever a favourite changes.
 */
package de.ralnetix.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Liste für News und Specials: Laden → Banner → Story-Leiste (nur Specials)
 * → Karten mit Favoriten-Stern → Detail.
 */
class FeedPage extends Page {
    private static final int RING = 2;
    /**
     * The table name is used in the request path, in favourite keys such as "news:42", and in the
     * seen markers.
     */
    private final String table;
    private final String empty;
    final Start start; // nur im News-Tab
    FeedPage(MainActivity activity, String t, String emptyText) {
        super(activity);
        table = t;
        empty = emptyText;
        // Calling t.equals needs t to be non-null; every other use of start checks it for null
        // first.
        start = t.equals("news") ? new Start(activity, this) : null;
    }

    @Override
    void load() {
        super.load();
        if (start != null) start.load();
        get("/api/" + table + ".php", (json, source) -> {
            if (!alive()) return;
            render(json, source);
        }, e -> {
            if (alive()) error(e);
        });
    }

    /**
     * A timestamp of 0 or less never counts as new. Example: an item created three days earlier is
     * 259,200,000 ms old, below the 604,800,000 ms limit, so it is new unless Prefs already has it
     * as seen.
     */
    static boolean isNew(Context c, String table, JSONObject o, long now) {
        long ts = U.parseDate(o.optString("created_at"));
        // neu: jünger als sieben Tage und noch nicht geöffnet
        return ts > 0 && now - ts < 7L * 86400000L && !Prefs.itemSeen(c, table, o.optInt("id"));
    }

    @Override
    void onShow() {
        if (start != null) start.onShow();
    }

    @Override
    void onHide() {
        // Dropping the delayed story opening keeps a detail view from opening over a page that is
        // no longer shown.
        cancelStory();
    }

    @Override
    void onDispose() {
        super.onDispose();
        cancelStory();
        if (start != null) start.dispose();
    }

    @Override
    void unchanged(String json, int source) {
        super.unchanged(json, source);
        // Only SRC_NET updates the seen markers, so offline or other sources never advance the
        // newest id. The highest id is used rather than the first element's, so the order of the
        // array does not matter.
        if (source != Api.SRC_NET) return;
        try {
            JSONArray arr = new JSONArray(json);
            int newest = 0;
            for (int i = 0; i < arr.length(); i++)
                newest = Math.max(newest, arr.getJSONObject(i).optInt("id"));
            Notifier.markSeen(act, table, newest);
            act.seenTab(table, newest);
        } catch (JSONException ignored) {
        }
    }

    private Runnable pendingStory;

    private void cancelStory() {
        // The runnable was posted through box.postDelayed, so it must be removed from box as well.
        if (pendingStory != null) box.removeCallbacks(pendingStory);
        pendingStory = null;
    }

    private void render(String body, int source) {
        cancelStory(); // ausstehende Story-Öffnung verwerfen
        clear();
        // animIn is read once, so every card in this pass makes the same choice about stagger and
        // fade.
        boolean anim = animIn;
        if (source == Api.SRC_OFFLINE) offlineBanner();
        else if (source == Api.SRC_NET) online();
        try {
            JSONArray arr = new JSONArray(body);
            if (arr.length() == 0) {
                emptyBox(empty);
                return;
            }
            long now = System.currentTimeMillis();
            // blinks is post-incremented, so values 0, 1 and 2 pass the test and only the first
            // three fresh tags pulse.
            int newest = 0, blinks = 0; // höchstens drei NEU-Schilder pulsieren
            boolean isSpecial = table.equals("specials");
            List<View> cardViews = new ArrayList<>();
            List<JSONObject> items = new ArrayList<>();
            // A non-null storyRow also serves as the specials flag later on, both for the first
            // card's margin and for building the stories.
            LinearLayout storyRow = isSpecial ? new LinearLayout(act) : null;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                int id = o.optInt("id");
                newest = Math.max(newest, id);
                long ts = U.parseDate(o.optString("created_at"));
                boolean fresh = isNew(act, table, o, now);
                int brand = U.brand(id);

                LinearLayout card = U.card(act);
                stripe(card, brand);
                // Kopfzeile: Datum + Favoriten-Stern rechts
                LinearLayout head = new LinearLayout(act);
                head.setOrientation(LinearLayout.HORIZONTAL);
                if (ts > 0)
                    head.addView(datePill(U.fmtDate(ts), brand));
                TextView tag = null;
                if (fresh) {
                    tag = U.text(act, "NEU", 11f, U.ON_COLOR,
                            false);
                    tag.setTypeface(U.face(act, false, U.W_EXTRABOLD));
                    tag.setLetterSpacing(0.08f);
                    tag.setBackground(U.box(act, U.GREEN, U.R_PILL));
                    tag.setPadding(U.dp(act, 8), U.dp(act, 3), U.dp(act, 8),
                            U.dp(act, 3));
                    LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(-2, -2);
                    fp.leftMargin = U.dp(act, 8);
                    head.addView(tag, fp);
                    if (blinks++ < 3) Anim.pulse(tag);
                }
                head.setGravity(Gravity.CENTER_VERTICAL);

                // One key per table and id lets the same id exist in both tables without a clash.
                String favKey = table + ":" + id;
                JSONObject favPayload = new JSONObject();
                try {
                    favPayload.put("table", table);
                    favPayload.put("title", o.optString("title"));
                    favPayload.put("text", o.optString("text"));
                    favPayload.put("date", U.fmtDate(ts));
                    favPayload.put("color", brand);
                } catch (JSONException ignored) {
                }
                // This zero-width spacer has weight 1, so it takes the free width and pushes the
                // star to the right edge.
                head.addView(new View(act), new LinearLayout.LayoutParams(0, 1, 1));
                ImageView star = new ImageView(act);
                // A one-element array lets the click lambda flip the state that it captured.
                final boolean[] on = {Prefs.isFav(act, favKey)};
                showStar(star, on[0]);
                int sp = U.dp(act, 12);
                star.setPadding(sp, sp, sp, sp);
                LinearLayout.LayoutParams stp = new LinearLayout.LayoutParams(
                        U.dp(act, 48), U.dp(act, 48));
                // With negative margins the 48dp star takes only 18dp of the header's height (48 −
                // 15 − 15) and reaches 13dp past the right edge, so the touch target stays large
                // without making the header taller.
                stp.topMargin = -U.dp(act, 15);
                stp.bottomMargin = -U.dp(act, 15);
                stp.rightMargin = -U.dp(act, 13);
                head.addView(star, stp);
                // Umschalten mit kurzer Pop-Animation
                star.setOnClickListener(v -> {
                    // The state is flipped before the payload is stamped. If put fails, the state
                    // is flipped back and nothing is stored.
                    on[0] = !on[0];
                    try {
                        favPayload.put("ts", System.currentTimeMillis());
                    } catch (JSONException ignored) {
                        on[0] = !on[0]; // Zustand zurücksetzen
                        return;
                    }
                    // The payload is passed when the star is on and null when it is off. Start is
                    // told afterwards so its favourites match.
                    Prefs.setFav(act, favKey, on[0] ? favPayload : null);
                    if (start != null) start.refreshFavs();
                    showStar(star, on[0]);
                    star.setScaleX(0.4f);
                    star.setScaleY(0.4f);
                    star.animate().scaleX(1).scaleY(1).setStartDelay(0)
                            .setDuration(320).setInterpolator(Anim.POP).start();
                    if (on[0]) U.haptic(star, U.H_CONFIRM);
                    act.snack(on[0] ? "Gemerkt \u2013 zu finden auf Start unter \u201eF\u00fcr dich\u201c" :
                            "Nicht mehr gemerkt");
                });
                card.addView(head);

                TextView title = U.display(act, o.optString("title"), 20, U.TEXT);
                U.add(card, title, 12);
                TextView prev = U.body(act, o.optString("text"));
                // Zeilenlimit wächst mit der Schriftgröße
                prev.setMaxLines(4 + Math.round((U.fontGrow(act) - 1) * 7));
                prev.setEllipsize(TextUtils.TruncateAt.END);
                U.add(card, prev, 8);
                // Erste Karte, wenn neu: mit umlaufendem Rand
                View entry = card;
                // Only a fresh first card is wrapped. The wrapper then becomes the view that is
                // added to box, animated, used as the Detail anchor and used as the story scroll
                // target.
                if (i == 0 && fresh) {
                    card.setBackground(U.box(act, U.SURFACE, 16));
                    RotBorder glow = new RotBorder(act, 18, RING);
                    glow.addView(card, new FrameLayout.LayoutParams(-1, -2));
                    entry = glow;
                }
                final View tap = entry;
                final TextView newTag = tag;
                card.setOnClickListener(v -> {
                    // Once the item is marked, isNew returns false for it on the next render.
                    Prefs.markItem(act, table, id); // jetzt ist es gesehen
                    // NEU-Schild nach kurzer Verzögerung entfernen
                    if (newTag != null && newTag.getParent() instanceof ViewGroup)
                        newTag.postDelayed(() -> {
                            // The parent is checked again after the 450 ms delay because a
                            // re-render in the meantime may already have detached the tag.
                            if (newTag.getParent() instanceof ViewGroup)
                                ((ViewGroup) newTag.getParent()).removeView(newTag);
                        }, 450);
                    Detail.open(act, tap, brand, U.fmtDate(ts),
                            o.optString("title"), o.optString("text"), isSpecial,
                            favKey, favPayload);
                });
                cardViews.add(entry);
                items.add(o);
                // The first entry gets 14 when the story row will sit above it and 0 otherwise;
                // each later card gets 12.
                U.add(box, entry, i == 0 ? (storyRow != null ? 14 : 0) : 12);
                if (anim) Anim.staggerIn(entry, i);
            }
            if (storyRow != null) buildStories(storyRow, items, cardViews, now);
            // Only network data advances the seen markers, just as in unchanged.
            if (source == Api.SRC_NET) {
                Notifier.markSeen(act, table, newest);
                act.seenTab(table, newest);
            }
        } catch (JSONException e) {
            // A parse error at any item ends the loop and shows this message instead of the story
            // row.
            info("Die Daten konnten nicht gelesen werden.");
        }
    }

    /** Farbiger Streifen am Anfangsrand der Karte */
    static void stripe(View card, int brand) {
        GradientDrawable bar = new GradientDrawable();
        bar.setColor(brand);
        LayerDrawable striped = new LayerDrawable(new Drawable[]{bar});
        // The single layer is pinned to the start edge, fills the height, and is 4dp wide.
        // Clipping to the outline cuts the stripe to the card's shape.
        striped.setLayerGravity(0, Gravity.START | Gravity.FILL_VERTICAL);
        striped.setLayerWidth(0, U.dp(card.getContext(), 4));
        card.setForeground(striped);
        card.setClipToOutline(true);
    }

    TextView datePill(String when, int brand) {
        TextView pill = U.text(act, when, 12, U.brandText(brand), false);
        pill.setTypeface(U.face(act, false, U.W_EXTRABOLD));
        // In dark mode the alpha is U.TINT; otherwise it is 31.
        pill.setBackground(U.box(act, U.alpha(brand, U.dark ? U.TINT : 31), U.R_PILL));
        pill.setPadding(U.dp(act, 10), U.dp(act, 4),
                U.dp(act, 10), U.dp(act, 4));
        return pill;
    }

    private void emptyBox(String text) {
        TextView msg = U.text(act, text, 15, U.MUTED, false);
        msg.setGravity(Gravity.CENTER);
        msg.setLineSpacing(0, 1.2f);
        GradientDrawable border = U.box(act, 0x00000000, 18);
        // The stroke is 1.5dp wide and drawn with 6dp dashes and 5dp gaps.
        border.setStroke(U.dp(act, 1.5f), U.LINE3,
                U.dp(act, 6), U.dp(act, 5));
        msg.setBackground(border);
        int p = U.dp(act, 24);
        msg.setPadding(p, p, p, p);
        U.add(box, msg, 4);
    }

    private static void showStar(ImageView star, boolean on) {
        star.setImageResource(on ? R.drawable.ic_star : R.drawable.ic_star_outline);
        star.setColorFilter(on ? U.WARN : U.DIM);
        star.setSelected(on);
        // The description is set so that accessibility services announce the on or off state of
        // the star.
        U.state(star, "Merken", on ? "gemerkt" : "nicht gemerkt");
    }

    /**
     * Waagrechte Story-Leiste mit bis zu zehn Einträgen. Tippen markiert die
     * Story als gesehen, scrollt zur Karte und öffnet den Eintrag.
     */
    private void buildStories(LinearLayout row, List<JSONObject> items,
            List<View> cards, long now) {
        HScroll hs = new HScroll(act);
        row.setOrientation(LinearLayout.HORIZONTAL);
        hs.addView(row);
        // Stories follow the array order and stop after ten, so index i here matches index i in
        // cards and items.
        int max = Math.min(items.size(), 10);
        for (int i = 0; i < max; i++) {
            final JSONObject o = items.get(i);
            final int idx = i;
            final int id = o.optInt("id");
            final String label = o.optString("title").trim();
            // Example: the title "  special" becomes "S", and an empty or blank title becomes "?".
            String initial = label.isEmpty() ? "?" : label.substring(0, 1).toUpperCase(Locale.GERMANY);
            long ts = U.parseDate(o.optString("created_at"));
            // Für die Story-Leiste gilt ein längeres Fenster (30 Tage) als für das NEU-Schild.
            boolean recent = ts == 0 || now - ts < 30L * 86400000L;
            boolean fresh = recent && !Prefs.storySeen(act, id);

            LinearLayout col = new LinearLayout(act);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setGravity(Gravity.CENTER_HORIZONTAL);
            StoryRing ring = new StoryRing(act, initial, U.brand(id), fresh);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                    U.dp(act, 64), U.dp(act, 64));
            rp.gravity = Gravity.CENTER_HORIZONTAL;
            col.addView(ring, rp);

            // A zero-width space after each hyphen lets the two-line caption break there.
            TextView cap = U.text(act, label.replace("-", "-\u200b"), 11, U.MUTED, false);
            cap.setTypeface(U.face(act, false, U.W_SEMIBOLD));
            cap.setMaxLines(2);
            cap.setEllipsize(TextUtils.TruncateAt.END);
            cap.setGravity(Gravity.CENTER);
            cap.setLineSpacing(0, 1.05f);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                    U.dp(act, 76), LinearLayout.LayoutParams.WRAP_CONTENT);
            cp.topMargin = U.dp(act, 6);
            col.addView(cap, cp);

            col.setContentDescription("Story: " + label + (fresh ? ", neu" : ""));
            col.setOnClickListener(v -> {
                Prefs.markStory(act, id);
                ring.setSeen();
                col.setContentDescription("Story: " + label);
                // idx works as a card index because cards and items were filled together, in the
                // same loop and order.
                View target = cards.get(idx);
                // Sicherheitsrand, damit die Kopfzeile nicht direkt am Rand klebt
                int pad = U.dp(act, 12);
                // Example: a card at y = 900, a header minimum of 56 and 12dp of padding scroll to
                // 832. The result is clamped at 0 for cards near the top.
                scroll.smoothScrollTo(0, Math.max(0, topOf(target) - U.hdrMin(act) - pad));
                cancelStory();
                // The opening waits 420 ms for the scroll. The runnable clears pendingStory first,
                // then checks again that the page is alive and showing and that the card is still
                // attached, because a hide or re-render may happen in between.
                pendingStory = () -> { // erst scrollen, dann öffnen
                    pendingStory = null;
                    if (!alive() || !showing() || !target.isAttachedToWindow()) return;
                    JSONObject e = items.get(idx);
                    long ets = U.parseDate(e.optString("created_at"));
                    Detail.open(act, target, U.brand(e.optInt("id")), U.fmtDate(ets),
                            e.optString("title"), e.optString("text"), true);
                };
                box.postDelayed(pendingStory, 420);
            });
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            sp.rightMargin = U.dp(act, 8);
            row.addView(col, sp);
        }
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Nach einem Banner (TextView an erster Stelle) einfügen, sonst ganz oben
        int at = box.getChildCount() > 0 && box.getChildAt(0) instanceof TextView ? 1 : 0;
        // The row is built after all cards, so inserting it by index puts it above the first card.
        box.addView(hs, at, bp);
        // The row fades in only when the page itself is animating in.
        if (!animIn) return;
        Anim.fadeUp(hs);
    }
}

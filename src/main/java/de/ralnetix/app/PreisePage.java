package de.ralnetix.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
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
 * Snackpreise, with photos. A grid of products, photo on top and name beneath,
 * two tiles per row, three on a wide screen. Tap a product for the bigger picture
 * with ingredients and notes. Category chips pick a section, "Alle" shows them
 * all. Data is the "preise" list out of content.php (bundled preise.json as
 * fallback), prices shown as EUR.
 */

class PreisePage extends Page {
    /**
     * Shown as the fallback under the grid and in the detail sheet when the site text "t:preise:4"
     * is not set.
     */
    static final String NOTE = "Zutaten und Allergene nach Herstellerangaben. Maßgeblich ist immer die Verpackung.";

    private static final int TS_NAME = 26;

    private HScroll hs;
    private final List<TextView> chips = new ArrayList<>();
    private List<String> cats = new ArrayList<>();
    private LinearLayout listBox;
    private int selected;

    interface Items { void got(JSONArray items, boolean cached, Api.Err e); }

    /** the bundled list, the fallback when the server has none or is unreachable */
    static JSONArray defaults(Context c) {
        // A broken asset yields an empty list rather than an exception, so the page renders with
        // only the "Alle" chip and no tiles.
        try { return new JSONArray(U.readAsset(c, "preise.json")); }
        catch (JSONException e) { return new JSONArray(); }
    }
    /** the server list out of content.php, or null if the server has none */
    static JSONArray fromContent(String body) {
        try {
            // The "preise" entry is itself a JSON string holding an array, so it is parsed a
            // second time below.
            String s = new JSONObject(body).optString("preise", "");
            if (s.isEmpty()) return null;
            JSONArray a = new JSONArray(s);
            // An empty server array counts as "none", so the bundled list is used instead of an
            // empty grid.
            return a.length() > 0 ? a : null;
        } catch (JSONException e) { return null; }
    }
    /** one prices load with its fallbacks */
    static void loadItems(MainActivity act, long reuseMs, Items cb) {
        Api.get(act, "/api/content.php", reuseMs, (j, src) -> {
            JSONArray a = fromContent(j);
            // SRC_OFFLINE is passed on as the cached flag, which makes load() show the offline
            // banner.
            cb.got(a != null ? a : defaults(act), src == Api.SRC_OFFLINE, null);
        }, e -> cb.got(defaults(act), false, e));
    }
    /** EUR, "kostenlos" when it costs nothing */
    static String eur(double v) { return v == 0 ? "kostenlos" : String.format(Locale.GERMANY, "%.2f €", v); }

    /** an item shown without a shop price */
    static boolean noPrice(JSONObject p) { return p.optBoolean("ohne_preis"); }

    /** price tag for a product, or a quiet label for an item without a price */
    static TextView tag(Context c, JSONObject p, float sp) {
        if (!noPrice(p)) return U.priceTag(c, p.optDouble("preis", 0), sp);
        // Built with the dummy price 1 only to get the tag's shape; the text and background are
        // replaced right after.
        TextView t = U.priceTag(c, 1, sp);   // base layout, then recolor
        t.setText("Zum Spielen");
        t.setBackground(U.box(c, U.BLUE, U.R_PILL));
        return t;
    }

    private JSONArray items = new JSONArray();
    private String filter = "Alle";     // active category, "Alle" = everything
    private JSONObject content = new JSONObject();   // the editable site texts

    PreisePage(MainActivity act) { super(act); }

    @Override void load() {
        super.load();
        // site texts for the header, the allergy note and the detail sheets
        Inhalte.load(act, (c, net) -> content = c);
        loadItems(act, act.reuseMs(), (j, cached, e) -> {
            // The page may have been left while the request ran; building views then would target
            // a dead page.
            if (!alive()) return;
            items = j; if (cached || (e != null && e.network())) offlineBanner(); else online();
            render();
        });
    }

    private void render() {
        clear();
        // animIn is read once here, before the grid is built, so all tiles of this pass agree on
        // animating.
        boolean anim = animIn;

        // categories present in the data, "Alle" stays first
        List<String> cats = new ArrayList<>();
        cats.add("Alle");
        for (int i = 0; i < items.length(); i++) {
            JSONObject p = items.optJSONObject(i); if (p == null) continue;
            String kat = kat(p);
            // Categories keep their first-seen order in the data; duplicates are skipped with a
            // linear search, fine for short lists.
            if (!cats.contains(kat)) cats.add(kat);
        }
        this.cats = cats;
        if (!cats.contains(filter)) filter = "Alle";   // category vanished, back to everything
        // Always found, because filter was reset to "Alle" above when missing, so selected is
        // never -1.
        selected = cats.indexOf(filter);

        TextView intro = U.text(act, "", 15, U.MUTED, false);
        intro.setLineSpacing(0, 1.2f);
        Inhalte.set(intro, Inhalte.t(act, content, "t:preise:3",
                "Tippe auf ein Produkt, um Bild, Inhaltsstoffe und Preis zu sehen."));
        U.add(box, intro, 0);

        // category pills, horizontally scrollable (one row), each with a count
        chips.clear();
        hs = new HScroll(act); hs.setClipToPadding(false);
        LinearLayout lb = new LinearLayout(act); lb.setOrientation(LinearLayout.HORIZONTAL);
        for (int b = 0; b < cats.size(); b++) {
            final int idx = b;
            // The count is recomputed per chip by scanning all items, O(categories × items).
            int n = count(cats.get(b));
            TextView tb = U.chip(act, chipLabel(cats.get(b), n, b == selected), false, U.YELLOW);
            tb.setMinHeight(U.dp(act, 48));
            U.chip(tb, b == selected, U.YELLOW);
            tb.setContentDescription(cats.get(b) + ", " + n + (n == 1 ? " Produkt" : " Produkte"));
            tb.setOnClickListener(v -> {
                // Tapping the active chip again does nothing, so the grid is not rebuilt or
                // re-animated.
                if (idx == selected) return;
                selected = idx; filter = cats.get(idx);
                for (int k = 0; k < chips.size(); k++) {
                    TextView c = chips.get(k);
                    // Every label is rebuilt because the count's color depends on whether that
                    // chip is active.
                    c.setText(chipLabel(cats.get(k), count(cats.get(k)), k == idx));
                    U.chip(c, k == idx, U.YELLOW);
                }
                // haptic and a bounce on the chip, then scroll it into view
                U.haptic(v, U.H_TICK);
                Anim.bounce(v);
                // Leaves 48dp of the previous chip visible left of the tapped one; clamped to 0
                // for the first chips.
                hs.smoothScrollTo(Math.max(0, v.getLeft() - U.dp(act, 48)), 0);
                // Animated but not a first load, so tiles stagger in while the price pop is
                // skipped.
                fillList(true, false);
            });
            chips.add(tb);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (b > 0) cp.leftMargin = U.dp(act, 8);
            lb.addView(tb, cp);
        }
        hs.addView(lb);
        // cats always holds "Alle", so size 2 means a single real category, where the chips would
        // be redundant.
        if (cats.size() > 2) U.add(box, hs, 16);   // only split when there is more than one category

        listBox = new LinearLayout(act); listBox.setOrientation(LinearLayout.VERTICAL);
        U.add(box, listBox, 0);
        fillList(anim, true);

        TextView hint = U.caption(act, "");
        Inhalte.set(hint, Inhalte.t(act, content, "t:preise:4", NOTE));
        hint.setTextColor(U.MUTED);
        hint.setLineSpacing(0, 1.2f);
        U.add(box, hint, 28);
    }

    /** category pill label: name big, count right behind it small and a shade softer */
    private static CharSequence chipLabel(String name, int n, boolean on) {
        // Two spaces keep the count visually apart; the count spans start at name.length(), which
        // also covers those spaces.
        SpannableString s = new SpannableString(name + "  " + n);
        int from = name.length();
        s.setSpan(new RelativeSizeSpan(0.8f), from, s.length(), 0);
        // Dark translucent ink on the active chip, the theme's dim color on the others.
        int dim = on ? 0x99141414 : U.DIM;
        s.setSpan(new ForegroundColorSpan(dim), from, s.length(), 0);
        return s;
    }

    /** the items category, anything without one is "Sonstiges" */
    private static String kat(JSONObject p) {
        String k = p.optString("kat", "").trim();
        // A blank or whitespace-only "kat" falls into "Sonstiges", the same key used by render()
        // and fillList().
        return k.isEmpty() ? "Sonstiges" : k;
    }

    /** how many items sit in a category ("Alle" counts everything) */
    private int count(String cat) {
        int n = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject p = items.optJSONObject(i); if (p == null) continue;
            if (cat.equals("Alle") || cat.equals(kat(p))) n++;
        }
        return n;
    }

    /** fill the product grid for the active filter, tiles cascade in on a page load */
    private void fillList(boolean anim, boolean first) {
        listBox.removeAllViews();
        int shown = 0;
        // under "Alle" every category gets a small headline over its items
        boolean heads = filter.equals("Alle") && cats.size() > 2;
        int gap = U.dp(act, 12);
        // Width is capped at 640dp and 32dp of side padding subtracted, e.g. 600dp screen → 568 →
        // three tiles, 411dp → 379 → two.
        int screenW = Math.min(act.getResources().getConfiguration().screenWidthDp, Chrome.MAX_W) - 32;
        int per = screenW >= 520 ? 3 : 2;   // three tiles per row on a wide screen, else two
        // Starts at 1 to skip "Alle"; under "Alle" every real category is walked in chip order.
        for (int ci = 1; ci < cats.size(); ci++) {
            String cat = cats.get(ci);
            if (!filter.equals("Alle") && !filter.equals(cat)) continue;
            if (heads) U.add(listBox,
                    U.display(act, cat, 22, U.TEXT), shown == 0 ? 24 : 28);
            LinearLayout row = null; int col = 0; boolean firstRow = true;
            for (int i = 0; i < items.length(); i++) {
                JSONObject p = items.optJSONObject(i); if (p == null) continue;
                if (!cat.equals(kat(p))) continue;
                if (row == null || col == per) {
                    row = new LinearLayout(act); row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setBaselineAligned(false);
                    // The first row gets 16dp when there is no heading above it, otherwise rows
                    // sit 12dp apart.
                    U.add(listBox, row, firstRow && !heads ? 16 : 12);
                    firstRow = false; col = 0;
                }
                TextView pr = tag(act, p, 15);
                View card = productTile(p, pr);
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                if (col > 0) cp.leftMargin = gap;
                row.addView(card, cp); col++;
                if (anim) {
                    Anim.staggerIn(card, shown);   // stagger cascade for the grid
                    // The pop waits for the intro, then 45ms per tile, capped after six so late
                    // tiles don't lag far behind.
                    if (first) Anim.pop(pr, Intro.holdMs() + 200 + Math.min(shown, Anim.STAGGER_MAX) * Anim.STAGGER);
                }
                shown++;
            }
            // empty spacers keep the last row's tiles at the same width
            while (row != null && col < per) {
                // Spacers share the row weight like tiles, so e.g. one item in a row of three
                // stays one third wide.
                LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, 1, 1f);
                sp.leftMargin = gap;
                row.addView(new View(act), sp); col++;
            }
        }
    }

    /**
     * Bild-Kachel: ein Feld im Seitenverhaeltnis ratio mit gelbem Schein hinter
     * dem Bild. Die Kachel selbst ist fuer Bedienhilfen ausgeblendet.
     */
    static FrameLayout thumb(Context c, String bild, float ratio, int padDp, float radiusDp) {
        return thumb(c, bild, ratio, padDp, radiusDp, 0);
    }

    /**
     * maxHeightDp, when above 0, caps the resulting height in dp.
     */
    static FrameLayout thumb(Context c, String bild, float ratio, int padDp, float radiusDp, int maxHeightDp) {
        final int maxPx = maxHeightDp > 0 ? U.dp(c, maxHeightDp) : Integer.MAX_VALUE;
        FrameLayout f = new FrameLayout(c) {
            @Override protected void onMeasure(int wSpec, int hSpec) {
                int w = MeasureSpec.getSize(wSpec);
                // Height follows the width, e.g. 250px wide at 25/22 → 220px, then capped by
                // maxPx.
                int h = Math.round(w / ratio);
                super.onMeasure(wSpec, MeasureSpec.makeMeasureSpec(Math.min(maxPx, h), MeasureSpec.EXACTLY));
            }
        };
        GradientDrawable glow = new GradientDrawable();   // radius bound to the view width in the listener
        glow.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        glow.setColors(new int[]{
                U.alpha(U.YELLOW, U.dark ? 41 : 61),
                U.alpha(U.YELLOW, 0)});
        glow.setGradientCenter(0.5f, 0.6f);   // a bit below center
        LayerDrawable bg = new LayerDrawable(new Drawable[]{
                U.box(c, U.SURFACE2, radiusDp), glow});
        f.setBackground(bg);
        f.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            // Only on a width change, since the gradient radius is in pixels and must track the
            // view size.
            if (r - l != orr - ol) glow.setGradientRadius((r - l) * 0.7f);   // reach of 70 percent width
        });
        // Clipping is needed so the photo respects the rounded corners; a radius of 0 needs none.
        f.setClipToOutline(radiusDp > 0);
        f.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // An empty "bild" leaves just the glow background, with no image view.
        if (!bild.isEmpty()) {
            ImageView iv = new ImageView(c); iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            int pad = U.dp(c, padDp); iv.setPadding(pad, pad, pad, pad);
            f.addView(iv, new FrameLayout.LayoutParams(-1, -1));
            Img.load(iv, bild);
        }
        return f;
    }

    /** one product tile: photo on top, name and price below */
    private View productTile(final JSONObject p, TextView pr) {
        final String kat = kat(p);
        LinearLayout card = new LinearLayout(act); card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(U.framed(act,
                U.SURFACE, 18, U.dark ? U.LINE : U.GLASS_LINE));
        card.setClipToOutline(true);   // photo corners follow the card

        card.addView(thumb(act, p.optString("bild", ""), 25f / 22f, 12, 0),
                new LinearLayout.LayoutParams(-1, -2));   // top, full card width

        LinearLayout info = new LinearLayout(act); info.setOrientation(LinearLayout.VERTICAL);
        int p2 = U.dp(act, 14); info.setPadding(p2, U.dp(act, 12), p2, p2);
        TextView name = U.text(act, p.optString("name"), 15, U.TEXT, true);
        name.setLineSpacing(0, 1.1f);
        info.addView(name);
        View gap = new View(act);   // pushes the price to the bottom of the tile
        // Weight 1 with height 0 takes the leftover height, so prices line up across a row of
        // MATCH_PARENT tiles.
        info.addView(gap, new LinearLayout.LayoutParams(1, 0, 1));
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-2, -2); pp.topMargin = U.dp(act, 8);
        info.addView(pr, pp);
        card.addView(info, new LinearLayout.LayoutParams(-1, 0, 1));

        card.setContentDescription(p.optString("name") + ", " + kat + ", " + priceText(p)
                + (noPrice(p) ? ". Tippen für Produktdaten" : ". Tippen für Inhaltsstoffe und Hinweise"));
        card.setOnClickListener(v -> showDetails(p));
        return card;
    }

    private void showDetails(JSONObject p) {
        LinearLayout c = new LinearLayout(act); c.setOrientation(LinearLayout.VERTICAL);
        // A wider 8/7 ratio than the tiles, with height capped at 260dp so the sheet text stays in
        // view on wide screens.
        c.addView(thumb(act, p.optString("bild", ""), 8f / 7f, 20, 20, 260),
                new LinearLayout.LayoutParams(-1, -2));   // 260dp caps the photo height in the sheet

        TextView nm = U.display(act, p.optString("name"), TS_NAME, U.TEXT);
        nm.setAccessibilityHeading(true);
        U.add(c, nm, 20);

        LinearLayout meta = new LinearLayout(act); meta.setGravity(Gravity.CENTER_VERTICAL);
        meta.addView(tag(act, p, 18));
        TextView kt = U.caption(act, kat(p));
        LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(-2, -2); kp.leftMargin = U.dp(act, 12);
        meta.addView(kt, kp);
        U.add(c, meta, 8);

        // the two free-text fields, each under its own heading
        String hinweis = p.optString("hinweis", "").trim();
        String zutaten = p.optString("zutaten", "").trim();
        boolean dev = noPrice(p);   // item without a price, shown with other wording
        TextView zh = U.label(act, dev ? "Produktdaten" : "Inhaltsstoffe", U.DIM);
        zh.setAccessibilityHeading(true);
        U.add(c, zh, 24);
        TextView ztxt = U.body(act, zutaten.isEmpty() ? "Noch nicht eingetragen. Frag bei uns nach." : zutaten);
        ztxt.setTextColor(U.TEXT);   // full contrast
        U.add(c, ztxt, 8);

        TextView hh = U.label(act, "Hinweis", U.DIM);
        hh.setAccessibilityHeading(true);
        U.add(c, hh, 20);
        TextView htxt = U.body(act, !hinweis.isEmpty() ? hinweis
                : dev ? "Frag einfach das Team, dann kann es losgehen."
                : "Bei Allergien oder Unverträglichkeiten frag bitte vorher bei uns nach.");
        htxt.setTextColor(U.TEXT);   // same contrast rule as the zutaten block
        U.add(c, htxt, 8);

        // the manufacturer note only for items with a price
        if (!dev) {
            TextView note = U.caption(act, "");
            Inhalte.set(note, Inhalte.t(act, content, "t:preise:4", NOTE));
            note.setLineSpacing(0, 1.2f);
            U.add(c, note, 20);
        }

        Screen.show(act, c);
    }

    static String priceText(JSONObject p) { return noPrice(p) ? "zum Spielen" : eur(p.optDouble("preis", 0)); }
}

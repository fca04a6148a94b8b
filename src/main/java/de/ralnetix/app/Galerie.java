/*
 * Fetches a list of image paths and shows it either as an auto-advancing slideshow inside the page
 * or as a full-window lightbox. load asks the gallery endpoint first; when the endpoint is
 * reported missing or returns bad data, fromStart reads the list out of the start page HTML
 * through fromIndex and caches it under PATH. Every delivery passes through changesOnly, so the
 * caller of one load sees each distinct list once. parse, fromIndex and add share one filter that
 * keeps at most 30 site paths or https URLs. slideshow and lightbox both build a Pager, and
 * tapping a slideshow page opens lightbox at that index.
 */
package de.ralnetix.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Lädt die Galerie-Liste und zeigt sie als Diashow auf der Seite oder als
 * Großansicht über allem.
 */
final class Galerie {
    /**
     * Only static members are used, so no instance is ever created.
     */
    private Galerie() {
    }

    /** App-Endpunkt der Bilderliste: Array oder `{"items": [...]}`. */
    static final String PATH = "/api/galerie.php";
    // Ohne Galerie-Endpunkt wird die Startseite höchstens so oft neu ausgelesen.
    private static final long START_EVERY_MS = 600_000;

    /**
     * fromStart does its work inside Api.bg and posts results through this handler to reach the
     * main looper.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The capture stops at the first closing bracket, so only a flat array is taken whole; if the
     * captured text isn't valid JSON, fromIndex returns an empty list.
     */
    private static final Pattern GALLERY_RE = Pattern.compile(
            "\"gallery\"\\s*:\\s*(\\[[^\\]]*\\])");
    /**
     * Interval between auto-advance ticks in the slideshow.
     */
    private static final long AUTO_MS = 6_000;

    /** Server ohne Galerie-Endpunkt: die Liste kommt danach nur noch aus der Startseite. */
    private static volatile boolean noEndpoint;
    /**
     * Elapsed realtime of the last start-page fetch; 0 means none yet or the last one failed,
     * which disables the ten-minute throttle.
     */
    private static volatile long startAt;

    /** Ruft {@code got} mit der Liste auf, bei jeder späteren Antwort nur nach einer Änderung. */
    static void load(MainActivity act, Got got) {
        // Each load call gets its own filter, so identical lists are suppressed only among answers
        // to this one call.
        Got cb = changesOnly(got);
        if (noEndpoint) {
            fromStart(act, cb);
            return;
        }
        // parse never throws; malformed JSON simply yields an empty list.
        Api.getStale(act, PATH, act.reuseMs(),
                (json, src) -> cb.got(parse(json)),
                e -> {
                    // NOT_FOUND or status 405 marks the endpoint as absent for the rest of the
                    // process, so every later load goes straight to the start page without asking
                    // the endpoint again.
                    if (e.kind == Api.Err.NOT_FOUND || e.status == 405) {
                        noEndpoint = true;
                        fromStart(act, cb);
                    } else if (e.kind == Api.Err.BAD_DATA) {
                        fromStart(act, cb);
                    } else {
                        // Any other error delivers an empty list, which changesOnly drops if this
                        // call already delivered an empty list.
                        cb.got(new ArrayList<>());
                    }
                });
    }

    /** Reicht eine Liste nur weiter, wenn sie sich von der letzten unterscheidet. */
    private static Got changesOnly(Got cb) {
        // A one-element array lets the lambda replace the last list; the first delivery always
        // passes because no list equals null.
        final Object[] last = {null};
        return urls -> {
            if (urls.equals(last[0])) return;
            last[0] = urls;
            cb.got(urls);
        };
    }

    /** Zeigt zuerst den Cache und liest dann die Startseite aus; mit Cache
     *  höchstens alle zehn Minuten. Das Ergebnis wird unter {@link #PATH} zwischengespeichert. */
    private static void fromStart(MainActivity act, Got cb) {
        Context app = act.getApplicationContext();
        Api.bg(() -> {
            // The cached value is either a stored endpoint answer or a list saved below as
            // {"items": [...]}; parse reads both forms.
            String c = Api.cached(app, PATH);
            List<String> have = c != null ? parse(c) : null;
            if (have != null) MAIN.post(() -> cb.got(have));
            long now = SystemClock.elapsedRealtime();
            // The fetch is skipped only when a cache exists and the last fetch began less than ten
            // minutes ago; for example startAt 1,000,000 and now 1,300,000 gives 300,000 <
            // 600,000, so it returns. Without a cache it always fetches.
            if (have != null && startAt != 0
                    && (now - startAt) < START_EVERY_MS) return;
            // Set before the request, so another call inside the window already sees the fetch as
            // started.
            startAt = now;
            Api.getText(app, "/", (html, src) -> Api.bg(() -> {
                List<String> l = fromIndex(html);
                // A page without a list still stores an empty list, so that result is throttled
                // like any other.
                List<String> res = (l != null) ? l : new ArrayList<>();
                JSONObject o = new JSONObject();
                try {
                    // Wrapping under "items" makes the cached text look like an endpoint answer to
                    // parse.
                    o.put("items", new JSONArray(res));
                    Api.keep(app, PATH, o.toString());
                } catch (JSONException ignored) {
                }
                MAIN.post(() -> cb.got(res));
            }), e -> {
                // Clearing startAt makes the next load fetch again even inside the ten-minute
                // window.
                startAt = 0;
                // When a cached list exists it was already delivered above, so nothing more is
                // sent.
                if (have == null) cb.got(new ArrayList<>());
            });
        });
    }

    /** Bildpfade aus einem Array oder aus `{"items": [...]}`. */
    static List<String> parse(String json) {
        List<String> out = new ArrayList<>();
        try {
            // Only a top-level array or an object with an "items" array is read; any other JSON
            // value gives an empty list.
            Object v = new JSONTokener(json).nextValue();
            JSONArray a = v instanceof JSONArray ? (JSONArray) v
                    : (v instanceof JSONObject ? ((JSONObject) v).optJSONArray("items") : null);
            if (a != null) add(out, a);
        } catch (JSONException ignored) {
        }
        return out;
    }

    /** Übernimmt Strings oder Objekte mit `url`; nur eigene Pfade und https-URLs, höchstens 30. */
    private static void add(List<String> out, JSONArray a) {
        // The limit counts accepted entries, not scanned ones, so rejected entries don't use up
        // the 30 places.
        for (int i = 0; i < a.length() && out.size() < 30; i++) {
            Object x = a.opt(i);
            String s = x instanceof String ? ((String) x).trim()
                    : (x instanceof JSONObject ? ((JSONObject) x).optString("url", "").trim() : "");
            if ((s.startsWith("/") && !s.startsWith("//")) || s.startsWith("https://")) out.add(s);
        }
    }

    /** Liest die Liste aus `window.BETWEEN = {...}` oder aus einem `"gallery"`-Array
     *  im HTML der Startseite; null, wenn keins gefunden wird. */
    static List<String> fromIndex(String html) {
        if (html == null) return null;
        // The object form needs a '{' that follows the '=' within 20 characters, as in
        // "window.BETWEEN = {"; otherwise the regex search below is used.
        int i = html.indexOf("window.BETWEEN");
        if (i >= 0) {
            int eq = html.indexOf('=', i);
            int br = html.indexOf('{', i);
            if (eq > 0 && br > eq && br - eq < 20) {
                try {
                    // The tokener reads exactly one value starting at the brace, so the rest of
                    // the HTML after the object is ignored.
                    Object v = new JSONTokener(html.substring(br)).nextValue();
                    if (v instanceof JSONObject && ((JSONObject) v).has("gallery")) {
                        List<String> out = new ArrayList<>();
                        JSONArray a = ((JSONObject) v).optJSONArray("gallery");
                        if (a != null) add(out, a);
                        // Once the key exists the result is final, even if "gallery" isn't an
                        // array and the list stays empty.
                        return out;
                    }
                } catch (JSONException ignored) {
                }
            }
        }
        Matcher m = GALLERY_RE.matcher(html);
        // null means no list was found at all, unlike an empty list from a list that was found but
        // held nothing usable.
        if (!m.find()) return null;
        List<String> out = new ArrayList<>();
        try {
            add(out, new JSONArray(m.group(1)));
        } catch (JSONException ignored) {
        }
        return out;
    }

    /**
     * Diashow mit Pfeilen, Punkten und automatischem Weiterblättern; ein Tippen
     * auf ein Bild öffnet die Großansicht.
     */
    static View slideshow(MainActivity act, List<String> urls, BooleanSupplier paused) {
        // The frame forces its own height; for example a width of 1080 gives 810, and a screen
        // height of 1920 allows up to 1056, so 810 is used.
        FrameLayout f = new FrameLayout(act) {
            // Seitenverhältnis 4:3, höchstens 55 % der Bildschirmhöhe.
            @Override
            protected void onMeasure(int ws, int hs) {
                int wd = MeasureSpec.getSize(ws);
                int max = (int) (getResources().getDisplayMetrics().heightPixels * 0.55f);
                super.onMeasure(ws, MeasureSpec.makeMeasureSpec(
                        Math.min(wd * 3 / 4, max), MeasureSpec.EXACTLY));
            }
        };
        // Clipping to the outline keeps the pager's images inside the rounded background.
        f.setBackground(U.box(act, U.SURFACE2, 22));
        f.setClipToOutline(true);
        // Images are cropped to fill and get the slow zoom.
        Pager pager = new Pager(act, urls, false, true);
        f.addView(pager, new FrameLayout.LayoutParams(-1, -1));

        int n = urls.size();
        LinearLayout dots = dots(act, n, false);
        TextView counter = pill(act, "1 / " + n);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
                -2, -2, Gravity.TOP | Gravity.END);
        cp.topMargin = U.dp(act, 10);
        cp.rightMargin = U.dp(act, 10);
        f.addView(counter, cp);
        // The counter shows only when there are more than 12 images, because dots exist for 2 to
        // 12 and a single image needs neither.
        if (n < 2 || dots != null) counter.setVisibility(View.GONE);
        // Arrows appear only with at least two images; their targets are clamped by go, so they
        // stop at the ends rather than wrapping.
        if (n > 1) {
            f.addView(arrow(act, R.drawable.ic_l_arrow_left, "Vorheriges Bild",
                    v -> pager.go(pager.current() - 1, true)),
                    arrowParams(act, Gravity.START));
            f.addView(arrow(act, R.drawable.ic_l_arrow_right, "Nächstes Bild",
                    v -> pager.go(pager.current() + 1, true)),
                    arrowParams(act, Gravity.END));
        }

        LinearLayout wrap = new LinearLayout(act);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.addView(f, new LinearLayout.LayoutParams(-1, -2));
        if (dots != null) {
            LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(-2, -2);
            dp.gravity = Gravity.CENTER_HORIZONTAL;
            dp.topMargin = U.dp(act, 12);
            wrap.addView(dots, dp);
        }
        // Fires on every settled page and keeps the counter, dots and spoken description on the
        // same index.
        pager.listener = i -> {
            counter.setText((i + 1) + " / " + n);
            setDots(act, dots, i);
            pager.setContentDescription("Galerie, Bild " + (i + 1) + " von " + n
                    + ". Doppeltippen zum Vergrößern");
        };
        pager.setContentDescription("Galerie mit " + n + (n == 1 ? " Bild" : " Bildern"));
        // Pages are built in the same order as urls, so a tap opens the lightbox at that image.
        for (int i = 0; i < pager.pages.size(); i++) {
            int idx = i;
            pager.pages.get(i).setOnClickListener(v -> lightbox(act, urls, idx));
            pager.pages.get(i).setContentDescription("Bild " + (i + 1) + " von " + n + ", groß ansehen");
        }

        // Reused by every tick to avoid allocating.
        Rect vis = new Rect();
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                // Nur weiterblättern, wenn mindestens halb sichtbar, nicht pausiert
                // und Animationen erlaubt sind.
                f.removeCallbacks(this);
                if (!f.isAttachedToWindow()) return;
                // For example with a height of 400 and only 150 visible, 150 isn't more than 200,
                // so nothing moves.
                boolean show = f.isShown() && f.getWindowVisibility() == View.VISIBLE
                        && f.getGlobalVisibleRect(vis) && vis.height() > f.getHeight() / 2
                        && !paused.getAsBoolean() && !act.quiet()
                        && autoAllowed(act) && !Anim.calm();
                // The modulo wraps the last page back to the first; the tick reschedules itself
                // even when it didn't advance.
                if (show && !pager.touching && n > 1)
                    pager.go((pager.current() + 1) % n, true);
                f.postDelayed(this, AUTO_MS);
            }
        };
        // Nach dem Loslassen beginnt der Takt von vorn.
        pager.onRelease = () -> {
            f.removeCallbacks(tick);
            f.postDelayed(tick, AUTO_MS);
        };
        // The timer runs only while attached; a tick that finds the view detached stops without
        // reposting.
        f.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                f.removeCallbacks(tick);
                f.postDelayed(tick, AUTO_MS);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                f.removeCallbacks(tick);
            }
        });
        // The caller receives the wrapper with the frame and the dots, not the frame alone.
        return wrap;
    }

    private static TextView pill(MainActivity act, String s) {
        TextView t = U.text(act, s, 12, Color.WHITE, true);
        // R_PILL gives fully rounded ends at any pill height.
        t.setBackground(U.box(act, 0x8C000000, U.R_PILL));
        t.setPadding(U.dp(act, 10), U.dp(act, 4), U.dp(act, 10), U.dp(act, 4));
        // Position is spoken through the pager's description, so the counter itself is skipped by
        // accessibility.
        t.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return t;
    }

    /** Runder, halbdurchsichtiger Knopf mit weißem Symbol. */
    private static ImageView arrow(MainActivity act, int icon, String desc, View.OnClickListener l) {
        ImageView t = new ImageView(act);
        t.setImageResource(icon);
        t.setColorFilter(Color.WHITE);
        int p = U.dp(act, 14);
        t.setPadding(p, p, p, p);
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(0x73000000);
        // The inset draws the circle 6 dp inside the view, so a 48 dp button shows a 36 dp circle.
        t.setBackground(new InsetDrawable(g, U.dp(act, 6)));
        t.setContentDescription(desc);
        t.setOnClickListener(l);
        return t;
    }

    /**
     * A 48 dp square, centered vertically at the given side of the frame.
     */
    private static FrameLayout.LayoutParams arrowParams(MainActivity act, int side) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                U.dp(act, 48), U.dp(act, 48), side | Gravity.CENTER_VERTICAL);
        lp.leftMargin = U.dp(act, 4);
        lp.rightMargin = U.dp(act, 4);
        return lp;
    }

    /** Punkt-Reihe für 2 bis 12 Bilder, sonst null. */
    private static LinearLayout dots(MainActivity act, int n, boolean onDark) {
        // Outside 2 to 12 the callers get null and show the text counter instead.
        if (n < 2 || n > 12) return null;
        LinearLayout row = new LinearLayout(act);
        row.setGravity(Gravity.CENTER);
        // The dots are purely visual; their information is already in the pager's description.
        row.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        int on = onDark ? Color.WHITE : U.ACCENT;
        int off = onDark ? 0x66FFFFFF : U.alpha(U.DIM, 0x66);
        // Dots of 7 dp, the active one 22 dp wide, 6 dp apart. on and off are the colors for the
        // active and inactive dot.
        row.addView(new Anim.Dots(act, n, 7, 22, 6, on, off));
        return row;
    }

    /**
     * Tolerates null, so callers pass their dots row whether or not it exists.
     */
    private static void setDots(MainActivity act, LinearLayout dots, int on) {
        if (dots == null) return;
        ((Anim.Dots) dots.getChildAt(0)).set(on);
    }

    /** Kein automatisches Blättern ohne Animationen oder bei Touch-Erkundung. */
    private static boolean autoAllowed(Context c) {
        // areAnimatorsEnabled is false when the system animator duration scale is zero; a missing
        // AccessibilityManager counts as allowing.
        AccessibilityManager am = c.getSystemService(AccessibilityManager.class);
        return ValueAnimator.areAnimatorsEnabled() && (am == null || !am.isTouchExplorationEnabled());
    }

    /** Seitenweise einrastende Bilderreihe; Bilder werden erst um die aktuelle Seite geladen. */
    static final class Pager extends HScroll {
        /**
         * Called with the index of each newly settled page.
         */
        interface OnPage {
            void page(int i);
        }

        final List<String> urls;
        final List<FrameLayout> pages = new ArrayList<>();
        final List<ImageView> images = new ArrayList<>();
        OnPage listener;
        /**
         * Set by dispatchTouchEvent for the length of a gesture; the slideshow tick reads it to
         * hold still under a finger.
         */
        boolean touching;
        Runnable onRelease;
        final LinearLayout row;
        private final boolean kenBurns;
        /**
         * One flag per image, so each image is requested at most once.
         */
        private final boolean[] loaded;
        /**
         * current is -1 until a page has settled; pending holds the page to jump to after layout,
         * -1 when none, starting at page 0.
         */
        private int w, current = -1, pending = 0;
        /**
         * Set by fling within a gesture so release doesn't snap a second time.
         */
        private boolean flung;
        /**
         * The single running page animation, cancelled before a new one starts or when a finger
         * goes down.
         */
        private ValueAnimator snap;

        Pager(Context c, List<String> urls, boolean fit, boolean kenBurns) {
            super(c);
            this.urls = urls;
            this.kenBurns = kenBurns;
            this.loaded = new boolean[urls.size()];
            row = new LinearLayout(c);
            row.setOrientation(LinearLayout.HORIZONTAL);
            addView(row, new FrameLayout.LayoutParams(-2, -1));
            for (int i = 0; i < urls.size(); i++) {
                FrameLayout p = new FrameLayout(c);
                ImageView iv = new ImageView(c);
                iv.setScaleType(fit ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
                iv.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                p.addView(iv, new FrameLayout.LayoutParams(-1, -1));
                // Width 1 is a placeholder until onSizeChanged knows the pager width.
                row.addView(p, new LinearLayout.LayoutParams(1, -1)); // Breite setzt onSizeChanged
                pages.add(p);
                images.add(iv);
            }
            // Every scroll step recomputes the nearest page, but settle runs only when that page
            // changes.
            setOnScrollChangeListener((v, x, y, ox, oy) -> {
                int pg = page();
                if (pg != current) settle(pg);
            });
        }

        /** Seite, die nach dem ersten Layout angezeigt wird. */
        void start(int i) {
            // Clamped to the list; an empty list still gives 0.
            pending = Math.max(0, Math.min(urls.size() - 1, i));
        }

        @Override
        protected void onSizeChanged(int nw, int nh, int ow, int oh) {
            super.onSizeChanged(nw, nh, ow, oh);
            // Height-only changes keep the width and skip the resize.
            if (nw > 0 && nw != w) {
                // Aktuelle Seite nach dem Umbau wieder anspringen.
                if (current >= 0) pending = current;
                w = nw;
                // Posting moves the layout-param changes out of the size callback into the next
                // loop pass.
                post(() -> {
                    for (FrameLayout p : pages) {
                        ViewGroup.LayoutParams lp = p.getLayoutParams();
                        lp.width = w;
                        p.setLayoutParams(lp);
                        ViewGroup.LayoutParams il = p.getChildAt(0).getLayoutParams();
                        il.width = w;
                        p.getChildAt(0).setLayoutParams(il);
                    }
                });
            }
        }

        /** Springt die ausstehende Seite an, sobald alle Seiten ihre volle Breite haben. */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            // Waits until the row holds every page at full width, for example 5 × 1080 = 5400, so
            // the scroll target exists.
            if (pending >= 0 && w > 0 && row.getWidth() >= w * urls.size()) {
                int p = pending;
                pending = -1;
                // The jump is immediate; settle then loads the page and its neighbours and reports
                // it to the listener.
                scrollTo(w * p, 0);
                current = -1;
                settle(p);
            }
        }

        int page() {
            // Rounds to the nearest page, for example scroll 1700 with width 1080 gives 1.57,
            // rounded to 2; before any width it is 0.
            return w > 0 ? Math.max(0, Math.min(urls.size() - 1, Math.round((float) getScrollX() / w))) : 0;
        }

        int current() {
            // Maps the unsettled -1 to 0, so arrows tapped before the first layout count from page
            // 0.
            return Math.max(0, current);
        }

        private void settle(int pg) {
            current = pg;
            // Aktuelle Seite und ihre Nachbarn laden.
            for (int k = pg - 1; k <= pg + 1; k++) if (k >= 0 && k < urls.size() && !loaded[k] && w > 0) {
                loaded[k] = true;
                Img.load(images.get(k), urls.get(k));
            }
            // Langsamer Zoom nur auf der aktuellen Seite, die übrigen zurücksetzen.
            if (kenBurns && !Anim.calm()) {
                for (int k = 0; k < images.size(); k++) {
                    ImageView iv = images.get(k);
                    iv.animate().cancel();
                    if (k == pg) {
                        iv.setScaleX(1f);
                        iv.setScaleY(1f);
                        // The zoom runs 6800 ms, longer than the 6000 ms auto-advance interval.
                        iv.animate().scaleX(1.07f).scaleY(1.07f).setStartDelay(0)
                                .setDuration(6800).setInterpolator(Anim.SMOOTH).start();
                    } else if (iv.getScaleX() != 1f) {
                        iv.setScaleX(1f);
                        iv.setScaleY(1f);
                    }
                }
            }
            if (listener != null) listener.page(pg);
        }

        /** Scrollt zur Seite {@code target}; weite Sprünge animieren länger. */
        void go(int target, boolean animate) {
            // A no-op before layout or with no images.
            if (w <= 0 || urls.isEmpty()) return;
            int t = Math.max(0, Math.min(urls.size() - 1, target));
            if (snap != null) snap.cancel();
            if (!animate) {
                scrollTo(w * t, 0);
                return;
            }
            snap = ValueAnimator.ofInt(getScrollX(), w * t);
            // Each frame scrolls, so the scroll listener can settle pages passed on the way and
            // load their images too.
            snap.addUpdateListener(x -> scrollTo((int) x.getAnimatedValue(), 0));
            // Jumps of more than one and a half pages run longer; for example from page 0 to 2 at
            // width 1080, 2160 > 1620 gives 650 ms.
            snap.setDuration(Math.abs(getScrollX() - w * t) > w * 1.5f ? 650 : 480);
            snap.setInterpolator(Anim.SOFT);
            snap.start();
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent e) {
            int a = e.getActionMasked();
            if (a == MotionEvent.ACTION_DOWN) {
                touching = true;
                flung = false;
                // A finger stops any running snap so the drag starts from the current position.
                if (snap != null) snap.cancel();
            }
            // The base class scrolls with the finger and may call fling during this dispatch.
            boolean r = super.dispatchTouchEvent(e);
            if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
                touching = false;
                // Ohne Wurf auf die nächstliegende Seite einrasten.
                if (!flung) go(page(), true);
                if (onRelease != null) onRelease.run();
            }
            return r;
        }

        /** Ein Wurf blättert genau eine Seite in Wurfrichtung. */
        @Override
        public void fling(int vx) {
            if (w <= 0) return;
            flung = true;
            float pos = (float) getScrollX() / w;
            // Moves exactly one page from the current position; for example 2.3 pages flung with
            // positive velocity goes to 3, and with negative velocity to 2.
            go(vx > 0 ? (int) Math.floor(pos) + 1 : (int) Math.ceil(pos) - 1, true);
        }
    }

    /**
     * Großansicht über dem ganzen Fenster, ab Bild {@code start}; schließt über den
     * Knopf oben rechts oder über Zurück.
     */
    static void lightbox(MainActivity act, List<String> urls, int start) {
        if (act.screen != null || urls.isEmpty()) return;
        FrameLayout frame = act.frame;
        FrameLayout box = new FrameLayout(act);
        box.setBackgroundColor(0xFF000000);
        // Berührungen nicht an die Seite darunter durchlassen.
        box.setClickable(true);
        // Images are fitted whole without cropping or zoom.
        Pager pager = new Pager(act, urls, true, false);
        FrameLayout.LayoutParams pl = new FrameLayout.LayoutParams(-1, -1);
        // The margins keep the images clear of the close button at the top and the dots or counter
        // at the bottom.
        pl.topMargin = U.dp(act, 72);
        pl.bottomMargin = U.dp(act, 72);
        box.addView(pager, pl);

        int n = urls.size();
        LinearLayout dots = dots(act, n, true);
        TextView counter = pill(act, (start + 1) + " / " + n);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
                -2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        cp.bottomMargin = U.dp(act, 30);
        box.addView(counter, cp);
        // Same rule as the slideshow: the counter shows only above 12 images.
        if (n < 2 || dots != null) counter.setVisibility(View.GONE);
        if (dots != null) {
            FrameLayout.LayoutParams dp = new FrameLayout.LayoutParams(
                    -2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            dp.bottomMargin = U.dp(act, 32);
            box.addView(dots, dp);
        }
        if (n > 1) {
            box.addView(arrow(act, R.drawable.ic_l_arrow_left, "Vorheriges Bild",
                    v -> pager.go(pager.current() - 1, true)), arrowParams(act, Gravity.START));
            box.addView(arrow(act, R.drawable.ic_l_arrow_right, "Nächstes Bild",
                    v -> pager.go(pager.current() + 1, true)), arrowParams(act, Gravity.END));
        }
        // The close button's listener needs the overlay, which is built only below; the array
        // bridges that order.
        MainActivity.Overlay[] self = new MainActivity.Overlay[1];
        ImageView close = arrow(act, R.drawable.ic_l_close,
                "Großansicht schließen", v -> self[0].close());
        FrameLayout.LayoutParams xp = new FrameLayout.LayoutParams(
                U.dp(act, 56), U.dp(act, 56), Gravity.TOP | Gravity.END);
        xp.topMargin = U.dp(act, 8);
        xp.rightMargin = U.dp(act, 8);
        box.addView(close, xp);

        pager.listener = i -> {
            counter.setText((i + 1) + " / " + n);
            setDots(act, dots, i);
            pager.setContentDescription("Bild " + (i + 1) + " von " + n);
        };
        // Only records the page; onLayout jumps there once the pages have their width.
        pager.start(start);

        self[0] = new MainActivity.Overlay() {
            // Guards against a second close while the fade-out is still running.
            private boolean closing;

            @Override
            public View root() {
                return box;
            }

            @Override
            public String title() {
                return "Großansicht";
            }

            @Override
            public void close() {
                // Mehrfaches Schließen ignorieren.
                if (closing) return;
                closing = true;
                // The overlay is popped at once, while the view stays in the frame until the
                // fade-out ends and the end action removes it.
                act.popOverlay(this);
                box.animate().alpha(0).scaleX(.96f).scaleY(.96f).setStartDelay(0)
                        .setDuration(200).setInterpolator(Anim.SMOOTH)
                        .withLayer().withEndAction(() -> frame.removeView(box)).start();
            }
        };
        // The box starts transparent and slightly shrunk, then fades and grows in over 320 ms.
        frame.addView(box, new FrameLayout.LayoutParams(-1, -1));
        box.setAlpha(0f);
        box.setScaleX(.96f);
        box.setScaleY(.96f);
        box.animate().alpha(1).scaleX(1).scaleY(1).setStartDelay(0).setDuration(320)
                .setInterpolator(Anim.SOFT)
                .withLayer().start();
        // Pushed last, after self[0] is set, so any close goes through the finished overlay.
        act.pushOverlay(self[0]);
    }

    /**
     * Receives a list of image paths or https URLs, possibly empty.
     */
    interface Got {
        void got(List<String> urls);
    }
}

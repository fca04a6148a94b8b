/*
 * Builds the fixed overlay views on the activity frame and keeps them in step with the pages: a
 * collapsing header with title and action buttons, a floating tab bar capped in width, and a
 * toast. build() must run first, because every later call (setTab, applyHeader, onScroll, cover,
 * setBadge, snack) works on the views it stores in fields. Two flags, navCovered and navTucked,
 * both lead into slideNav, so either reason alone keeps the bar hidden. The activity supplies
 * scroll offsets: onScroll uses them to tuck the bar and applyHeader maps them to header height
 * and title scale. refreshBadges fetches two feeds through Api.get and compares entry ids with the
 * ids stored in Prefs.
 */
package de.ralnetix.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Global fixed chrome: the header, the brand strip, the floating bottom nav and the toast.
 * Owns the tab indicator animation, the scroll-linked header collapse, the nav hiding (tucks away on scroll-down in
 * compact mode, slides out while full-screen content covers the nav) and the tab badges.
 */
final class Chrome {

  /**
   * The same cap is used by alignHeader for the header row and by fitWidth for page ScrollViews,
   * so the header and the page column line up; on a 1000dp-wide window each side gets (1000-640)/2
   * = 180dp.
   */
  static final int MAX_W = 640;   //max content width in dp; wider screens center the content
  /**
   * TITLES, LABELS and ICONS share the tab index 0..4 that act.current and act.select use; the
   * five-tab count is also hard-coded in the arrays and loops below.
   */
  static final String[]   TITLES = {"Start", "Specials", "Angebot & Preise", "FAQ", "Mehr"};
  private static final String[] LABELS = {"Start", "Specials", "Angebot", "FAQ", "Mehr"};
  private static final int[] ICONS = {R.drawable.ic_home, R.drawable.ic_star, R.drawable.ic_tag, R.drawable.ic_help, R.drawable.ic_more};
  /**
   * Bar heights in dp; compact screens also get an 8dp bottom margin instead of 16dp (see
   * navBottom).
   */
  private static final int NAV_H = 64, NAV_H_COMPACT = 56;
  static final int NAV_MAX_W = 608;
  /**
   * Flex weight of the selected tab against 1 for each of the others; with one active tab it gets
   * 2.1/(2.1+4), about 34% of the bar width.
   */
  private static final float ACTIVE_W = 2.1f;

  private final MainActivity act;
  Chrome(MainActivity a) { act = a; }
  LinearLayout[]   tabs = new LinearLayout[5];
  private ValueAnimator[] tabAnim = new ValueAnimator[5];
  private TextView[] tabLabels = new TextView[5];
  private TextView[] badges = new TextView[5];
  /**
   * slideNav shows the bar only while both navCovered and navTucked are false.
   */
  private boolean  navCovered;
  /**
   * compactNow caches compact(act), so fitCompact acts only when the value actually flips.
   */
  private boolean  navTucked, compactNow;
  /**
   * Previous offset given to onScroll, used to get the scroll direction; resetScroll overwrites it
   * so a new page isn't compared against another page's offset.
   */
  private int    lastScrollY;
  View         navView;
  private TextView title;
  ImageView      themeBtn, searchBtn;
  LinearLayout   header;
  View         headerRow, strip;
  TextView       snackView;

  void build(FrameLayout frame) {                                    //chrome views go to frame
    // Arrays and flags are recreated so a repeated build starts with no views or animators from an
    // earlier frame and with the nav shown.
    tabs = new LinearLayout[5]; tabAnim = new ValueAnimator[5]; tabLabels = new TextView[5]; badges = new TextView[5];
    navCovered = false; navTucked = false;
    // Children are added in this order, so at equal elevation the nav draws over the header and
    // the toast over both.
    buildHeader(frame);
    buildNav(frame);
    buildSnack(frame);
    compactNow = compact(act);
    // Work is posted so layout params change after the current layout pass rather than inside it,
    // and only when height or width really changed.
    frame.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> { //re-fit when the window resizes
      if ((b - t) != (ob - ot)) v.post(this::fitCompact);
      if ((r - l) != (or - ol)) v.post(() -> alignHeader(r - l));        //header row follows the content width
    });
  }

  //short screens (under 480dp tall) use the compact nav; read from the configuration so it works before first layout
  static boolean compact(Context c) { return c.getResources().getConfiguration().screenHeightDp < 480; }
  //tallest header height; compact screens keep the header collapsed
  static int hdrMax(Context c) { return compact(c) ? U.hdrMin(c) : U.hdrMax(c); }

  /**
   * Returns early when the mode is unchanged or the nav isn't built yet; otherwise it resizes the
   * bar and its bottom margin to the new mode.
   */
  private void fitCompact() {
    boolean c = compact(act);
    if (c == compactNow || navView == null) return;
    compactNow = c;
    FrameLayout.LayoutParams np = (FrameLayout.LayoutParams) navView.getLayoutParams();
    np.bottomMargin = U.dp(act, navBottom());
    np.height = U.dp(act, navH());
    navView.setLayoutParams(np);
    if (!c) tuck(false);          //leaving compact mode always brings the nav back
    // A negative act.current means no page is shown, so the header is applied as if scrolled to 0.
    Page p = act.current >= 0 ? act.pages[act.current] : null;
    applyHeader(p != null ? p.scroll.getScrollY() : 0); //re-apply the header for the current scroll position
  }
  private int navBottom() { return compactNow ? 8 : 16; }
  private int navH()    { return compactNow ? NAV_H_COMPACT : NAV_H; }

  //header row padding follows the centered content column
  private void alignHeader(int w) {
    if (headerRow == null || w <= 0) return;
    // On a 1200px-wide window where 640dp is 640px, margin is 280; left padding becomes 22dp+280
    // and right max(8dp, 4dp+280). With margin 0 the result equals the 22dp/8dp padding set in
    // buildHeader.
    int margin = Math.max(0, (w - U.dp(act, MAX_W)) / 2);
    int l = U.dp(act, 22) + margin;
    int r = Math.max(U.dp(act, 8), U.dp(act, 4) + margin);
    // Padding is set only when it differs, because setPadding requests another layout.
    if (headerRow.getPaddingLeft() != l || headerRow.getPaddingRight() != r) headerRow.setPadding(l, 0, r, 0);
  }

  //content container in the activity frame
  //fit-width: the shell keeps the full screen but inner ScrollViews are centered to 640dp
  FrameLayout content() {
    // Each page root added here gets its first child fitted if that child is a ScrollView; other
    // roots are left as they are.
    FrameLayout f = new FrameLayout(act);
    f.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
      @Override public void onChildViewAdded(View parent, View child) {
        if (!(child instanceof ViewGroup)) return;            //only page roots holding a ScrollView get fitted
        View v = ((ViewGroup) child).getChildAt(0);
        if (v instanceof ScrollView) fitWidth((ScrollView) v, true);
      }
      @Override public void onChildViewRemoved(View parent, View child) {}
    });
    return f;
  }

  /**
   * The tag keeps one listener per ScrollView even if it is re-added; top also pushes the first
   * child's top padding below the tallest header.
   */
  static void fitWidth(ScrollView sv, boolean top) {
    if (sv.getTag(R.id.fit_width) != null) return;            //fit each ScrollView once
    sv.setTag(R.id.fit_width, Boolean.TRUE);
    sv.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
      // Recomputes only on a size change; the first layout counts as one since the old size is 0.
      if ((r - l) == (or - ol) && (b - t) == (ob - ot)) return;
      int margin = Math.max(0, (r - l - U.dp(v.getContext(), MAX_W)) / 2);
      // Equal side padding on the ScrollView centres a 640dp column; on narrower screens margin is
      // 0.
      if (v.getPaddingLeft() != margin) v.setPadding(margin, v.getPaddingTop(), margin, v.getPaddingBottom());
      View box = (top && sv.getChildCount() > 0) ? sv.getChildAt(0) : null; //pages push their content below the fixed chrome
      // hdrMax gives the collapsed height on compact screens, so the padding there is smaller too.
      int pt = Chrome.hdrMax(v.getContext()) + U.dp(v.getContext(), 14);
      if (box != null && box.getPaddingTop() != pt) box.setPadding(box.getPaddingLeft(), pt, box.getPaddingRight(), box.getPaddingBottom());
    });
  }

  private void buildHeader(FrameLayout frame) {
    header = new LinearLayout(act);
    header.setOrientation(LinearLayout.VERTICAL);
    header.setBackgroundColor(U.BG); //opaque so scrolling content hides behind it
    LinearLayout row = new LinearLayout(act);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(U.dp(act, 22), 0, U.dp(act, 8), 0);
    headerRow = row;

    title = U.display(act, "", 28, U.TEXT);
    title.setSingleLine(true);
    // applyHeader scales the title; a pivot at the left edge and vertical centre makes it shrink
    // towards the left.
    title.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> { //keep the scale anchored on the left edge
      v.setPivotX(0f); v.setPivotY((b - t) / 2f);
    });
    title.setAccessibilityHeading(true);
    title.setAccessibilityDelegate(new View.AccessibilityDelegate() { //a11y “Aktualisieren” action on the page title
      @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        info.addAction(new AccessibilityNodeInfo.AccessibilityAction(R.id.action_refresh, "Aktualisieren"));
      }
      @Override public boolean performAccessibilityAction(View host, int action, Bundle args) {
        // Same refresh as the visible button below.
        if (action == R.id.action_refresh) { act.refreshCurrent(); return true; }
        return super.performAccessibilityAction(host, action, args);
      }
    });
    // Width 0 with weight 1 lets the title take whatever the 48dp buttons leave.
    row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    //with touch exploration on, show an explicit refresh button in the header
    AccessibilityManager am = act.getSystemService(AccessibilityManager.class);
    // Checked once per build; turning touch exploration on or off later changes nothing until
    // build runs again.
    if (am != null && am.isTouchExplorationEnabled()) {
      ImageView rf = new ImageView(act);
      rf.setImageResource(R.drawable.ic_refresh);
      rf.setColorFilter(U.MUTED);
      rf.setPadding(U.dp(act, 12), U.dp(act, 12), U.dp(act, 12), U.dp(act, 12));
      rf.setContentDescription("Aktualisieren");
      rf.setOnClickListener(v -> act.refreshCurrent());
      row.addView(rf, new LinearLayout.LayoutParams(U.dp(act, 48), U.dp(act, 48)));
    }
    searchBtn = new ImageView(act);
    searchBtn.setImageResource(R.drawable.ic_search);
    searchBtn.setColorFilter(U.MUTED);
    searchBtn.setPadding(U.dp(act, 12), U.dp(act, 12), U.dp(act, 12), U.dp(act, 12));
    searchBtn.setContentDescription("Suchen");
    searchBtn.setOnClickListener(v -> Search.open(act));
    row.addView(searchBtn, new LinearLayout.LayoutParams(U.dp(act, 48), U.dp(act, 48)));
    themeBtn = new ImageView(act);
    // Icon and description follow U.dark as it is at build time; nothing here updates them after
    // toggle().
    themeBtn.setImageResource(U.dark ? R.drawable.ic_moon : R.drawable.ic_sun);
    themeBtn.setColorFilter(U.MUTED);
    themeBtn.setPadding(U.dp(act, 12), U.dp(act, 12), U.dp(act, 12), U.dp(act, 12));
    themeBtn.setContentDescription(U.dark ? "Hell-Modus einschalten" : "Dunkel-Modus einschalten");
    themeBtn.setOnClickListener(v -> act.theme.toggle());
    row.addView(themeBtn, new LinearLayout.LayoutParams(U.dp(act, 48), U.dp(act, 48)));
    // Height 0 with weight 1 makes the row fill the header minus the 3dp strip, so when
    // applyHeader shrinks the header only the row shrinks.
    header.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    LinearLayout strip = new LinearLayout(act); //brand-color strip at the bottom edge
    // One equal-width segment per U.BRAND colour.
    for (int c : U.BRAND) {
      View v = new View(act); v.setBackgroundColor(c);
      strip.addView(v, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }
    header.addView(strip, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, U.dp(act, 3)));
    this.strip = strip;

    // Starts at the tallest height; applyHeader resizes it afterwards.
    frame.addView(header, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, hdrMax(act), Gravity.TOP));
  }

  private void buildNav(FrameLayout frame) {
    // When more than NAV_MAX_W is offered, the bar measures at exactly that width and
    // CENTER_HORIZONTAL centres it; narrower offers pass through unchanged.
    LinearLayout nav = new LinearLayout(act) {   //bar width is capped at NAV_MAX_W
      @Override protected void onMeasure(int w, int h) {
        int max = U.dp(getContext(), NAV_MAX_W);
        super.onMeasure(View.MeasureSpec.getSize(w) > max
            ? View.MeasureSpec.makeMeasureSpec(max, View.MeasureSpec.EXACTLY) : w, h);
      }
    };
    navView = nav;
    nav.setOrientation(LinearLayout.HORIZONTAL);
    nav.setGravity(Gravity.CENTER_VERTICAL);
    nav.setBackground(U.glassSolid(act, U.R_PILL)); //solid panel
    nav.setElevation(U.dp(act, 10));
    nav.setPadding(U.dp(act, 6), U.dp(act, 6), U.dp(act, 6), U.dp(act, 6));

    for (int i = 0; i < 5; i++) {
      final int idx = i;
      LinearLayout t = new LinearLayout(act);
      t.setOrientation(LinearLayout.HORIZONTAL);
      t.setGravity(Gravity.CENTER);
      t.setBackground(U.box(act, U.alpha(U.ACCENT, U.dark ? 48 : 36), U.R_PILL));
      // The highlight starts invisible; setTab fades it to 255 on the active tab.
      t.getBackground().setAlpha(0);
      t.setPadding(U.dp(act, 10), 0, U.dp(act, 10), 0);

      ImageView ic = new ImageView(act);
      ic.setImageResource(ICONS[i]);
      ic.setColorFilter(U.DIM);
      ic.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); //state/name live on the tab (U.state)
      t.addView(ic, new LinearLayout.LayoutParams(U.dp(act, 24), U.dp(act, 24)));

      TextView lb = U.text(act, LABELS[i], 12, U.brandText(U.ACCENT), false);
      lb.setTypeface(U.face(act, false, U.W_EXTRABOLD));
      lb.setSingleLine(true);
      lb.setEllipsize(TextUtils.TruncateAt.END); //never wrap next to the icon — ellipsize instead
      lb.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); //name lives on the tab (U.state)
      lb.setVisibility(View.GONE); //shown on the active tab only
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      lp.leftMargin = U.dp(act, 6);
      t.addView(lb, lp);
      tabLabels[i] = lb;

      t.setOnClickListener(v -> {
        // Tapping the open tab scrolls its page to the top; if that page isn't built yet it
        // selects the tab instead.
        if (act.current == idx && act.pages[idx] != null) act.pages[idx].scroll.smoothScrollTo(0, 0);
        else act.select(idx);
      });
      // Only tabs 0 and 1 get a badge view; badges[2..4] stay null and setBadge ignores them.
      if (i < 2) { //Start + Specials carry notification badges: count of entries newer than this device's last visit
        TextView bd = U.text(act, "", 11, U.ON_COLOR, false);
        bd.setTypeface(U.face(act, false, U.W_EXTRABOLD));
        bd.setGravity(Gravity.CENTER);
        bd.setBackground(U.box(act, U.RED, U.R_PILL));
        bd.setVisibility(View.GONE);
        bd.setMinWidth(U.dp(act, 18));
        bd.setMinHeight(U.dp(act, 18));
        bd.setPadding(U.dp(act, 4), 0, U.dp(act, 4), 0);
        bd.setIncludeFontPadding(false);
        bd.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); //count lives on the tab (U.state)
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.gravity = Gravity.TOP;
        // The negative left margin pulls the badge over the icon's corner.
        bp.topMargin = U.dp(act, 5); bp.leftMargin = -U.dp(act, 6);
        t.addView(bd, bp);
        badges[i] = bd;
      }
      t.setContentDescription(LABELS[i]);        //the nav draws icons + the active label only
      tabs[i] = t;
      LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
      tp.leftMargin = U.dp(act, 2); tp.rightMargin = U.dp(act, 2);
      nav.addView(t, tp);
    }
    compactNow = compact(act);    //layout has not run yet, so read the configuration directly; fitCompact() re-checks on resize
    FrameLayout.LayoutParams np = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        U.dp(act, navH()), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    // 16dp side margins keep the bar off the screen edges.
    np.leftMargin = U.dp(act, 16); np.rightMargin = U.dp(act, 16); np.bottomMargin = U.dp(act, navBottom());
    frame.addView(nav, np);
  }

  //full-screen content temporarily hides the floating nav
  void cover(boolean on) {
    // Does nothing when the state is unchanged; passing on || navTucked keeps a tucked bar hidden
    // when the cover is lifted.
    if (navView == null || on == navCovered) return;
    navCovered = on;
    slideNav(on || navTucked);
  }
  //scroll-driven nav hiding: compact mode only; scrolling down beyond a small dead zone tucks it away, scrolling up beyond it or reaching the top slides it back
  void onScroll(int y) {
    // The delta and lastScrollY are updated before the compact check, so switching into compact
    // mode never uses a stale offset.
    int dy = y - lastScrollY; lastScrollY = y;
    if (!compactNow) return;
    // Within 24dp of the top the bar always shows; a delta below -4dp shows it, above +4dp hides
    // it, and anything between leaves it as it is.
    if (y < U.dp(act, 24) || dy < -U.dp(act, 4)) tuck(false);
    else if (dy > U.dp(act, 4)) tuck(true);
  }
  void resetScroll(int y) { lastScrollY = y; tuck(false); } //fresh page → show the nav
  private void tuck(boolean on) {
    if (on == navTucked) return;
    navTucked = on;
    // While covered, only the flag is recorded; cover(false) applies it later.
    if (!navCovered) slideNav(on);
  }
  //one slide for every reason the nav leaves the screen (tuck, cover)
  private void slideNav(boolean away) {
    View nav = navView;
    // Cancelling lets a reverse start from the current position and drops the pending end action,
    // which would otherwise set INVISIBLE after the bar came back.
    nav.animate().cancel();
    if (act.intro != null) { nav.setVisibility(away ? View.INVISIBLE : View.VISIBLE); return; } //while the intro shows, snap instead of animating
    // Bar height plus bottom margin plus 16dp: 64+16+16 = 96dp normally, 56+8+16 = 80dp in compact
    // mode.
    float down = U.dp(act, navH() + navBottom() + 16); //move fully below the bottom edge
    if (away) nav.animate().translationY(down).alpha(0f).setStartDelay(0).setDuration(200)
        .setInterpolator(Anim.SMOOTH).withEndAction(() -> nav.setVisibility(View.INVISIBLE)).start();
    else {
      // The bar is made visible first, because the hide path leaves it INVISIBLE.
      nav.setVisibility(View.VISIBLE);
      nav.animate().translationY(0).alpha(1f).setStartDelay(0).setDuration(320).setInterpolator(Anim.SOFT).start();
    }
  }

  private void buildSnack(FrameLayout frame) {
    snackView = U.text(act, "", 15, U.TEXT, true);
    snackView.setBackground(U.framed(act, U.SURFACE2, U.R_PILL, U.LINE2));
    snackView.setPadding(U.dp(act, 18), U.dp(act, 12), U.dp(act, 18), U.dp(act, 12));
    snackView.setVisibility(View.INVISIBLE);
    snackView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); //screen readers announce the message
    snackView.setElevation(U.dp(act, 24));
    FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    // 100dp keeps the toast above the bar, whose top sits at most 80dp from the bottom.
    sp.bottomMargin = U.dp(act, 100);
    frame.addView(snackView, sp);
  }

  //tab animation: background alpha, weight and the label animate together
  void setTab(int k, boolean on, boolean animate) {
    LinearLayout t = tabs[k];
    // Haptic feedback only for animated selection, not for instant state changes.
    if (on && animate) U.haptic(t, U.H_TICK);
    ((ImageView) t.getChildAt(0)).setColorFilter(on ? U.brandText(U.ACCENT) : U.DIM);
    t.setSelected(on);
    TextView lb = tabLabels[k];
    lb.animate().cancel();
    lb.setVisibility(on ? View.VISIBLE : View.GONE);

    // A running animator for this tab is cancelled so the new one starts from the current alpha
    // and weight.
    if (tabAnim[k] != null) tabAnim[k].cancel();
    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) t.getLayoutParams();
    final int toA = on ? 255 : 0;
    final float toW = on ? ACTIVE_W : 1f;
    // Jumps straight to the end state when animation is not wanted or system animator scale is
    // off.
    if (!animate || !ValueAnimator.areAnimatorsEnabled()) {
      t.getBackground().setAlpha(toA); lb.setAlpha(1f);
      if (lp.weight != toW) { lp.weight = toW; t.setLayoutParams(lp); }
      return;
    }
    // Starting from the current values lets an interrupted grow or shrink continue without a jump.
    final int a0 = t.getBackground().getAlpha();
    final float w0 = lp.weight;
    if (on) lb.setAlpha(0f);
    ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
    va.setDuration(320);
    va.setInterpolator(Anim.SOFT);
    va.addUpdateListener(a -> {
      float fr = (float) a.getAnimatedValue();
      t.getBackground().setAlpha(Math.round(a0 + (toA - a0) * fr));
      lp.weight = w0 + (toW - w0) * fr;
      t.setLayoutParams(lp);
      // fr*1.4-0.4 stays at 0 until fr is about 0.29, reaches 0.3 at fr 0.5 and 1 at fr 1.
      if (on) lb.setAlpha(Math.max(0f, fr * 1.4f - 0.4f)); //label fades in during the later part of the grow
    });
    tabAnim[k] = va;
    va.start();
  }

  //page-title crossfade
  void swapTitle(String t, boolean animate) {
    title.animate().cancel();
    if (!animate) { title.setText(t); title.setAlpha(1f); return; }
    // Fades out for 120ms, swaps the text, then fades in for 320ms; the cancel above drops any
    // pending swap so an older title can't overwrite a newer one.
    title.animate().alpha(0f).setStartDelay(0).setDuration(120).withEndAction(() -> {
      title.setText(t);
      title.animate().alpha(1f).setStartDelay(0).setDuration(320).setInterpolator(Anim.SOFT).start();
    }).start();
  }

  //header height and title scale collapse with the scroll; the header stays on every page
  void applyHeader(int y) {
    // At 45dp of scroll f is 0.5, so the height is halfway between max and min and the title scale
    // is 0.86.
    float f = Math.max(0f, Math.min(1f, y / (float) U.dp(act, 90))); //fully collapsed after 90dp of scroll
    // On compact screens max equals min, so only the title scale changes.
    int max = hdrMax(act), min = U.hdrMin(act);
    int h = Math.round(max - (max - min) * f);
    ViewGroup.LayoutParams lp = header.getLayoutParams();
    if (lp.height != h) {
      lp.height = h;
      //when the header is already laid out, measure and lay it out directly instead of requesting a layout pass
      if (header.getWidth() > 0 && !header.isLayoutRequested()) {
        header.measure(
            View.MeasureSpec.makeMeasureSpec(header.getWidth(), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        header.layout(header.getLeft(), header.getTop(), header.getRight(), header.getTop() + h);
      } else header.setLayoutParams(lp);
    }
    float s = 1f - 0.28f * f; //title shrinks to 72%
    title.setScaleX(s); title.setScaleY(s);
    // Called on every scroll update, even when the height didn't change.
    act.banner.layout(); //banner follows the resized header
  }

  //tab badge: count plus a pop-in on reveal
  void setBadge(int tab, int n) {
    TextView b = badges[tab];
    if (b == null) return;
    // Zero or negative hides the badge and clears the tab's spoken state.
    if (n <= 0) { b.setVisibility(View.GONE); U.state(tabs[tab], LABELS[tab], ""); return; }
    // Counts above 9 are shown as "9+" and spoken as "mehr als 9 neue Beiträge"; exactly 1 uses
    // the singular.
    b.setText(n > 9 ? "9+" : String.valueOf(n));
    U.state(tabs[tab], LABELS[tab], n == 1 ? "1 neuer Beitrag"
        : (n > 9 ? "mehr als 9" : n) + " neue Beiträge");
    // The pop plays only when the badge goes from hidden to visible; a visible badge just gets new
    // text.
    if (b.getVisibility() == View.VISIBLE) return;
    b.setVisibility(View.VISIBLE);
    b.setScaleX(0.3f); b.setScaleY(0.3f);
    b.animate().scaleX(1).scaleY(1).setStartDelay(0).setDuration(320).setInterpolator(Anim.POP).start();
  }

  //badge = new entries whose id is greater than anything already seen on this device for the tab
  void refreshBadges() {
    // Index i maps feed to tab: news to Start (0), specials to Specials (1); seenTab uses the same
    // mapping.
    String[] tables = {"news", "specials"};
    for (int i = 0; i < 2; i++) {                     //Start + Specials — the entries behind the badges
      int tab = i; String table = tables[i];
      // Two independent requests; each callback sets only its own tab's badge, in whatever order
      // they return.
      Api.get(act, "/api/" + table + ".php", act.reuseMs(), (json, src) -> {
        // The callback can arrive after the activity is destroyed and then does nothing.
        if (act.isDestroyed()) return;
        try {
          JSONArray a = new JSONArray(json);
          int max = 0;
          // optInt gives 0 for a missing id, so an empty or id-less list yields max 0.
          for (int k = 0; k < a.length(); k++) max = Math.max(max, a.getJSONObject(k).optInt("id"));
          int seen = Prefs.seen(act, table);
          // With the tab open the stored id becomes max, so the count below is 0 and the badge
          // hides.
          if (act.current == tab) { Prefs.setSeen(act, table, max); seen = max; } //tab is open → mark as seen
          int n = 0; long now = System.currentTimeMillis();
          for (int k = 0; k < a.length(); k++) {
            JSONObject o = a.getJSONObject(k);
            // An entry counts only if FeedPage.isNew accepts it for the current time and its id is
            // above the stored one; with seen 40 and new entries 41, 42 and 39, n is 2.
            if (FeedPage.isNew(act, table, o, now) && o.optInt("id") > seen) n++;
          }
          setBadge(tab, n);
        } catch (JSONException e) { /* malformed → no badge */ }
      }, e -> { /* failed → no badge */ });
    }
  }
  /**
   * Any table other than "news" maps to tab 1.
   */
  void seenTab(String table, int max) { Prefs.setSeen(act, table, max); setBadge(table.equals("news") ? 0 : 1, 0); } //opening = seen

  void snack(String msg) {
    // Brought to front so views added after build can't cover it.
    snackView.bringToFront();
    snackView.animate().cancel();
    snackView.setText(msg);
    snackView.setVisibility(View.VISIBLE);
    // Each call restarts the cycle: slide in over 480ms, wait 2200ms, fade out over 320ms, then
    // INVISIBLE; the cancel above drops the previous message's pending hide.
    snackView.setAlpha(0f);
    snackView.setTranslationY(U.dp(act, 36));   //slides up into place
    snackView.animate().alpha(1f).translationY(0).setStartDelay(0).setDuration(480)
        .setInterpolator(Anim.SOFT)
        .withEndAction(() -> snackView.animate().alpha(0f).translationY(U.dp(act, 16))
            .setStartDelay(2200).setDuration(320).setInterpolator(Anim.SMOOTH)
            .withEndAction(() -> snackView.setVisibility(View.INVISIBLE)).start())
        .start();
  }

  //stops every animation Chrome owns (tab animators, snack and title fades)
  void stop() {
    for (ValueAnimator va : tabAnim) { if (va != null) va.cancel(); }
    for (View v : new View[]{snackView, title}) if (v != null) v.animate().cancel();
  }
}

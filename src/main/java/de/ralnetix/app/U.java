package de.ralnetix.app;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gemeinsame UI-Bausteine: Design-Tokens für hell/dunkel, Marken-Farben,
 * Typografie, Maße und Hilfen. apply() setzt die View-Tokens um.
 */
final class U {
  private U() {}

  // ----- Marken-Farben -----
  // BRAND für das dunkle Design, BRAND_LIGHT als lesbare Stufe auf hellen Flächen.
  static final int[] BRAND      = {0xFFFF6B6B, 0xFFFFD93D, 0xFF6BCB77, 0xFF4D96FF, 0xFFC77DFF};
  /**
   * Must stay index-aligned with BRAND and the same length. brandText() and apply() look up the
   * light step by BRAND's index.
   */
  private static final int[] BRAND_LIGHT =
    {0xFFAA4747, 0xFF77651C, 0xFF3C7343, 0xFF3567AF, 0xFF8352A8};
  static final int RED = BRAND[0], YELLOW = BRAND[1], GREEN = BRAND[2],
                   BLUE = BRAND[3], PURPLE = BRAND[4];
  static final int CREAM = 0xFFF3F1EA, ON_COLOR = 0xFF141414;

  // ----- View-Tokens (hell/dunkel) -----
  static boolean dark = true;
  // Gewählter Akzent als Index in BRAND, -1 = Standardakzent
  static int accentIdx = -1;
  static int BG, BG2, SURFACE, SURFACE2, SURFACE3, TEXT, MUTED, DIM,
             LINE, LINE2, LINE3, ACCENT, WARN, ON_ACCENT, GLASS, GLASS_LINE,
             BLOB_ALPHA;

  static {
    // Runs once at class load, so every token has a dark-theme value before any builder reads it.
    apply(true); // Startwerte: dunkles Design
  }

  /** Ausgewählte Farbe als Fülle: die helle Stufe im hellen Modus. */
  static int brandFill(int brand) {
    return brandText(brand);
  }

  /**
   * Rewrites every view token, so views built before a theme switch keep their old colours until
   * they are rebuilt. The chosen accent is applied last so it wins over the default ACCENT.
   */
  static void apply(boolean d) {
    dark = d;
    if (d) {
      BG =        0xFF121214; BG2 =       0xFF16161A; SURFACE =   0xFF1C1C21;
      SURFACE2 =  0xFF24242B; SURFACE3 =  0xFF2E2E36; TEXT =      CREAM;
      MUTED =     0xFFB4B1A9; DIM =       0xFF9C998F; ACCENT =    BLUE;
      LINE =      0x14FFFFFF; LINE2 =     0x24FFFFFF; LINE3 =     0x3DFFFFFF;
      WARN =      YELLOW;     GLASS =     0xEB1C1C21; GLASS_LINE = LINE;
      BLOB_ALPHA = 0x4D;      ON_ACCENT = ON_COLOR;
    } else {
      BG =        0xFFF6F4EE; BG2 =       0xFFF0EDE5; SURFACE =   0xFFFFFFFF;
      SURFACE2 =  0xFFEFECE4; SURFACE3 =  0xFFE4E0D6; TEXT =      0xFF1A1A1D;
      MUTED =     0xFF55534E; DIM =       0xFF65635C; ACCENT =    0xFF2467B8;
      LINE =      0x14000000; LINE2 =     0x24000000; LINE3 =     0x42000000;
      WARN =      0xFF8C6100; GLASS =     0xE6FFFFFF; GLASS_LINE = 0x1A000000;
      BLOB_ALPHA = 0x40;      ON_ACCENT = 0xFFFFFFFF;
    }
    // A chosen accent overrides the theme default in both modes. The bounds check means a stale or
    // out-of-range index silently keeps the default. In light mode the darker BRAND_LIGHT step at
    // the same index is used.
    if (accentIdx >= 0 && accentIdx < BRAND.length)
      ACCENT = d ? BRAND[accentIdx] : BRAND_LIGHT[accentIdx];
  }

  /** Farbe mit neuem Alpha-Wert. */
  static int alpha(int argb, int a) {
    // a is expected in the range 0–255. Higher bits would spill outside the alpha byte.
    return (a << 24) | (argb & 0x00FFFFFF);
  }

  // ----- Typografie: Fredoka (Display) + Nunito (Fließtext) -----
  static final int W_REGULAR = 400, W_SEMIBOLD = 600, W_BOLD = 700,
                   W_EXTRABOLD = 800;
  private static Typeface fredoka, nunito;
  private static final android.util.SparseArray<Typeface> FACES =
      new android.util.SparseArray<>();
  private static boolean fontsTried;

  /** Schriften einmalig laden; schlägt das fehl, greift der Systemfont. */
  private static void loadFonts(Context c) {
    // Loading is tried only once, even after a failure, so a missing font is not requested again
    // on every call.
    if (fontsTried) return;
    fontsTried = true;
    try {
      fredoka = c.getResources().getFont(R.font.fredoka);
      nunito  = c.getResources().getFont(R.font.nunito);
    } catch (RuntimeException e) {
      fredoka = null; nunito = null; // Systemfont
    }
  }

  static Typeface face(Context c, boolean display, int weight) {
    loadFonts(c);
    Typeface base = display ? fredoka : nunito;
    // Without a bundled font, weights 600 and above fall back to the system bold face and
    // everything lighter uses the default face.
    if (base == null)
      return weight >= W_SEMIBOLD ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
    // Cache key keeps the two families apart. Weights stay well below 10000, so display 600 maps
    // to 10600 and body 600 maps to 600.
    int key = (display ? 10000 : 0) + weight;
    Typeface t = FACES.get(key);
    if (t == null) { t = Typeface.create(base, weight, false); FACES.put(key, t); }
    return t;
  }

  /** Schrift einer bestehenden View setzen. */
  static void font(TextView t, boolean display, int weight) {
    t.setTypeface(face(t.getContext(), display, weight));
  }

  // ----- Dichte/Maße (Raster 4 dp) -----
  static final int OFFSET = 5, TINT = 36, CARD_PAD = 18;
  static final int OFFSET_PHOTO = 7;
  static final int GUTTER = 16, SECTION = 28;
  static final int SP_1 = 4, SP_2 = 8, SP_3 = 12, SP_4 = 16, SP_5 = 20,
                   SP_6 = 24, SP_8 = 32;
  // Schriftskala
  static final int TS_DISPLAY = 34, TS_H1 = 28, TS_H2 = 22, TS_TITLE = 18,
                   TS_BODY_L = 17, TS_BODY = 15, TS_BUTTON = 16, TS_SMALL = 13,
                   TS_LABEL = 12, TS_CAPTION = 12;
  // Abrundung/Flächen
  static final int R_XS = 10, R_SM = 14, R_MD = 20, R_TILE = 16, R_CARD = 18,
                   R_LG = 28, R_PHOTO = 22, R_PILL = 999;
  // Header-Höhen: 54 dp eingeklappt, 84 dp ausgeklappt (vor Schriftskalierung).
  static final int HDR_MIN = 54, HDR_MAX = 84;

  /** Systemschriftskala, auf 1.0 bis 2.0 begrenzt. */
  static float fontGrow(Context c) {
    float s = c.getResources().getConfiguration().fontScale;
    // The scale is clamped so a small system font never shrinks the header and a huge one stops at
    // double size.
    return Math.max(1f, Math.min(2f, s));
  }
  /** Ausgeklappte Header-Höhe: 84 dp, wächst mit der Schriftskala. */
  static int hdrMax(Context c) {
    // Grows 28 dp per unit of font scale above 1.0. At scale 1.5 this gives 84 + 14 = 98 dp, and
    // at the 2.0 cap it gives 112 dp.
    return dp(c, HDR_MAX + 28 * (fontGrow(c) - 1f));
  }
  /** Eingeklappte Header-Höhe: 54 dp, wächst mit der Schriftskala. */
  static int hdrMin(Context c) {
    // Grows 20 dp per unit of font scale. At scale 1.5 this gives 64 dp, and at the cap it gives
    // 74 dp.
    return dp(c, HDR_MIN + 20 * (fontGrow(c) - 1f));
  }

  static int dp(Context c, float v) {
    // Rounds to the nearest pixel. 1.5 dp at density 2.0 gives 3 px.
    return Math.round(v * c.getResources().getDisplayMetrics().density);
  }

  // ----- Bausteine -----

  static TextView text(Context c, String s, float sp, int color, boolean bold) {
    TextView t = new TextView(c);
    t.setText(s);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    t.setTextColor(color);
    // Fett: ab 17 sp Display-Schrift, sonst Fließtext-Schrift extrafett
    t.setTypeface(bold
        ? face(c, sp >= 17, sp >= 17 ? W_SEMIBOLD : W_EXTRABOLD)
        : face(c, false, W_REGULAR));
    return t;
  }

  /** Überschrift in der Display-Schrift. */
  static TextView display(Context c, String s, float sp, int color) {
    TextView t = text(c, s, sp, color, false);
    t.setTypeface(face(c, true, W_SEMIBOLD));
    t.setLetterSpacing(-0.01f);
    t.setAccessibilityHeading(true); // für die Überschriftennavigation
    return t;
  }

  /** Kleine Etiketten: 12 sp extrafett, Versalien, gespreizt. */
  static TextView label(Context c, String s, int color) {
    TextView t = text(c, s, TS_LABEL, color, false);
    t.setTypeface(face(c, false, W_EXTRABOLD));
    t.setAllCaps(true);
    t.setLetterSpacing(0.12f);
    return t;
  }

  /** Nebensatz/Metazeile unter Inhalten. */
  static TextView caption(Context c, String s) {
    TextView t = text(c, s, TS_CAPTION, DIM, false);
    t.setTypeface(face(c, false, W_SEMIBOLD));
    return t;
  }

  /** Fließtext, 15 sp, Zeilenabstand 1.2. */
  static TextView body(Context c, String s) {
    TextView t = text(c, s, TS_BODY, MUTED, false);
    t.setLineSpacing(0, 1.2f);
    return t;
  }

  /** Karten-Titel in der Display-Schrift. */
  static TextView title(Context c, String s) {
    return display(c, s, TS_TITLE, TEXT);
  }

  /** Marken-Farbe für wechselnde Elemente. */
  static int brand(int i) {
    // floorMod keeps negative indices in range. -1 maps to the last colour.
    return BRAND[Math.floorMod(i, BRAND.length)];
  }

  /** Marken-Farben für einen geschlossenen Sweep-Verlauf (erste Farbe am Ende wiederholt). */
  static int[] sweepColors() {
    // The array is one longer than BRAND so a sweep gradient closes without a seam at 360°.
    int[] c = new int[BRAND.length + 1];
    System.arraycopy(BRAND, 0, c, 0, BRAND.length);
    c[BRAND.length] = BRAND[0];
    return c;
  }

  /** Stufen für haptic(). */
  static final int H_TICK = 0, H_CONFIRM = 1, H_THRESHOLD = 2,
                   H_REJECT = 3, H_SOFT = 4;

  /** Haptisches Feedback je Stufe; neuere Konstanten ab API 30 bzw. 34,
   *  darunter ein älterer Ersatz. */
  static void haptic(View v, int kind) {
    if (v == null) return;
    // Unknown kinds, and H_SOFT, fall through to CONTEXT_CLICK.
    v.performHapticFeedback(switch (kind) {
      case H_TICK -> android.view.HapticFeedbackConstants.CLOCK_TICK;
      case H_CONFIRM -> Build.VERSION.SDK_INT >= 30
          ? android.view.HapticFeedbackConstants.CONFIRM
          : android.view.HapticFeedbackConstants.VIRTUAL_KEY;
      case H_THRESHOLD -> Build.VERSION.SDK_INT >= 34
          ? android.view.HapticFeedbackConstants.GESTURE_THRESHOLD_ACTIVATE
          : android.view.HapticFeedbackConstants.CONTEXT_CLICK;
      case H_REJECT -> Build.VERSION.SDK_INT >= 30
          ? android.view.HapticFeedbackConstants.REJECT
          : android.view.HapticFeedbackConstants.LONG_PRESS;
      default -> android.view.HapticFeedbackConstants.CONTEXT_CLICK;
    });
  }

  static GradientDrawable box(Context c, int color, float radiusDp) {
    GradientDrawable g = new GradientDrawable();
    g.setColor(color);
    g.setCornerRadius(dp(c, radiusDp));
    return g;
  }

  static GradientDrawable framed(Context c, int color, float radiusDp, int strokeColor) {
    GradientDrawable g = box(c, color, radiusDp);
    // The stroke is at least 1 px, even on a low-density screen where 1 dp would round to 0.
    g.setStroke(Math.max(1, dp(c, 1)), strokeColor);
    return g;
  }

  /** Halbtransparente Kartenfläche mit Rand. */
  static GradientDrawable glass(Context c, float radiusDp) {
    return framed(c, GLASS, radiusDp, GLASS_LINE);
  }

  /** Undurchsichtige Kartenfläche mit Rand. */
  static GradientDrawable glassSolid(Context c, float radiusDp) {
    return framed(c, dark ? 0xFF222228 : 0xFFFFFFFF, radiusDp,
        dark ? LINE2 : GLASS_LINE);
  }

  /** Versatz: die Fläche liegt oben links, der Schatten versetzt
   *  darunter. Schatten vor der Fläche zeichnen. */
  static LayerDrawable offset(Context c, GradientDrawable face, int shadow,
                              float radiusDp, int offDp) {
    int o = dp(c, offDp);
    // Array order is draw order, so the shadow must come before the face.
    LayerDrawable l =
        new LayerDrawable(
            new android.graphics.drawable.Drawable[]{
                box(c, shadow, radiusDp), face});
    // Shadow layer 0 is pushed right and down by o. Face layer 1 is pulled in by o on the right
    // and bottom, so both keep the same size and the shadow shows along two edges.
    l.setLayerInset(0, o, o, 0, 0);
    l.setLayerInset(1, 0, 0, o, o);
    return l;
  }

  /** Formularfeld. kind: "m" Mehrzeile, "n" Zahl, "p" Passwort, sonst Text. */
  static EditText input(Context c, String hint, String kind) {
    EditText e = new EditText(c);
    e.setHint(hint);
    e.setHintTextColor(DIM);
    e.setTextColor(TEXT);
    e.setTextSize(TypedValue.COMPLEX_UNIT_SP, TS_BUTTON);
    e.setBackground(field(c));
    int p = dp(c, SP_3 + 2);
    e.setPadding(dp(c, SP_3 + 3), p, dp(c, SP_3 + 3), p);
    e.setMinHeight(dp(c, 48));
    int type = InputType.TYPE_CLASS_TEXT;
    // kind must not be null. "n" replaces the text class entirely, so it is not combined with the
    // sentence-capitalisation flag.
    if (kind.equals("m"))
      type |= InputType.TYPE_TEXT_FLAG_MULTI_LINE
            | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
    else if (kind.equals("n")) type = InputType.TYPE_CLASS_NUMBER
            | InputType.TYPE_NUMBER_FLAG_SIGNED
            | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    else if (kind.equals("p")) type |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
    else type |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
    // Multi-line fields start typing at the top instead of vertically centred.
    if (kind.equals("m")) { e.setMinLines(3); e.setGravity(Gravity.TOP); }
    e.setInputType(type);
    e.setTypeface(face(c, false, W_SEMIBOLD));
    return e;
  }

  /** Feldhintergrund mit Akzent-Rahmen im Fokus. */
  static StateListDrawable field(Context c) {
    int bg = dark ? 0xFF141417 : BG;
    StateListDrawable s = new StateListDrawable();
    GradientDrawable on = box(c, bg, R_SM);
    on.setStroke(dp(c, 1.5f), ACCENT);
    // The focused state is added first because a StateListDrawable takes the first matching entry.
    // The empty state set matches everything.
    s.addState(new int[]{android.R.attr.state_focused}, on);
    s.addState(new int[]{}, framed(c, bg, R_SM, LINE2));
    return s;
  }

  /** Glas-Karte mit Innenabstand. */
  static LinearLayout card(Context c) {
    LinearLayout l = new LinearLayout(c);
    l.setOrientation(LinearLayout.VERTICAL);
    l.setBackground(glass(c, R_CARD));
    int p = dp(c, CARD_PAD);
    l.setPadding(p, p, p, p);
    return l;
  }

  /** Kind mit voller Breite und Abstand oben anhängen. */
  static void add(LinearLayout parent, View v, int topDp) {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.topMargin = dp(parent.getContext(), topDp);
    parent.addView(v, lp);
  }

  /** Umrandeter Text-Button (Aktion in Dialogen/Leisten). */
  static TextView button(Context c, String label, View.OnClickListener l) {
    TextView b = text(c, label, TS_BUTTON, TEXT, false);
    b.setTypeface(face(c, true, W_SEMIBOLD));
    b.setGravity(Gravity.CENTER);
    GradientDrawable g = box(c, 0x00000000, R_PILL);
    g.setStroke(dp(c, 1.5f), LINE3);
    b.setBackground(g);
    b.setPadding(dp(c, SP_5 - 2), dp(c, SP_3), dp(c, SP_5 - 2), dp(c, SP_3));
    b.setMinHeight(dp(c, 48));
    b.setOnClickListener(l);
    return b;
  }

  /** Gefüllter Haupt-Button mit Schatten in der Akzentfarbe. */
  static TextView primary(Context c, String label, View.OnClickListener l) {
    return primary(c, label, ACCENT, l);
  }

  /** Gefüllter Button mit versetztem Schatten in der angegebenen Farbe. */
  static TextView primary(Context c, String label, int shadow,
                          View.OnClickListener l) {
    TextView b = button(c, label, l);
    int face = dark ? CREAM : TEXT;
    b.setTextColor(dark ? ON_COLOR : 0xFFFFFFFF);
    b.setBackground(offset(c, box(c, face, R_PILL), shadow, R_PILL, OFFSET));
    // Versatz rechts/unten im Innenabstand ausgleichen.
    int p = dp(c, OFFSET);
    b.setPadding(dp(c, SP_5 - 2), dp(c, SP_3), dp(c, SP_5 - 2) + p, dp(c, SP_3) + p);
    // The minimum height grows by the offset so the visible pill still reaches 48 dp.
    b.setMinHeight(dp(c, 48) + p);
    return b;
  }

  /** Gefüllter Button in einer Markenfarbe. */
  static TextView filled(Context c, String label, int color, View.OnClickListener l) {
    TextView b = button(c, label, l);
    b.setBackground(box(c, dark ? color : brandFill(color), R_PILL));
    b.setTextColor(dark ? ON_COLOR : 0xFFFFFFFF);
    return b;
  }

  /** Wahl-Chip an/aus in einer Markenfarbe. Dunkel: Farbe gefüllt;
   *  hell: lesbare Stufe der Farbe. */
  static void chip(TextView b, boolean on, int color) {
    Context c = b.getContext();
    int fill = dark ? color : brandFill(color);
    android.graphics.drawable.Drawable bg = on
        ? box(c, color == YELLOW ? YELLOW : fill, R_PILL)
        : framed(c, SURFACE, R_PILL, LINE2);
    // Ist die View höher als 40 dp, den Hintergrund auf 40 dp einrücken.
    int in = Math.max(0, (b.getMinHeight() - dp(c, 40)) / 2);
    bg(b, in > 0 ? new android.graphics.drawable.InsetDrawable(
        bg, 0, in, 0, in) : bg);
    // Reads as: off uses TEXT; on with yellow or the dark theme uses near-black; otherwise white.
    b.setTextColor(!on ? TEXT : color == YELLOW || dark ? ON_COLOR : 0xFFFFFFFF);
    b.setSelected(on);
  }

  /** Hintergrund setzen und die Innenabstände erhalten. */
  static void bg(View v, android.graphics.drawable.Drawable d) {
    int l = v.getPaddingLeft(), t = v.getPaddingTop(),
        r = v.getPaddingRight(), b = v.getPaddingBottom();
    // setBackground may replace the padding with the drawable's own padding, so the values saved
    // above are restored.
    v.setBackground(d);
    v.setPadding(l, t, r, b);
  }

  /** Neuer Wahl-Chip. */
  static TextView chip(Context c, CharSequence label, boolean on, int color) {
    // The label is set afterwards because it is a CharSequence, so styled text survives where
    // text() only takes a String.
    TextView b = text(c, "", TS_SMALL, TEXT, false);
    b.setText(label);
    b.setTypeface(face(c, false, W_EXTRABOLD));
    b.setGravity(Gravity.CENTER);
    b.setPadding(dp(c, SP_4), dp(c, SP_2), dp(c, SP_4), dp(c, SP_2));
    b.setMinHeight(dp(c, 40));
    // Shares the on/off styling with later toggles of the same chip. It must come after
    // setMinHeight because the inset depends on it.
    chip(b, on, color);
    return b;
  }

  /** Sektionsüberschrift: Etikett in Markenfarbe mit Punkt auf getönter
   *  Pill-Fläche. Abstand setzt der Aufrufer. */
  static TextView sectionLabel(Context c, String text, int color) {
    TextView t = label(c, text, brandText(color));
    GradientDrawable dot =
        new GradientDrawable();
    dot.setShape(GradientDrawable.OVAL);
    dot.setColor(brandText(color));
    int d = dp(c, 7);
    dot.setSize(d, d);
    t.setCompoundDrawablesRelativeWithIntrinsicBounds(dot, null, null, null);
    t.setCompoundDrawablePadding(dp(c, 7));
    // The tint alpha is 36 of 255 in dark mode and 31 in light mode, on the raw brand colour. The
    // label and dot use the readable step instead.
    t.setBackground(box(c, alpha(color, dark ? TINT : 31), R_PILL));
    t.setPadding(dp(c, 11), dp(c, 5), dp(c, 12), dp(c, 5));
    t.setGravity(Gravity.CENTER_VERTICAL);
    return t;
  }

  /** View mit natürlicher Größe in eine Zeile betten. */
  static LinearLayout hug(View v) {
    LinearLayout strap = new LinearLayout(v.getContext());
    strap.addView(v, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return strap;
  }

  /** Kachel mit Symbol in der Markenfarbe auf getöntem Grund. */
  static android.widget.FrameLayout iconTile(Context c, int iconRes, int color, int sizeDp) {
    android.widget.FrameLayout t = new android.widget.FrameLayout(c);
    t.setBackground(box(c, alpha(color, dark ? TINT : 31),
        sizeDp >= 40 ? 12 : R_XS));
    android.widget.ImageView iv = new android.widget.ImageView(c);
    iv.setImageResource(iconRes);
    iv.setColorFilter(brandText(color));
    // The icon fills 55 % of the tile. A 40 dp tile gives 22 dp.
    int isz = Math.round(sizeDp * 0.55f);
    t.addView(iv, new android.widget.FrameLayout.LayoutParams(
        dp(c, isz), dp(c, isz), Gravity.CENTER));
    t.setImportantForAccessibility(
        View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS); // dekorativ
    return t;
  }

  /** Listenzeile: Symbol-Kachel, Titel, optionaler Untertitel, Pfeil. */
  static LinearLayout row(Context c, int iconRes, int color, String title,
                          String sub, View.OnClickListener onClick) {
    LinearLayout row = new LinearLayout(c);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setMinimumHeight(dp(c, 56));
    row.setBackground(framed(c, dark ? SURFACE2 : BG, R_SM, LINE));
    int p = dp(c, 10);
    row.setPadding(p, dp(c, 8), p, dp(c, 8));
    row.addView(iconTile(c, iconRes, color, 40), new LinearLayout.LayoutParams(
        dp(c, 40), dp(c, 40)));
    LinearLayout col = new LinearLayout(c);
    col.setOrientation(LinearLayout.VERTICAL);
    TextView t = text(c, title, TS_BODY, TEXT, true);
    col.addView(t);
    if (sub != null) {
      TextView s = text(c, sub, TS_SMALL, MUTED, false);
      col.addView(s);
    }
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    lp.leftMargin = dp(c, SP_3);
    lp.rightMargin = dp(c, SP_2);
    row.addView(col, lp);
    // Pfeil dezent und für Screenreader ausgeblendet.
    android.widget.ImageView arrow = new android.widget.ImageView(c);
    arrow.setImageResource(R.drawable.ic_l_arrow_right);
    arrow.setColorFilter(DIM);
    arrow.setImportantForAccessibility(
        View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    row.addView(arrow, new LinearLayout.LayoutParams(dp(c, 20), dp(c, 20)));
    // The whole row is announced as one item. The subtitle is appended only when present.
    row.setContentDescription(sub == null ? title : title + ". " + sub);
    row.setOnClickListener(onClick);
    return row;
  }

  /** Preisschild: gratis grün, sonst gelb. */
  static TextView priceTag(Context c, double eur, float sp) {
    TextView t = text(c, PreisePage.eur(eur), sp, ON_COLOR, false);
    t.setTypeface(face(c, true, W_SEMIBOLD));
    // The comparison is exact, so only a price of exactly 0 shows green.
    t.setBackground(box(c, eur == 0 ? GREEN : YELLOW, R_PILL));
    t.setPadding(dp(c, SP_3 - 2), dp(c, SP_1 - 1), dp(c, SP_3 - 2), dp(c, SP_1 - 1));
    t.setIncludeFontPadding(false);
    t.setGravity(Gravity.CENTER);
    return t;
  }

  /** Switch in App-Farben: Daumen und Spur je Zustand
   *  (deaktiviert, an, aus). */
  static void styleSwitch(android.widget.Switch sw) {
    // Order matters because the first matching state wins. Disabled is checked before checked, so
    // a disabled switch that is on still shows the disabled colours.
    int[][] st = {
        new int[]{-android.R.attr.state_enabled},
        new int[]{android.R.attr.state_checked}, new int[]{}};
    sw.setThumbTintList(new android.content.res.ColorStateList(st, new int[]{
        dark ? 0xFF55555E : 0xFFCFCBC1,   // deaktiviert
        dark ? CREAM : 0xFFFFFFFF,        // an
        dark ? 0xFFB4B1A9 : 0xFFFFFFFF})); // aus
    sw.setTrackTintList(new android.content.res.ColorStateList(st, new int[]{
        SURFACE3,                         // deaktiviert
        ACCENT,                           // an
        dark ? 0xFF3A3A43 : 0xFFB9B5AB})); // aus
    // SRC_IN replaces the track's own colour with the tint.
    sw.setTrackTintMode(android.graphics.PorterDuff.Mode.SRC_IN);
  }

  /** Runde Initialen-Plakette in der angegebenen Farbe. */
  static TextView avatar(Context c, String name, int fillColor, float sizeSp) {
    String n = name == null ? "" : name.trim();
    // An empty or blank name shows "?". Otherwise only the first character is upper-cased with
    // German rules.
    TextView t = text(c, n.isEmpty() ? "?" : n.substring(0, 1).toUpperCase(Locale.GERMANY),
        sizeSp, ON_COLOR, true);
    t.setGravity(Gravity.CENTER);
    GradientDrawable bg =
        new GradientDrawable();
    bg.setShape(GradientDrawable.OVAL);
    bg.setColor(fillColor);
    t.setBackground(bg);
    t.setImportantForAccessibility(
        View.IMPORTANT_FOR_ACCESSIBILITY_NO); // dekorativ
    return t;
  }

  // ----- Zustände aussprechen (Barrierefreiheit) -----

  /** Zustand eines Kontrollelements als stateDescription melden; vor
   *  API 30 an die Beschreibung angehängt. */
  static void state(View v, String label, String state) {
    // From API 30 the state is a separate stateDescription. Below that it is joined to the label
    // with a comma, and an empty or null state leaves the label alone.
    if (Build.VERSION.SDK_INT >= 30) {
      v.setContentDescription(label);
      v.setStateDescription(state);
    } else {
      v.setContentDescription(
          state == null || state.isEmpty() ? label : label + ", " + state);
    }
  }

  // ----- Hilfen -----

  /** Fehler- und Erfolgsfarbe der aktuellen Optik. */
  static int err() { return dark ? RED : 0xFFAA4747; }
  static int ok() { return dark ? GREEN : 0xFF3C7343; }

  /** Markenfarbe → lesbare Variante der aktuellen Optik. */
  static int brandText(int brand) {
    // In light mode only exact BRAND values are mapped. Any other colour, including an already
    // light step, is returned as is.
    if (dark) return brand;
    for (int i = 0; i < BRAND.length; i++)
      if (BRAND[i] == brand) return BRAND_LIGHT[i];
    return brand;
  }

  /** Button-Arbeitszustand: Beschriftung setzen, sperren und dimmen. */
  static void busy(TextView btn, boolean busy, String label) {
    if (btn == null) return;
    btn.setText(label);
    btn.setEnabled(!busy);
    // Only the alpha is dimmed. The label passed in is shown in both states.
    btn.setAlpha(busy ? 0.7f : 1f);
  }

  /** Tastatur schließen, Fokus entfernen. */
  static void hideKeyboard(android.app.Activity a) {
    View f = a.getCurrentFocus();
    if (f == null) return;
    android.view.inputmethod.InputMethodManager imm =
        a.getSystemService(android.view.inputmethod.InputMethodManager.class);
    // The keyboard is hidden only when something has focus, and focus is then cleared.
    if (imm != null)
      imm.hideSoftInputFromWindow(f.getWindowToken(), 0);
    f.clearFocus();
  }

  /** Antwort als Array lesen: blankes Array oder {items:[…]};
   *  null bei Fehler. */
  static JSONArray items(String raw) {
    if (raw == null) return null;
    try {
      // Leading whitespace is ignored when choosing the form. An object without "items", or with a
      // non-array value, also yields null.
      return raw.trim().startsWith("[")
          ? new JSONArray(raw) : new JSONObject(raw).optJSONArray("items");
    } catch (JSONException e) { return null; }
  }

  /** Zweistellig mit führender Null. */
  static String two(int n) {
    // Only pads values below 10. Negative numbers come back without padding, for example -3
    // becomes "0-3".
    return n < 10 ? "0" + n : String.valueOf(n);
  }

  /** „yyyy-MM-dd“ → Datum, streng gelesen; null bei leer oder ungültig. */
  static java.util.Date parseYmd(String ymd) {
    if (ymd == null || ymd.isEmpty()) return null;
    try {
      java.text.SimpleDateFormat f =
          new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY);
      // Strict parsing rejects values like 2026-02-30 instead of rolling them over into March.
      f.setLenient(false);
      return f.parse(ymd);
    } catch (Exception e) { return null; }
  }

  /** „yyyy-MM-dd“ → „Mittwoch, 15.07.2026“; Rohwert bei ungültigem Datum. */
  static String longDate(String ymd) {
    java.util.Date d = parseYmd(ymd);
    return d == null ? ymd
        : new java.text.SimpleDateFormat("EEEE, dd.MM.yyyy", Locale.GERMANY).format(d);
  }

  /* Datumsformate je Thread, da SimpleDateFormat nicht threadsicher ist. */
  private static ThreadLocal<java.text.SimpleDateFormat> fmt(String p) {
    return ThreadLocal.withInitial(() ->
        new java.text.SimpleDateFormat(p, Locale.GERMANY));
  }
  /**
   * XXX accepts offsets such as +02:00 or Z. Times without a zone offset fail and parseDate
   * returns 0.
   */
  private static final ThreadLocal<java.text.SimpleDateFormat> ISO =
      fmt("yyyy-MM-dd'T'HH:mm:ssXXX");
  private static final ThreadLocal<java.text.SimpleDateFormat> DAY =
      fmt("dd.MM.yyyy");
  private static final ThreadLocal<java.text.SimpleDateFormat> YMD =
      fmt("yyyy-MM-dd");
  private static final ThreadLocal<java.text.SimpleDateFormat> SHORT =
      fmt("EE dd.MM.");

  /** ISO-Zeit → epoch ms, 0 bei leer oder ungültig. */
  static long parseDate(String iso) {
    // 0 doubles as "no date", which fmtDate turns back into an empty string.
    if (iso == null || iso.isEmpty()) return 0;
    try {
      java.util.Date d = ISO.get().parse(iso);
      return d == null ? 0 : d.getTime();
    } catch (Exception e) { return 0; }
  }

  /** epoch ms → „dd.MM.yyyy“, leer bei 0. */
  static String fmtDate(long ms) {
    return ms == 0 ? "" : DAY.get().format(new java.util.Date(ms));
  }

  /** Heute als „yyyy-MM-dd“. */
  static String today() {
    return YMD.get().format(new java.util.Date());
  }

  /** „yyyy-MM-dd“ → „Mi 24.06.“; Rohwert, wenn er nicht passt. */
  static String shortDate(String ymd) {
    try {
      // The parser is lenient, so an out-of-range day rolls over instead of falling back to the
      // raw value. Null input lands in the catch and is returned unchanged.
      java.util.Date d = YMD.get().parse(ymd);
      return d == null ? ymd : SHORT.get().format(d);
    } catch (Exception e) { return ymd; }
  }

  /** Stream komplett lesen; Abbruch, sobald mehr als max Bytes kommen. */
  static byte[] readAll(java.io.InputStream in, int max) throws java.io.IOException {
    // The stream passed in is always closed, including when the size limit is exceeded.
    try (java.io.InputStream i = in;
         java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream()) {
      byte[] b = new byte[8192];
      int n;
      while ((n = i.read(b)) > 0) {
        o.write(b, 0, n);
        // The check runs after writing, so up to max plus one buffer (8 KB) may be held before the
        // limit trips.
        if (o.size() > max) throw new java.io.IOException("zu groß");
      }
      return o.toByteArray();
    }
  }

  /** Gebündeltes Asset als UTF-8 lesen (höchstens 4 MB); „[]“ bei Fehler. */
  static String readAsset(Context c, String name) {
    try {
      // The limit is 4 << 20, which is 4 MiB. Any failure, including a missing asset, yields an
      // empty JSON array so callers can parse the result directly.
      return new String(readAll(c.getAssets().open(name), 4 << 20),
          java.nio.charset.StandardCharsets.UTF_8);
    } catch (Exception e) { return "[]"; }
  }
}

/*
 * Builds and maintains a shared shopping-list card whose every read and change goes through one
 * server endpoint. card builds the views once and hands back load, and load fetches the list and
 * passes it to show. show rebuilds the open rows, checked rows and suggestion chips from that
 * response. Each tap, long press or add posts an "op" request and then calls load again, so the
 * screen always redraws from the server's answer.
 */
package de.ralnetix.app;

import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Die gemeinsame Einkaufsliste. Antippen hakt ab, lang drücken meldet »fast leer«. */
final class TeamEinkauf {
  /**
   * Every request targets this one path; the "op" field (add, set, weg, delete, aufraeumen) picks
   * the action.
   */
  static final String PATH = "/api/einkauf.php";
  /**
   * Caps the suggestion chips: with 30 removed items, only the first 24 in server order appear.
   */
  static final int MAX_SUGGEST = 24;

  private final MainActivity act;
  private LinearLayout rows, sugg;
  private View suggBox;
  private TextView count, clear;
  private EditText in;
  /**
   * Set while an add request is pending, so repeated taps or Enter presses cannot post the same
   * item twice.
   */
  private boolean sending;

  private TeamEinkauf(MainActivity a) { act = a; }

  /**
   * Only builds the views; nothing is fetched until the caller runs the returned Runnable.
   */
  static Runnable card(MainActivity act, LinearLayout box) {
    TeamEinkauf e = new TeamEinkauf(act);
    e.build(box);
    return e::load;
  }

  private void build(LinearLayout box) {
    LinearLayout c = U.card(act);
    LinearLayout top = new LinearLayout(act);
    top.setGravity(Gravity.CENTER_VERTICAL);
    TextView h = U.text(act, "Einkaufsliste", 17, U.TEXT, true);
    h.setAccessibilityHeading(true);
    top.addView(h, new LinearLayout.LayoutParams(0, -2, 1));
    count = U.caption(act, "");
    top.addView(count);
    c.addView(top);
    U.add(c, U.text(act,
        "Tippen: abhaken · Lang drücken: fast leer. Abgehaktes kannst du wegräumen und mit einem Tipp wieder aufnehmen.",
        12, U.DIM, false), 4);

    LinearLayout add = new LinearLayout(act);
    add.setGravity(Gravity.CENTER_VERTICAL);
    in = U.input(act, "Was fehlt?", "t");
    in.setImeOptions(EditorInfo.IME_ACTION_DONE);
    in.setSingleLine(true);
    // Handles both the keyboard's Done action and a hardware Enter key-down; returning true
    // consumes the event.
    in.setOnEditorActionListener((v, id, ev) -> {
      if (id == EditorInfo.IME_ACTION_DONE
          || (ev != null && ev.getKeyCode() == KeyEvent.KEYCODE_ENTER && ev.getAction() == KeyEvent.ACTION_DOWN)) {
        add(TeamSite.val(in));
        return true;
      }
      return false;
    });
    add.addView(in, new LinearLayout.LayoutParams(0, -2, 1));
    TextView plus = U.filled(act, "+", U.GREEN, v -> add(TeamSite.val(in)));
    plus.setContentDescription("Auf die Liste");
    plus.setTextSize(22);
    LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(U.dp(act, 52), U.dp(act, 48));
    pp.leftMargin = U.dp(act, 8);
    add.addView(plus, pp);
    U.add(c, add, 12);

    rows = new LinearLayout(act);
    rows.setOrientation(LinearLayout.VERTICAL);
    U.add(c, rows, 4);

    // Sends no item ids, only the op; after it answers, the list is loaded again.
    clear = U.button(act, "", v ->
        TeamSite.post(act, PATH, TeamSite.body("op", "aufraeumen"), (r, s) -> {
          act.snack("Abgehaktes weggeräumt");
          load();
        }));
    clear.setVisibility(View.GONE);
    U.add(c, clear, 12);

    LinearLayout sb = new LinearLayout(act);
    sb.setOrientation(LinearLayout.VERTICAL);
    sb.addView(U.label(act, "Schon mal gekauft – antippen zum Aufnehmen", U.DIM));
    HScroll hs = new HScroll(act);
    sugg = new LinearLayout(act);
    sugg.setGravity(Gravity.CENTER_VERTICAL);
    hs.addView(sugg);
    U.add(sb, hs, 8);
    // Stays hidden until show finds at least one removed item.
    sb.setVisibility(View.GONE);
    suggBox = sb;
    U.add(c, sb, 16);

    U.add(box, c, 12);
  }

  void load() {
    // When Team.on is false, no request is made and the card keeps its current contents.
    if (!Team.on(act)) return;
    Api.getTeam(act, PATH, (json, src) -> {
      // The response can arrive after the activity is gone, so view work is skipped then.
      if (!act.isDestroyed()) show(json);
    }, e -> {
      if (!act.isDestroyed()) TeamSite.note(act, rows, e.message(), true);
    });
  }

  /**
   * Clears and rebuilds everything on each call. An item flagged "weg" counts as removed even if
   * it is also checked.
   */
  void show(String json) {
    rows.removeAllViews();
    sugg.removeAllViews();
    JSONArray a = U.items(json);
    List<JSONObject> open = new ArrayList<>(), done = new ArrayList<>(), gone = new ArrayList<>();
    for (int i = 0; a != null && i < a.length(); i++) {
      JSONObject o = a.optJSONObject(i);
      if (o == null) continue;
      if (o.optBoolean("weg")) gone.add(o);
      else if (o.optBoolean("erledigt")) done.add(o);
      else open.add(o);
    }
    // Puts "fast leer" items first. List.sort is stable, so [A, B(low), C] becomes [B, A, C] and
    // the others keep server order.
    open.sort((x, y) -> Boolean.compare(y.optBoolean("fast_leer"), x.optBoolean("fast_leer")));
    count.setText(open.isEmpty() ? "" : open.size() + " offen");
    // Removed items alone still count as an empty list, so this message can appear next to
    // suggestions.
    if (open.isEmpty() && done.isEmpty())
      U.add(rows, U.text(act, "Nichts auf der Liste.", 13, U.MUTED, false), 6);
    for (JSONObject o : open) U.add(rows, row(o), 8);
    for (JSONObject o : done) U.add(rows, row(o), 8);

    clear.setText("Abgehaktes wegräumen (" + done.size() + ")");
    // The bulk button shows only for two or more checked items; with exactly one, its row's own
    // remove button is enough.
    clear.setVisibility(done.size() > 1 ? View.VISIBLE : View.GONE);

    for (int i = 0; i < Math.min(gone.size(), MAX_SUGGEST); i++) {
      JSONObject o = gone.get(i);
      TextView ch = U.chip(act, "+ " + o.optString("text"), false, U.GREEN);
      ch.setContentDescription(o.optString("text") + " wieder auf die Liste");
      // Re-adding goes through add, so the sending guard applies and the current user is sent as
      // "von".
      ch.setOnClickListener(v -> add(o.optString("text")));
      ch.setOnLongClickListener(v -> {
        TeamSite.confirm(act, "Ganz löschen?",
            "„" + o.optString("text") + "“ verschwindet auch aus den Vorschlägen.", "Löschen",
            () -> TeamSite.post(act, PATH, TeamSite.body("op", "delete", "id", o.opt("id")),
                (r, s) -> load()));
        return true;
      });
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
      lp.rightMargin = U.dp(act, 8);
      sugg.addView(ch, lp);
    }
    suggBox.setVisibility(gone.isEmpty() ? View.GONE : View.VISIBLE);
  }

  private View row(JSONObject o) {
    final boolean done = o.optBoolean("erledigt");
    final boolean low = o.optBoolean("fast_leer");
    LinearLayout r = new LinearLayout(act);
    r.setGravity(Gravity.CENTER_VERTICAL);
    // The yellow highlight needs low and not done, so a checked item loses it even while still
    // flagged.
    r.setBackground(low && !done
        ? U.box(act, 0xFFFFE57A, 14)
        : U.framed(act, U.dark ? U.SURFACE2 : U.BG, 14, U.LINE));
    r.setPadding(U.dp(act, 12), U.dp(act, 6), U.dp(act, 6), U.dp(act, 6));
    r.setMinimumHeight(U.dp(act, 52));
    TextView box = tick(done);
    r.addView(box, new LinearLayout.LayoutParams(U.dp(act, 26), U.dp(act, 26)));
    LinearLayout col = new LinearLayout(act);
    col.setOrientation(LinearLayout.VERTICAL);
    int ink = low && !done ? U.ON_COLOR : U.TEXT;
    TextView t = U.text(act, o.optString("text"), 15, done ? U.DIM : ink, true);
    t.setMaxLines(3);
    t.setEllipsize(TextUtils.TruncateAt.END);
    if (done) t.setPaintFlags(t.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    col.addView(t);
    // With low set and a non-empty "von", the subtitle reads "fast leer · von " followed by that
    // value.
    String sub = "";
    if (low && !done) sub = "fast leer";
    if (!o.optString("von").isEmpty())
      sub += (sub.isEmpty() ? "" : " · ") + "von " + o.optString("von");
    if (!sub.isEmpty())
      col.addView(U.text(act, sub, 12, low && !done ? 0xFF5A5200 : U.MUTED, low && !done));
    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1);
    cp.leftMargin = U.dp(act, 12);
    r.addView(col, cp);
    // Only checked rows get a button that removes them from the list with op "weg".
    if (done)
      r.addView(TeamSite.iconButton(act, R.drawable.ic_l_close, U.RED,
          "„" + o.optString("text") + "“ von der Liste nehmen",
          v -> TeamSite.post(act, PATH, TeamSite.body("op", "weg", "id", o.opt("id")),
              (res, s) -> load())));
    r.setContentDescription(o.optString("text") + (low ? ", fast leer" : "")
        + (done ? ", abgehakt" : ""));
    // The tick is restyled at once for feedback; the reload after set then replaces the whole row.
    r.setOnClickListener(v -> {
      U.haptic(v, U.H_TICK);
      styleTick(box, !done);
      set(o, "erledigt", !done);
    });
    r.setOnLongClickListener(v -> {
      U.haptic(v, U.H_CONFIRM);
      set(o, "fast_leer", !low);
      return true;
    });
    return r;
  }

  /**
   * Hidden from accessibility because the row's content description already says whether the item
   * is checked.
   */
  private TextView tick(boolean on) {
    TextView t = U.text(act, "", 15, U.ON_COLOR, true);
    t.setGravity(Gravity.CENTER);
    t.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    styleTick(t, on);
    return t;
  }

  /**
   * Builds a new oval each time; when off, colour 0 leaves the fill transparent and only the ring
   * shows.
   */
  private void styleTick(TextView t, boolean on) {
    t.setText(on ? "✓" : "");
    GradientDrawable g = new GradientDrawable();
    g.setShape(GradientDrawable.OVAL);
    g.setColor(on ? U.GREEN : 0);
    g.setStroke(U.dp(act, 2), on ? U.GREEN : U.LINE3);
    t.setBackground(g);
  }

  /**
   * The caller picks the flag name, so one call covers both checking and "fast leer". Both
   * callbacks given to post reload the list.
   */
  private void set(JSONObject o, String key, boolean val) {
    TeamSite.post(act, PATH, TeamSite.body("op", "set", "id", o.opt("id"), key, val),
        (r, s) -> load(), this::load);
  }

  /**
   * Empty text sends nothing and puts focus back on the input. sending is cleared in both
   * callbacks; until one of them runs, further adds are ignored.
   */
  private void add(String text) {
    if (sending) return;
    if (text.isEmpty()) {
      in.requestFocus();
      act.snack("Schreib zuerst, was fehlt");
      return;
    }
    sending = true;
    TeamSite.post(act, PATH, TeamSite.body("op", "add", "text", text, "von", Team.name(act)),
        (r, s) -> {
          sending = false;
          in.setText("");
          load();
        }, () -> sending = false);
  }
}

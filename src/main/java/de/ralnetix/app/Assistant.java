/*
 * Runs a streaming chat with the Helpy service and keeps the conversation in static fields, so a
 * rebuilt screen can show it again. show builds the views and replays SHOWN. ask turns recent HIST
 * entries and the new question into JSON and streams the reply through a HelpyClient sink. Chunks
 * collect in liveText and are drawn at most once per animation frame. finish picks the final text,
 * stores only complete exchanges in HIST and puts the question back into the field on failure. The
 * gen counter silences callbacks from superseded requests, and ui names the screen that callbacks
 * should draw on.
 */
package de.ralnetix.app;

import android.animation.ObjectAnimator;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

// Chat screen for the Helpy assistant, shown to team members only.
final class Assistant {

  /**
   * Cap on stored history entries; finish trims two at a time, so user/model pairs stay aligned.
   */
  private static final int MAX_HIST = 40;
  /**
   * ask sends at most KEEP - 2, that is 12, history entries before the new question.
   */
  private static final int KEEP = 14;
  /**
   * Cap on replayed bubbles; addShown drops the oldest single entries beyond it.
   */
  private static final int MAX_SHOWN = 60;
  private static final int MAX_INPUT = 700;

  /**
   * Any displayed reply containing this address gets a mail button under its bubble.
   */
  private static final String MAIL = "info@leuchtturm.example";
  private static final String GREETING =
      "Hallo, ich bin Helpy! \uD83D\uDC4B Ich helfe dem Team: Fragen zum Leuchtturm und zur App, Ideen fürs Programm, Texte für Aushänge und alles, was du wissen möchtest. "
      + "Was brauchst du?";
  private static final String EMPTY =
      "Entschuldigung, ich habe gerade keine Antwort gefunden. Bitte fragen Sie noch einmal.";
  private static final String BROKEN_NOTE =
      "\n\n(Die Antwort wurde unterbrochen – bitte fragen Sie noch einmal.)";
  /**
   * Prefix of BROKEN_NOTE; finish uses it to spot a cut-off reply, whether the note was added here
   * or already arrived in the text.
   */
  private static final String BROKEN_MARK = "(Die Antwort wurde unterbrochen";

  /**
   * In multiline mode, matches a line start with optional spaces, then * or -, then spaces; tidy
   * turns each match into a bullet sign.
   */
  private static final Pattern BULLET = Pattern.compile("(?m)^\\s*[*-]\\s+");
  private static final Pattern HASH = Pattern.compile("(?m)^#+\\s*");

  /**
   * Entries are {role, text} with role "user" or "model"; only complete exchanges are added,
   * always as a pair.
   */
  private static final List<String[]> HIST = new ArrayList<>();
  /**
   * Everything shown, including error texts and cut-off replies; show replays it on every rebuild.
   */
  private static final List<String[]> SHOWN = new ArrayList<>();
  /**
   * Streamed text of the running request; cleared when a request starts and when it finishes.
   */
  private static final StringBuilder liveText = new StringBuilder();
  private static boolean busy;
  /**
   * Raised by each ask and by reset; a sink whose captured value differs ignores its callbacks.
   */
  private static int gen;
  /**
   * Screen now displayed; set only after Screen.fill succeeds.
   */
  private static Ui ui;

  private Assistant() {}

  
  static void show(final MainActivity act) {
    if (!Team.on(act)) {
      return;
    }

    int fw = act.frame.getWidth();
    // If the frame is not laid out yet, its width is 0, so 320 dp is used instead and bubbles get
    // 78 % of that.
    fw = Math.max(fw, U.dp(act, 320));
    
    final int maxBubble = (int) (fw * 0.78f);

    LinearLayout root = new LinearLayout(act);

    root.setOrientation(LinearLayout.VERTICAL);

    
    TextView head = U.display(act, "Helpy", 22, U.TEXT);
    Drawable hi = act.getDrawable(R.drawable.ic_l_chat);
    if (hi != null) {
      hi = hi.mutate();
      hi.setTint(U.brandText(U.ACCENT));
      int sz = U.dp(act, 22);
      hi.setBounds(0, 0, sz, sz);
      head.setCompoundDrawablesRelative(null, null, hi, null);
      head.setCompoundDrawablePadding(U.dp(act, 8));
    }
    root.addView(U.hug(head));
    TextView sub = U.text(
        act,
        "KI-Assistent vom Leuchtturm. Helpy kann sich irren. Bitte keine Namen, Adressen "
            + "oder Telefonnummern eintippen.",
        12, U.MUTED, false);

    U.add(root, sub, 2);

    final ScrollView sv = new ScrollView(act);

    sv.setVerticalScrollBarEnabled(false);

    final LinearLayout list = new LinearLayout(act);

    list.setOrientation(LinearLayout.VERTICAL);

    sv.addView(list, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));

    // Height 0 with weight 1 lets the scroll view take the height left between header and input
    // row.
    LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);

    sp.topMargin = U.dp(act, 10);

    root.addView(sv, sp);

    final EditText in = input(act);

    final TextView send = sendButton(act);

    LinearLayout row = new LinearLayout(act);

    row.setOrientation(LinearLayout.HORIZONTAL);

    row.setGravity(Gravity.CENTER_VERTICAL);

    row.addView(in, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

    LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    bp.leftMargin = U.dp(act, 8);

    row.addView(send, bp);

    LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);

    rp.topMargin = U.dp(act, 10);

    root.addView(row, rp);

    final Ui u = new Ui(act, list, sv, in, send, maxBubble);

    
    // The greeting is drawn first but is kept in neither SHOWN nor HIST, so it is never sent.
    bubble(u, GREETING, false);

    // Replays earlier turns; model entries get their mail button again.
    for (String[] h : SHOWN) {

      TextView t = bubble(u, h[1], h[0].equals("user"));

      if (!h[0].equals("user")) {
        mailButton(u, t, h[1]);
      }
    }

    // A request from an earlier screen is still running: this bubble shows the text so far and
    // becomes the live bubble, pulsing only while nothing has arrived.
    if (busy) {

      u.live = bubble(u, liveText.length() == 0 ? "…" : tidy(liveText.toString()), false);

      if (liveText.length() == 0) {
        startDots(u);
      }
    }

    busyLook(u);

    scrollDown(sv);

    // Ignores blank input and input while a request runs; the field is cleared first, and finish
    // puts the question back if the reply fails.
    final Runnable go = () -> {
      final String q = in.getText().toString().trim();
      if (q.isEmpty() || busy) {
        return;
      }
      in.setText("");
      ask(u, q);
    };

    send.setOnClickListener(v -> go.run());

    in.setOnEditorActionListener((v, id, e) -> {
      if (id == EditorInfo.IME_ACTION_SEND) {
        go.run();
        return true;
      }
      return false;
    });

    // Screen not shown: this Ui's animator is stopped and the previous ui stays in place.
    if (Screen.fill(act, root) == null) {
      stopDots(u);
      return;
    }

    // Stops the pulse on the replaced screen's bubble before this screen takes over.
    if (ui != null && ui != u) {
      stopDots(ui);
    }
    ui = u;
  }


  private static EditText input(MainActivity act) {

    // The keyboard's send action reaches go through the editor-action listener set in show; text
    // is capped at MAX_INPUT (700) characters.
    EditText in = U.input(act, "Frage an Helpy …", "t");
    in.setInputType(InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    in.setHorizontallyScrolling(false);
    in.setMaxLines(3);
    in.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
    in.setRawInputType(InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    in.setMinHeight(U.dp(act, 48));
    in.setFilters(new InputFilter[] {new InputFilter.LengthFilter(MAX_INPUT)});
    return in;
  }

  private static TextView sendButton(MainActivity act) {
    TextView send = U.text(act, "Senden", 15, U.ON_ACCENT, true);
    send.setGravity(Gravity.CENTER);
    send.setBackground(U.box(act, U.ACCENT, U.R_PILL));
    int ph = U.dp(act, 16), pv = U.dp(act, 14);
    send.setPadding(ph, pv, ph, pv);
    send.setMinHeight(U.dp(act, 48));
    send.setMinWidth(U.dp(act, 48));
    send.setContentDescription("Frage an Helpy senden");
    return send;
  }

  
  /**
   * Clears ui only when it belongs to this activity, so detaching an older activity keeps a newer
   * screen.
   */
  static void detach(MainActivity act) {
    if (ui != null && ui.act == act) {
      stopDots(ui);
      ui = null;
    }
  }

  
  /**
   * The gen increment turns callbacks from a request already in flight into no-ops.
   */
  static void reset() {
    HIST.clear();
    SHOWN.clear();
    liveText.setLength(0);
    busy = false;
    gen++;
    HelpyClient.cancel();
    if (ui != null) {
      stopDots(ui);
    }
    ui = null;
  }

  private static void ask(Ui u, String q) {

    if (busy) {
      return;
    }

    final String json;

    // The JSON is built before any state changes, so a failure here leaves busy false and nothing
    // drawn.
    try {
      JSONArray messages = new JSONArray();
      // Sends at most the last KEEP-2 history entries (whole user/model pairs) plus the new
      // question, so the request starts with a user turn; with 20 stored entries and KEEP 14 it
      // starts at index 8.
      int from = Math.max(0, HIST.size() - (KEEP - 2));

      for (int i = from; i < HIST.size(); i++) {
        messages.put(new JSONObject()
            .put("role", HIST.get(i)[0])
            .put("text", HIST.get(i)[1]));
      }
      messages.put(new JSONObject().put("role", "user").put("text", q));

      json = new JSONObject().put("messages", messages).toString();
    } catch (Exception e) {
      return;
    }

    busy = true;

    // The sink keeps this number; a later ask or reset makes it stale.
    final int my = ++gen;

    liveText.setLength(0);
    addShown("user", q);
    bubble(u, q, true);

    // Placeholder that pulses via startDots until the first chunk is drawn.
    u.live = bubble(u, "…", false);

    startDots(u);

    busyLook(u);

    scrollDown(u.sv);

    HelpyClient.Sink sink = new HelpyClient.Sink() {

      @Override
      public void chunk(String s) {
        if (my != gen) {
          return;
        }
        liveText.append(s);
        // Prefers the screen open now, so output follows a rebuilt screen; otherwise uses the one
        // that asked.
        final Ui c = ui != null ? ui : u;
        // drawQueued merges all chunks arriving within one frame into a single setText of the
        // whole liveText; a detached bubble gets no draw, but the text stays in liveText.
        if (c.live == null || !c.live.isAttachedToWindow() || c.drawQueued) {
          return;
        }
        c.drawQueued = true;
        c.live.postOnAnimation(() -> {
          c.drawQueued = false;
          if (my != gen || c.live == null) {
            return;
          }
          // The first drawn chunk ends the pulse and restores full opacity.
          stopDots(c);
          c.live.setText(tidy(liveText.toString()));
          scrollDown(c.sv);
        });
      }

      @Override
      public void done(int code, String body, boolean broken) {
        if (my != gen) {
          return;
        }
        finish(ui != null ? ui : u, q, code, body, broken);
      }
    };
    HelpyClient.stream(u.act.getApplicationContext(), json, sink);
  }

  
  /**
   * HTTP 200 with text gives the reply, plus BROKEN_NOTE if the stream broke; 200 with no text
   * gives EMPTY; any other code goes to errorText. For example, a broken stream with "Hallo"
   * yields "Hallo" plus the note, complete is false, and the exchange stays out of HIST.
   */
  private static void finish(Ui u, String q, int code, String body, boolean broken) {

    busy = false;

    String text = tidy(liveText.toString()).trim();
    liveText.setLength(0);

    boolean complete = false;

    if (code == HttpURLConnection.HTTP_OK && !text.isEmpty()) {
      if (broken && !text.contains(BROKEN_MARK)) {
        text = text + BROKEN_NOTE;
      }
      complete = !text.contains(BROKEN_MARK);
    } else if (code == HttpURLConnection.HTTP_OK) {
      text = EMPTY;
    } else {
      text = errorText(code, body);
    }

    // Removing pairs from the front keeps HIST starting with a user turn; at 42 entries one pair
    // goes, leaving 40.
    if (complete) {

      HIST.add(new String[] {"user", q});
      HIST.add(new String[] {"model", text});

      while (HIST.size() > MAX_HIST) {
        HIST.remove(0);
        HIST.remove(0);
      }
    } else if (u.in.getText().length() == 0) {
      u.in.setText(q);
      u.in.setSelection(u.in.getText().length());
    }

    // Added whatever the outcome, so errors and cut-off replies appear again after a rebuild.
    addShown("model", text);

    stopDots(u);

    // Detached screen: the result is kept only in SHOWN and appears on the next show.
    if (!u.list.isAttachedToWindow()) {
      u.live = null;
      return;
    }

    // A screen without a live bubble gets a new one for the result.
    if (u.live == null) {
      u.live = bubble(u, text, false);
    }
    u.live.setText(text);
    u.live.setAlpha(1f);

    mailButton(u, u.live, text);

    u.live = null;

    busyLook(u);
    scrollDown(u.sv);
    u.list.announceForAccessibility("Helpy: " + text);
  }

  
  /**
   * Order matters: 404 and 401 fixed texts first, then a usable server body, then the client
   * codes, then 503, 429 and other 5xx, then a generic text with the code. For example, 500 with
   * body "Wartung" returns "Wartung"; 500 with an HTML body gives the overload text.
   */
  static String errorText(int code, String body) {

    if (code == HttpURLConnection.HTTP_NOT_FOUND) {
      return "Helpy ist auf dem Server noch nicht eingerichtet. Bitte schreiben Sie dem Team: "
          + MAIL;
    }
    if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
      return "Helpy steht nur dem Team zur Verfügung. Bitte melden Sie sich unter Mehr → Team-Bereich an.";
    }

    String b = usable(body);
    if (b != null) {
      return b;
    }

    if (code == HelpyClient.NO_NET) {
      return "Keine Internetverbindung. \uD83D\uDCF6 Bitte prüfen Sie WLAN oder mobile Daten und versuchen Sie es noch einmal.";
    }
    if (code == HelpyClient.TIMEOUT) {
      return "Helpy braucht gerade zu lange für eine Antwort. Bitte versuchen Sie es gleich noch einmal.";
    }
    if (code == HelpyClient.CONN) {
      return "Ich komme gerade nicht zum Server durch. Bitte prüfen Sie Ihre Internetverbindung und versuchen Sie es noch einmal.";
    }
    if (code == HttpURLConnection.HTTP_UNAVAILABLE) {
      return "Helpy ist auf dem Server noch nicht eingerichtet. Bitte schreiben Sie dem Team: "
          + MAIL;
    } else if (code == 429) {
      return
          "Helpy macht gerade eine kurze Pause. \uD83D\uDE05 Bitte versuchen Sie es in ein paar Minuten noch einmal oder schreiben Sie uns: "
              + MAIL;
    } else if (code >= 500) {
      return
          "Helpy ist gerade überlastet. Bitte versuchen Sie es in einer Minute noch einmal.";
    }
    return
        "Helpy kommt gerade nicht durch (Fehler " + code
            + "). Bitte versuchen Sie es noch einmal oder schreiben Sie uns: " + MAIL;
  }

  
  /**
   * Accepts short plain text only; null, empty after trim, over 300 characters, starting with <, {
   * or [, or containing "<html" gives null.
   */
  private static String usable(String body) {

    if (body == null) {
      return null;
    }

    String b = body.trim();

    if (b.isEmpty() || b.length() > 300) {
      return null;
    }

    char c = b.charAt(0);

    if (c == '<' || c == '{' || c == '[' || b.toLowerCase(Locale.ROOT).contains("<html")) {
      return null;
    }
    return b;
  }

  private static void addShown(String role, String text) {

    SHOWN.add(new String[] {role, text});

    while (SHOWN.size() > MAX_SHOWN) {
      SHOWN.remove(0);
    }
  }

  private static void busyLook(Ui u) {
    // While busy, send is disabled and half transparent.
    u.send.setEnabled(!busy);
    u.send.setAlpha(busy ? 0.5f : 1f);
  }

  
  /**
   * The button goes into the bubble's own column, below the text, which is why the parent must be
   * a LinearLayout.
   */
  private static void mailButton(Ui u, TextView t, String text) {

    if (text == null || !text.contains(MAIL) || !(t.getParent() instanceof LinearLayout)) {
      return;
    }

    LinearLayout col = (LinearLayout) t.getParent();
    final MainActivity act = u.act;

    TextView mail = U.button(act, "E-Mail an das Team",
        v -> act.open("mailto:" + MAIL + "?subject=Frage%20an%20den%20Leuchtturm"));
    mail.setMinHeight(U.dp(act, 48));
    mail.setContentDescription("E-Mail an das Team schreiben");

    LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    mp.topMargin = U.dp(act, 6);
    mp.leftMargin = U.dp(act, 4);

    col.addView(mail, mp);
  }

  
  /**
   * Each text sits in a full-width column aligned to the end for the user and to the start
   * otherwise; the TextView is returned so callers can update it or attach a mail button.
   */
  private static TextView bubble(Ui u, String text, boolean mine) {

    MainActivity act = u.act;

    LinearLayout col = new LinearLayout(act);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setGravity(mine ? Gravity.END : Gravity.START);

    TextView t = U.text(act, text, 15,
        mine ? U.ON_ACCENT : U.TEXT, false);
    t.setLineSpacing(0, 1.15f);
    t.setMaxWidth(u.maxBubble);
    t.setBackground(U.box(act, mine ? U.ACCENT : U.SURFACE2, 18f));
    int p = U.dp(act, 12);
    t.setPadding(p, U.dp(act, 10), p, U.dp(act, 10));
    t.setTextIsSelectable(true);

    col.addView(t, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    lp.topMargin = U.dp(act, 8);

    u.list.addView(col, lp);
    Anim.fadeUp(col);

    return t;
  }

  /**
   * Any earlier animator is stopped first, so a bubble never has two; alpha swings 1 to 0.3 and
   * back every 600 ms until stopDots.
   */
  private static void startDots(final Ui u) {
    stopDots(u);
    if (u.live == null) {
      return;
    }
    u.dots = ObjectAnimator.ofFloat(u.live, "alpha", 1f, 0.3f);
    u.dots.setDuration(600);
    u.dots.setRepeatMode(ObjectAnimator.REVERSE);
    u.dots.setRepeatCount(ObjectAnimator.INFINITE);
    u.dots.start();
  }

  /**
   * Cancelling can leave alpha mid-swing, so it is reset to 1.
   */
  private static void stopDots(Ui u) {
    if (u.dots != null) {
      u.dots.cancel();
      u.dots = null;
    }
    if (u.live != null) {
      u.live.setAlpha(1f);
    }
  }

  private static void scrollDown(final ScrollView sv) {
    // Posted so it runs after the newly added bubble has been laid out.
    sv.post(() -> sv.fullScroll(View.FOCUS_DOWN));
  }

  // Cleans simple markdown for display.
  static String tidy(String s) {
    // Steps run in order: remove "**", then bullets, then heading hashes; "## Tipp\n- **A**"
    // becomes "Tipp\n• A".
    return HASH.matcher(BULLET.matcher(s.replace("**", "")).replaceAll("• ")).replaceAll("");
  }

  // Views and live state of one open chat screen.
  private static final class Ui {
    final MainActivity act;
    final LinearLayout list;
    final ScrollView sv;
    final EditText in;
    final TextView send;
    final int maxBubble;
    /**
     * Bubble that receives the running reply; null when none is pending on this screen.
     */
    TextView live;
    ObjectAnimator dots;
    /**
     * True while a redraw is posted and not yet run.
     */
    boolean drawQueued;

    Ui(MainActivity act, LinearLayout list, ScrollView sv, EditText in,
        TextView send, int maxBubble) {
      this.act = act;
      this.list = list;
      this.sv = sv;
      this.in = in;
      this.send = send;
      this.maxBubble = maxBubble;
    }
  }
}

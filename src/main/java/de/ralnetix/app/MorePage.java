/*
 * Builds the "more" page once in its constructor: a club-and-contact group (team cards, invite
 * card, contact card), an app group (accent colour picker, collapsible legal texts, website and
 * tour rows), a team-area entry and a version caption. The contact, team-row and team-entry
 * containers are kept as fields so later callbacks can swap their content without rebuilding the
 * page. load() replaces the contact card and merges network profiles into the team row, both only
 * while alive() holds. onShow() re-renders the team entry, which is skipped when its state string
 * is unchanged. members() and legal() are static and need only a Context.
 */
package de.ralnetix.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Mehr-Seite: Club und Kontakt, App und Infos, Team-Eintrag, Fußzeile. */
class MorePage extends Page {

  /** Bearbeitungsmarker wie „[PRÜFEN]" oder „[PLATZHALTER: …]" in den Rechtstexten;
   *  sie werden vor der Anzeige entfernt. */
  private static final Pattern MARKS = Pattern.compile(
      "[ \\t]*\\[(?:PRÜFEN|VORSCHLAG – PRÜFEN|PLATZHALTER:[^\\]]*)\\]");

  /**
   * Created in build() and filled later; fillTeam() and onShow() check for null because they can
   * be reached before or without these being set.
   */
  private LinearLayout contactSlot, teamSlot, teamRow;
  /** Letzter gebauter Zustand des Team-Eintrags – nur bei Änderung neu bauen. */
  private String teamState;

  MorePage(MainActivity a) { super(a); build(); }

  private void build() {
    // ─── 1. Club & Kontakt ───────────────────────────────────────────────
    // Der Kontakt-Abschnitt wird nach dem Laden neu gerendert → eigener Slot
    // statt fester Karte.
    group("Club und Kontakt", U.GREEN, 0);
    // Order sets the layout: the team card and invite card are added before the contact slot, so
    // both sit above the contact card under the same heading.
    buildTeam();
    buildInvite();
    contactSlot = new LinearLayout(act); contactSlot.setOrientation(LinearLayout.VERTICAL);
    // Starts with a card built from an empty JSONObject so the section has content before load()
    // swaps in the real data.
    contactSlot.addView(Inhalte.contactCard(act, new JSONObject()));
    U.add(box, contactSlot, 12);

    // ─── 2. App ──────────────────────────────────────────────────────────
    group("App und Infos", U.BLUE);
    buildAccent();
    buildLegal();
    LinearLayout more = U.card(act);
    more.addView(U.row(act, R.drawable.ic_l_globe, U.BLUE, "Website öffnen", "Alles vom Club im Browser", v -> act.open("https://treffpunkt.example/")));
    U.add(more, U.row(act, R.drawable.ic_l_sparkle, U.PURPLE, "Tour noch einmal ansehen", null, v -> Tour.show(act)), 8);
    U.add(box, more, 12);

    // ─── 3. Team ─────────────────────────────────────────────────────────
    // nur der Einstieg in den Team-Bereich
    teamSlot = new LinearLayout(act); teamSlot.setOrientation(LinearLayout.VERTICAL);
    // fillTeamEntry() must run after teamSlot is assigned, since it clears and fills that
    // container.
    U.add(box, teamSlot, 12); fillTeamEntry();

    TextView ver = U.caption(act, "Treffpunkt-App · Version 1.15");
    ver.setGravity(Gravity.CENTER); U.add(box, ver, 24);
  }

  private void group(String name, int color) { group(name, color, 28); }
  /**
   * The first heading passes 0 so it sits at the top of the page; every other group uses the 28 dp
   * default.
   */
  private void group(String name, int color, int topDp) {
    U.add(box, U.hug(U.sectionLabel(act, name, color)), topDp); // nur so breit wie der Text
  }

  /** Team-Eintrag: nur ein Knopf zum Team-Bereich. */
  private void fillTeamEntry() {
    // State key: "out" without a team login, "on:<name>" when signed in, "locked" otherwise; the
    // name is part of the key so a switch of user also forces a rebuild. teamState starts as null,
    // so the first call always builds.
    String st = !Team.has(act) ? "out" : Team.on(act) ? "on:" + Team.name(act) : "locked";
    if (st.equals(teamState)) return;
    teamState = st;
    teamSlot.removeAllViews();
    String sub = !Team.has(act) ? "Für Mitarbeitende – mit Team-Login"
        : Team.on(act) ? "Angemeldet als " + Team.name(act)
            : "Gesperrt – mit Fingerabdruck öffnen";
    LinearLayout c = U.card(act);
    c.addView(U.row(act, R.drawable.ic_l_lock, U.YELLOW, "Team-Bereich", sub,
        v -> TeamArea.enter(act)));
    teamSlot.addView(c);
  }

  private TextView heading(String t) { return U.display(act, t, 19, U.TEXT); }

  /** Farbwahl: die Farben sind als Schalter beschriftet, die gewählte trägt einen Haken. */
  private void buildAccent() {
    LinearLayout g = U.card(act);
    g.addView(heading("Akzentfarbe"));
    LinearLayout sw = new LinearLayout(act);
    sw.setGravity(Gravity.CENTER_VERTICAL);
    // Indexed by i up to U.BRAND.length, so this array needs at least as many names as there are
    // brand colours.
    String[] names = {"Rot", "Gelb", "Grün", "Blau", "Lila"};
    for (int i = 0; i < U.BRAND.length; i++) {
      final int idx = i;
      ImageView dot = new ImageView(act);
      GradientDrawable d = new GradientDrawable(); d.setShape(GradientDrawable.OVAL);
      d.setColor(U.BRAND[i]);
      // Blau ist die Standardfarbe: Auch ohne gesetzten Wert ist es angewählt.
      boolean cur = U.accentIdx == i || (U.accentIdx < 0 && i == 3);
      // Example: with accentIdx -1 only i == 3 (Blau) is marked; with accentIdx 0 only Rot is
      // marked. Exactly one dot gets the stroke, the check icon and the selected state.
      if (cur) d.setStroke(U.dp(act, 2.5f), U.TEXT);
      dot.setBackground(new InsetDrawable(d, U.dp(act, 5)));
      // Haken statt nur Farbe: die Wahl ist nicht allein an der Farbe erkennbar.
      if (cur) {
        dot.setImageResource(R.drawable.ic_l_check);
        dot.setColorFilter(U.ON_COLOR);
        int p = U.dp(act, 15); dot.setPadding(p, p, p, p);
      }
      dot.setSelected(cur);
      U.state(dot, "Akzentfarbe " + names[i], cur ? "ausgewählt" : "");
      // idx is a final copy of i so each listener keeps its own colour index.
      dot.setOnClickListener(v -> act.recolor(idx));
      // 48dp Tippziel; negativer Rand am ersten Punkt gleicht den Inset aus,
      // damit die Reihe bündig mit dem Rand der Karte beginnt.
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(U.dp(act, 48), U.dp(act, 48));
      lp.rightMargin = U.dp(act, 2);
      lp.leftMargin = (i == 0) ? -U.dp(act, 5) : 0;
      sw.addView(dot, lp);
    }
    U.add(g, sw, 12);
    U.add(box, g, 12);
  }

  /** Rechtliches: Impressum und Datenschutz als aufklappbare Einträge
   *  (siehe {@link Anim.Accordion}). */
  private void buildLegal() {
    LinearLayout g = U.card(act);
    g.addView(heading("Rechtliches"));
    legalRow(g, "Impressum", "legal/impressum.txt");
    legalRow(g, "Datenschutz", "legal/datenschutz.txt");
    U.add(box, g, 12);
  }

  /** Liest einen ins APK gepackten Rechtstext (assets/legal). */
  static String legal(Context c, String file) {
    try {
      // Passes a limit of 1 << 20 (1,048,576) to U.readAll and decodes the bytes as UTF-8 before
      // the markers are stripped. For example, "Name [PRÜFEN]" becomes "Name"; only spaces and
      // tabs before a marker are removed, never line breaks.
      String s = new String(U.readAll(c.getAssets().open(file), 1 << 20),
          StandardCharsets.UTF_8);
      // Bearbeitungsmarker samt führender Leerzeichen komplett entfernen.
      return MARKS.matcher(s).replaceAll("");
    } catch (IOException e) {
      // Any IOException, such as a missing asset, returns this fallback text instead of throwing.
      // Because the fallback fills the body, a later expand does not try the read again.
      return "Der Text konnte nicht geladen werden. Du findest ihn auch auf der Website.";
    }
  }

  private void legalRow(LinearLayout parent, String title, String file) {
    LinearLayout r = new LinearLayout(act); r.setOrientation(LinearLayout.VERTICAL);
    LinearLayout head = new LinearLayout(act); head.setGravity(Gravity.CENTER_VERTICAL);
    head.addView(U.text(act, title, 15, U.TEXT, true),
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // Reiner Anzeiger für den Auf-/Zuklapp-Zustand.
    ImageView chev = new ImageView(act);
    chev.setImageResource(R.drawable.ic_chevron); chev.setColorFilter(U.DIM);
    // The chevron is only a visual cue and is hidden from screen readers.
    chev.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    head.addView(chev, new LinearLayout.LayoutParams(U.dp(act, 24), U.dp(act, 24)));
    r.addView(head);

    // Der Text wird erst beim ersten Aufklappen geladen.
    TextView body = U.text(act, "", 13, U.MUTED, false);
    LinearLayout holder = new LinearLayout(act);
    holder.setPadding(0, U.dp(act, 8), 0, 0);
    // Abstand zwischen den Zeilen und klickbare Links, E-Mail-Adressen und Nummern.
    body.setLineSpacing(0, 1.15f);
    body.setAutoLinkMask(Linkify.EMAIL_ADDRESSES
        | Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
    body.setLinkTextColor(U.brandText(U.ACCENT)); // auf jedem Grund lesbar
    holder.addView(body);
    r.addView(holder, new LinearLayout.LayoutParams(-1, -2));

    // The length check keeps the asset read to the first expand; later expands reuse the text
    // already in body.
    new Anim.Accordion(holder, chev, r, () -> {
      if (body.length() == 0) body.setText(legal(act, file));
    });
    r.setPadding(0, U.dp(act, 12), 0, U.dp(act, 4));
    r.setMinimumHeight(U.dp(act, 48)); // ganze Zeile tippbar
    parent.addView(r, new LinearLayout.LayoutParams(-1, -2));
  }

  /** Team: feste Einträge aus assets/team.json plus Profile aus dem Netz. */
  private void buildTeam() {
    LinearLayout g = U.card(act);
    g.addView(heading("Das Team"));
    HScroll scroll = new HScroll(act);
    teamRow = new LinearLayout(act); teamRow.setOrientation(LinearLayout.HORIZONTAL);
    scroll.addView(teamRow);
    U.add(g, scroll, 12);
    U.add(box, g, 12);
    // Passing null as live makes the first render use only team.json entries; load() later calls
    // members() again with the network response.
    fillTeam(members(act, null));
  }

  /** Fester Stamm (team.json) plus Profile. Wer ein Profil hat, ersetzt den
   *  Stammeintrag desselben Vornamens, damit niemand doppelt erscheint. */
  static List<JSONObject> members(Context c, String live) {
    // Profiles are collected first so their first names can filter the fixed list. Entries without
    // a usable name are skipped.
    List<JSONObject> out = new ArrayList<>();
    Set<String> have = new HashSet<>();
    // Profile, mit Foto
    JSONArray list = live == null ? null : U.items(live);
    for (int i = 0; list != null && i < list.length(); i++) {
      JSONObject p = list.optJSONObject(i);
      if (p == null || p.optString("name").trim().isEmpty()) continue;
      out.add(member(p.optString("name").trim(), p.optString("rolle"), p.optString("foto")));
      // The match key comes from the untrimmed name, but firstName() trims it itself, so " Anna
      // Schmidt" still gives "anna".
      have.add(firstName(p.optString("name")));
    }
    // Fester Stamm für alle, die kein Profil haben
    List<JSONObject> fixed = new ArrayList<>();
    try {
      JSONArray arr = new JSONArray(U.readAsset(c, "team.json"));
      for (int i = 0; i < arr.length(); i++) {
        JSONObject p = arr.optJSONObject(i);
        // Example: a profile "Anna Schmidt" puts "anna" into have, which drops a team.json entry
        // "Anna" or "anna Müller". Fixed entries get an empty photo, so they always show a letter
        // avatar.
        if (p != null && !have.contains(firstName(p.optString("name"))))
          fixed.add(member(p.optString("name", "?").trim(), p.optString("rolle"), ""));
      }
    } catch (JSONException ignored) {}
    fixed.addAll(out); // Stamm vorne, Profile hinten
    return fixed;
  }

  private static JSONObject member(String name, String rolle, String foto) {
    JSONObject o = new JSONObject();
    try { o.put("name", name); o.put("rolle", rolle); o.put("foto", foto); }
    catch (JSONException ignored) {}
    return o;
  }

  /** Schlüssel für den Namensabgleich fester Stamm ↔ Profile. */
  private static String firstName(String name) {
    String n = name == null ? "" : name.trim();
    int sp = n.indexOf(' ');
    // Only the part before the first space counts, lowercased with the German locale: "  Jan Peter
    // " gives "jan", a name without spaces is used whole, and null or blank gives "".
    return (sp > 0 ? n.substring(0, sp) : n).toLowerCase(Locale.GERMANY);
  }

  /** Karten – Foto (echt oder Avatar), Vorname, Rolle. */
  private void fillTeam(List<JSONObject> list) {
    if (teamRow == null) return;
    teamRow.removeAllViews();
    for (int i = 0; i < list.size(); i++) {
      JSONObject p = list.get(i);
      String name = p.optString("name", "?");
      LinearLayout card = new LinearLayout(act); card.setOrientation(LinearLayout.VERTICAL);
      card.setGravity(Gravity.CENTER_HORIZONTAL);
      // Karte mit Rand statt flach auf dem Grund (siehe framed()).
      card.setBackground(U.framed(act, U.dark ? U.SURFACE2 : U.BG, 16, U.LINE));
      card.setPadding(U.dp(act, 10), U.dp(act, 14), U.dp(act, 10), U.dp(act, 14));
      String foto = p.optString("foto");
      // Echtes Foto rund zugeschnitten, sonst Buchstabenavatar.
      if (foto.startsWith("/") || foto.startsWith("https://")) {
        ImageView av = new ImageView(act); av.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable oval = new GradientDrawable(); oval.setShape(GradientDrawable.OVAL);
        // Grund, bis das Foto geladen ist.
        oval.setColor(U.SURFACE2);
        av.setBackground(oval); av.setClipToOutline(true);
        av.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        card.addView(av, new LinearLayout.LayoutParams(U.dp(act, 56), U.dp(act, 56)));
        Img.load(av, foto);
      } else {
        // The avatar colour is chosen by the card's position i, not by the name.
        card.addView(U.avatar(act, name, U.brand(i), 22), new LinearLayout.LayoutParams(U.dp(act, 56), U.dp(act, 56)));
      }
      // Nur der Vorname steht auf der Karte.
      // (Der Screenreader liest den vollen Namen über die Kartenbeschreibung.)
      TextView nm = U.text(act, firstNameShown(name), 14, U.TEXT, true);
      nm.setSingleLine(true); nm.setEllipsize(TextUtils.TruncateAt.END); nm.setGravity(Gravity.CENTER);
      U.add(card, nm, 10);
      TextView rl = U.caption(act, p.optString("rolle")); rl.setGravity(Gravity.CENTER);
      rl.setMaxLines(2); rl.setEllipsize(TextUtils.TruncateAt.END);
      U.add(card, rl, 2);
      card.setFocusable(true); // Tastatur/Screenreader erreichen die Karte
      // Example: "Anna Schmidt" with role "Leitung" is read as "Anna Schmidt, Leitung"; with an
      // empty role the comma is left out.
      card.setContentDescription(name + (p.optString("rolle").isEmpty() ? "" : ", " + p.optString("rolle")));
      // Feste Kartenbreite in der waagerechten Reihe.
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(U.dp(act, 116), -2);
      lp.rightMargin = U.dp(act, 10);
      teamRow.addView(card, lp);
    }
  }

  /** Vorname für die Karte – erster Teil des Namensfelds. */
  private static String firstNameShown(String n) {
    String t = n.trim(); int sp = t.indexOf(' ');
    // Same split as firstName() but keeps the original case; sp > 0 holds after trimming, so the
    // default "?" or a name without spaces is returned whole.
    return sp > 0 ? t.substring(0, sp) : t;
  }

  /** Einladung: QR-Code (Scannen öffnet die Website) + Teilen-Knopf. */
  private void buildInvite() {
    LinearLayout g = U.card(act);
    g.addView(heading("Freunde einladen"));
    U.add(g, U.text(act, "Zeig den Code deinen Freunden. Beim Scannen öffnet sich die Website von Treffpunkt.",
        13, U.MUTED, false), 6);
    // If creating the QR view throws a RuntimeException, the card still shows the text and the
    // share button, just without a code.
    try {
      QrView qr = new QrView(act, "https://treffpunkt.example/");
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(U.dp(act, 200), U.dp(act, 200));
      lp.gravity = Gravity.CENTER_HORIZONTAL; lp.topMargin = U.dp(act, 14); g.addView(qr, lp);
      qr.setOnClickListener(v -> qr.sweep());
    } catch (RuntimeException ignored) {}
    U.add(g, U.button(act, "Link teilen", v -> {
      Intent share = new Intent(Intent.ACTION_SEND);
      share.setType("text/plain");
      share.putExtra(Intent.EXTRA_TEXT,
          "Komm zu Treffpunkt! Jeden Freitag 18–20 Uhr in der Musterstraße 1, Musterdorf – für alle von 10 bis 14 Jahren. https://treffpunkt.example/");
      // Without any app that handles ACTION_SEND, the chooser cannot start and a snack message is
      // shown instead.
      try { act.startActivity(Intent.createChooser(share, "Einladung teilen")); }
      catch (ActivityNotFoundException e) { act.snack("Keine App zum Teilen gefunden"); }
    }), 14);
    U.add(box, g, 12);
  }

  /**
   * Team login state is app-wide, so it is re-checked each time the page is shown; fillTeamEntry()
   * returns early when nothing changed.
   */
  @Override void onShow() { if (teamSlot != null) fillTeamEntry(); } // Team-Status gilt app-weit

  @Override void load() {
    super.load();
    Inhalte.load(act, (in, net) -> { if (!alive()) return;
      // The placeholder card from build() is replaced by one built from the loaded data; the
      // callback does nothing if the page is no longer alive.
      contactSlot.removeAllViews(); contactSlot.addView(Inhalte.contactCard(act, in));
      // The profile request below is independent of this callback; each response rebuilds the
      // whole team row through members(), which also reads team.json again.
      scroll.finishPull(); });
    // Profile mit Fotos – kommt keine Antwort, bleiben die Avatare.
    // Stale: eine zwischengespeicherte Antwort darf wiederverwendet werden.
    Api.getStale(act, "/api/profil.php", act.reuseMs(), (json, src) -> { if (alive()) fillTeam(members(act, json)); },
        e -> { });
  }
}

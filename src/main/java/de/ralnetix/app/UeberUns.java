/*
 * Shows the "Über uns" page as a full-screen panel added to the activity's frame and registered
 * with pushOverlay and popOverlay. The constructor builds fixed cards and records each
 * server-editable TextView in texts, with a key and a built-in fallback. It then calls apply with
 * an empty object so the built-in texts show at once, and again with whatever Inhalte.load
 * returns. An anchor picks a section to scroll to, and a layout listener keeps calling jump. key
 * encodes the anchor so anchorOf can recover it.
 */
package de.ralnetix.app;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** Die Seite „Über uns“ als Ebene über den Tabs: Angebot, Infos für Eltern, Träger und Kontakt. */
final class UeberUns implements MainActivity.Overlay {

    /**
     * HTML passed to Inhalte.region, with a phone link and a mail link built from Inhalte.MAIL.
     */
    private static final String HILFE =
        "<b>Hilfe für Kinder und Jugendliche</b><br>Wenn dich etwas belastet: Die Nummer gegen Kummer "
      + "ist kostenlos und anonym unter <a href=\"tel:116111\">116 111</a> erreichbar.<br><br>"
      + "<b>Fragen an Team und Pfarramt</b><br><a href=\"mailto:" + Inhalte.MAIL + "\">"
      + Inhalte.MAIL + "</a>";

    private final MainActivity act;
    private final String anchor;
    private final LinearLayout panel, contact;
    private final ScrollView scroll;
    /** Texte vom Server: Ansicht -> {Schlüssel, eingebauter Text}. */
    private final Map<TextView, String[]> texts = new LinkedHashMap<>();
    /**
     * Null means the page stays at the top.
     */
    private View target;
    /**
     * -1 until the first jump, then the scroll position that jump set.
     */
    private int jumped = -1;
    /**
     * Set once by close; a late Inhalte.load answer is ignored after that.
     */
    private boolean closed;

    /** anchor: null = oben, "eltern" oder "traeger" = zu diesem Abschnitt scrollen. */
    static void open(MainActivity act, String anchor) { new UeberUns(act, anchor); }

    static String anchorOf(String key) {
        // Takes what follows the first colon. Example: "ueberuns:eltern" gives "eltern" and
        // "ueberuns:" gives null. With no colon, indexOf is -1 and the whole key is returned.
        String a = key.substring(key.indexOf(':') + 1);
        return a.isEmpty() ? null : a;
    }

    private UeberUns(MainActivity a, String anchor) {
        act = a;
        this.anchor = anchor;
        panel = new LinearLayout(a);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(U.BG);
        panel.setClickable(true);   // Taps gehen nicht zur App darunter durch

        LinearLayout bar = new LinearLayout(a);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(U.dp(a, 20), U.dp(a, 8), U.dp(a, 8), U.dp(a, 8));
        bar.addView(U.display(a, "Über uns", 22, U.TEXT), new LinearLayout.LayoutParams(0, -2, 1));
        ImageView x = new ImageView(a);
        x.setImageResource(R.drawable.ic_l_close);
        x.setColorFilter(U.TEXT);
        int q = U.dp(a, 12);
        x.setPadding(q, q, q, q);
        x.setContentDescription("Über uns schließen");
        x.setOnClickListener(v -> close());
        // A 48 dp square gives the close icon a full tap target.
        bar.addView(x, new LinearLayout.LayoutParams(U.dp(a, 48), U.dp(a, 48)));
        panel.addView(bar);

        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        int p = U.dp(a, 16);
        col.setPadding(p, 0, p, U.dp(a, 32));
        scroll = new ScrollView(a);
        scroll.addView(col);
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // Oben: Schriftzug, Beschreibung und was bei uns los ist.
        LinearLayout top = U.card(a);
        top.addView(U.hug(Inhalte.label(a, "Wer wir sind", U.RED)));
        U.add(top, Inhalte.wordmarkView(a, 42), 12);
        // Registers the hero text under key "t:hero:2" with the built-in sentence as fallback.
        U.add(top, text(Inhalte.body(a, ""), "t:hero:2",
            "Dein Treffpunkt für Spaß, Freundschaft und coole Erlebnisse – für alle zwischen 10 und 14 Jahren!"), 8);
        U.add(top, U.display(a, "Was bei uns los ist", 19, U.TEXT), 20);
        U.add(top, Inhalte.grid(a,
            Inhalte.tile(a, R.drawable.ic_l_gamepad, U.BLUE, "Zocken", "Konsolen und Spiele – allein, zu zweit oder als Team."),
            Inhalte.tile(a, R.drawable.ic_l_palette, U.PURPLE, "Kreativ sein", "Basteln, malen und eigene Projekte ausprobieren."),
            Inhalte.tile(a, R.drawable.ic_l_pot, U.YELLOW, "Theke & Snacks", "Getränke und Snacks zu kleinen Preisen."),
            Inhalte.tile(a, R.drawable.ic_l_bulb, U.GREEN, "Deine Ideen", "Was wir machen, bestimmst du mit – an der Ideen-Tafel.")), 12);
        U.add(col, top, 8);

        LinearLayout eltern = section(col, "Für Eltern", U.GREEN, "eltern", "Infos für Eltern",
            "Der Treffpunkt ist ein offener Treff für Kinder und Jugendliche. Ihr Kind kann einfach "
          + "vorbeikommen, ohne Anmeldung und ohne Beitrag; unser Team ist den ganzen Abend vor Ort.");
        U.add(eltern, Inhalte.grid(a,
            Inhalte.tile(a, R.drawable.ic_l_clock, U.BLUE, "Wann?", "Jeden Freitag, 18:00 – 20:00 Uhr"),
            Inhalte.tile(a, R.drawable.ic_l_pin, U.RED, "Wo?", "Keller des Jugendhauses, Musterstraße 1, 12345 Musterstadt"),
            Inhalte.tile(a, R.drawable.ic_l_users, U.YELLOW, "Für wen?", "Kinder und Jugendliche von 10 bis 14 Jahren"),
            Inhalte.tile(a, R.drawable.ic_l_check, U.GREEN, "Was kostet es?", "Nichts. Keine Anmeldung, kein Beitrag.")), 16);
        TextView closedNote = U.text(a, Inhalte.CLOSED, 13, U.MUTED, false);
        closedNote.setLineSpacing(0, 1.2f);
        U.add(eltern, closedNote, 12);

        LinearLayout traeger = section(col, "Träger & Hilfe", U.BLUE, "traeger", "Träger, Pfarramt & Hilfe",
            "Der Treffpunkt ist ein Angebot der Pfarrei Musterdorf.");
        U.add(traeger, Inhalte.region(a, HILFE), 16);

        contact = new LinearLayout(a);
        contact.setOrientation(LinearLayout.VERTICAL);
        U.add(col, contact, 12);

        // Any other anchor value leaves target null, so the page opens at the top.
        target = "eltern".equals(anchor) ? eltern : "traeger".equals(anchor) ? traeger : null;
        // Runs on every layout change of the column, so the section is reached again after loaded
        // texts or the contact card shift it.
        col.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> jump());
        // Fills the built-in texts and the contact card before any answer arrives.
        apply(new JSONObject());
        Inhalte.load(a, (c, fresh) -> { if (!closed) apply(c); });

        a.frame.addView(panel, -1, -1);
        Anim.overlayIn(panel);
        // The overlay is registered after the panel is added to the frame.
        a.pushOverlay(this);
    }

    /** Abschnittskarte mit Label, Überschrift (t:name:1) und Text (t:name:2). */
    private LinearLayout section(LinearLayout col, String label, int color, String name, String head, String body) {
        LinearLayout c = U.card(act);
        c.addView(U.hug(Inhalte.label(act, label, color)));
        // Example: name "eltern" registers keys "t:eltern:1" and "t:eltern:2".
        U.add(c, text(Inhalte.title(act, ""), "t:" + name + ":1", head), 8);
        U.add(c, text(Inhalte.body(act, ""), "t:" + name + ":2", body), 8);
        U.add(col, c, 12);
        return c;
    }

    private TextView text(TextView t, String key, String fallback) {
        texts.put(t, new String[]{key, fallback});
        return t;
    }

    /** Texte vom Server einsetzen, sonst die eingebauten; die Kontaktkarte neu bauen. */
    private void apply(JSONObject c) {
        for (Map.Entry<TextView, String[]> e : texts.entrySet())
            Inhalte.set(e.getKey(), Inhalte.t(act, c, e.getValue()[0], e.getValue()[1]));
        // The contact card is rebuilt from the current content on every apply.
        contact.removeAllViews();
        contact.addView(Inhalte.contactCard(act, c));
    }

    /** Zum Anker scrollen, auch nach späteren Layout-Änderungen, bis der Nutzer selbst scrollt. */
    private void jump() {
        // Stops once the scroll position differs from the one jump last set, meaning the user has
        // scrolled. Example: jump set 480 and the user moved to 300, so later layouts leave it
        // there.
        if (target == null || (jumped >= 0 && scroll.getScrollY() != jumped)) return;
        // Scrolls to 8 dp above the section's top within the column.
        scroll.scrollTo(0, target.getTop() - U.dp(act, 8));
        jumped = scroll.getScrollY();
    }

    @Override public View root() { return panel; }

    /**
     * Example: the anchor "traeger" gives "ueberuns:traeger", and no anchor gives "ueberuns:".
     */
    @Override public String key() { return "ueberuns:" + (anchor == null ? "" : anchor); }

    @Override public void close() {
        if (closed) return;
        closed = true;
        act.popOverlay(this);
        // The panel leaves the frame only after the closing animation ends.
        Anim.overlayOut(panel, () -> act.frame.removeView(panel));
    }
}

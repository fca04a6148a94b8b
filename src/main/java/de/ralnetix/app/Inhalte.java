/*
 * Fetches content texts from the server and builds the Android views that show them, with built-in
 * German text wherever a key has no value. load() hands the parsed JSONObject to a Got callback,
 * and screens then read single values through raw() or t(). t() sends server values through
 * html(), which keeps only http, https, mailto and tel links, as ClickableSpans. set() puts text
 * on a TextView and turns on link tapping when clickable spans are present; label(), title(),
 * body() and region() all rely on it, and the other builders assemble tiles, grids, the wordmark
 * and the contact card from these pieces.
 */
package de.ralnetix.app;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

// inhaltstexte vom server und die ansichten, die sie anzeigen
final class Inhalte {
    static final String CLOSED = "In den bayerischen Schulferien und an Feiertagen ist der Club geschlossen.";
    /**
     * Used both as the shown value of the built-in mail row and in every mailto: target of the
     * contact card, so changing it updates all of them.
     */
    static final String MAIL = "info@club.example";
    static final String ROUTE = "https://www.google.com/maps/search/?api=1&query=Musterstra%C3%9Fe%201%2C%2012345%20Musterstadt";

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Inhalte() {}

    // lädt die inhalte; bei einem fehler kommt eine leere map an
    static void load(MainActivity act, Got cb) {
        // SRC_NET marks the answer as fresh; any other source value, or an error, passes fresh =
        // false. On an error the callback gets an empty JSONObject, so every t() and raw() call
        // falls back to built-in text.
        Api.get(act, "/api/content.php", act.reuseMs(),
            (json, src) -> cb.got(parse(json), src == Api.SRC_NET),
            err -> cb.got(new JSONObject(), false));
    }

    // json parsen; leer bei null oder ungültigem text
    static JSONObject parse(String json) {
        // A null body, as well as malformed JSON on the next line, yields an empty object, so
        // callers never see null and every lookup falls back.
        if (json == null) return new JSONObject();
        try { return new JSONObject(json); } catch (JSONException e) { return new JSONObject(); }
    }

    // roher wert eines schlüssels; null wenn leer — dann greift das eingebaute fallback
    static String raw(JSONObject content, String key) {
        if (content == null) return null;
        // optString with "" as default, then trim, so a missing key and a value of only spaces
        // both end as null; for example "  " returns null and the caller uses its fallback.
        String v = content.optString(key, "").trim();
        return v.isEmpty() ? null : v;
    }

    // text holen; ohne wert gilt das fallback, sonst wird der wert als html gerendert
    static CharSequence t(MainActivity act, JSONObject content, String key, String fallback) {
        String v = raw(content, key);
        // The fallback is returned as plain text and is not HTML-rendered; only server values pass
        // through html().
        return v == null ? fallback : html(act, v);
    }

    // inhaltstext rendern: kleine html-teilmenge, links klickbar
    static CharSequence html(final MainActivity act, String s) {
        // Compact mode separates block elements by single newlines, which the trimming below then
        // cuts from the ends.
        Spanned sp = Html.fromHtml(s, Html.FROM_HTML_MODE_COMPACT);
        SpannableStringBuilder b = new SpannableStringBuilder(sp);
        // getSpans returns an array, so removing and re-adding spans inside this loop does not
        // disturb the iteration.
        for (URLSpan u : b.getSpans(0, b.length(), URLSpan.class)) {
            final int st = b.getSpanStart(u), en = b.getSpanEnd(u);
            b.removeSpan(u);
            // A null URL becomes "", which fails safe(), so its span is dropped and the link text
            // stays as plain text.
            String url = u.getURL() == null ? "" : u.getURL().trim();
            // A rejected scheme such as javascript: loses its link entirely, while the visible
            // text remains.
            if (safe(url))
                b.setSpan(link(act, url), st, en, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // eingebettete bilder (objektzeichen) entfernen, der rest bleibt
        for (int i = b.length() - 1; i >= 0; i--)
            if (b.charAt(i) == '\uFFFC') b.delete(i, i + 1);
        // Leading and trailing whitespace is cut by index so that subSequence keeps the spans; for
        // example "\nHallo\n" becomes "Hallo".
        int e = b.length();
        while (e > 0 && Character.isWhitespace(b.charAt(e - 1))) e--;
        int st = 0;
        while (st < e && Character.isWhitespace(b.charAt(st))) st++;
        return b.subSequence(st, e);
    }

    // nur http-, https-, mailto- und tel-links sind erlaubt
    static boolean safe(String url) {
        String u = url.toLowerCase(Locale.ROOT);
        return u.startsWith("http://") || u.startsWith("https://")
            || u.startsWith("mailto:") || u.startsWith("tel:");
    }

    private static ClickableSpan link(final MainActivity act, final String url) {
        return new ClickableSpan() {
            @Override public void onClick(View w) { act.open(url); }
            // The base class applies the link styling such as the underline; the color is then
            // replaced with U.ACCENT.
            @Override public void updateDrawState(TextPaint p) {
                super.updateDrawState(p);
                p.setColor(U.ACCENT);
            }
        };
    }

    private static final Pattern MAIL_RE =
        Pattern.compile("([\\w.+-]+@[\\w-]+\\.[\\w.-]*\\w)");

    // erkennt e-mail-adressen im text und macht sie zu mailto-links
    static CharSequence mailLinks(final MainActivity act, String text) {
        // Each match gets its own span covering only the address; the surrounding text is left
        // unchanged.
        SpannableString s = new SpannableString(text);
        Matcher m = MAIL_RE.matcher(text);
        boolean any = false;
        while (m.find()) {
            s.setSpan(link(act, "mailto:" + m.group(1)), m.start(1), m.end(1),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            any = true;
        }
        // With no match the plain String is returned, so set() sees no Spanned and leaves link
        // handling off.
        return any ? s : text;
    }

    // text auf label setzen und links aktiv machen sobald es welche gibt
    static void set(TextView t, CharSequence s) {
        t.setText(s);
        // The movement method is set only when at least one ClickableSpan is present; plain
        // fallback strings leave the TextView as it is.
        if (s instanceof Spanned && ((Spanned) s).getSpans(0, s.length(), ClickableSpan.class).length > 0) {
            t.setMovementMethod(LinkMovementMethod.getInstance());
            t.setLinksClickable(true);
        }
    }

    // spalten der raster: zwei, bei sehr grosser schrift eine
    static int cols(Context c) {
        // The cutoff is strict: a font scale of exactly 1.3 still gives two columns.
        return c.getResources().getConfiguration().fontScale > 1.3f ? 1 : 2;
    }

    // abschnittslabel
    static TextView label(MainActivity act, CharSequence s, int color) {
        // Created empty and then filled through set() so that links in the label become tappable.
        TextView t = U.sectionLabel(act, "", color);
        set(t, s);
        return t;
    }
    // überschrift eines abschnitts
    static TextView title(MainActivity act, CharSequence s) {
        TextView t = U.display(act, "", 24, U.TEXT);
        set(t, s);
        return t;
    }
    // fliesstext
    static TextView body(MainActivity act, CharSequence s) {
        TextView t = U.body(act, "");
        set(t, s);
        return t;
    }

    // symbolkachel in fester grösse
    static View icon(MainActivity act, int icon, int color, int sizeDp) {
        View t = U.iconTile(act, icon, color, sizeDp);
        // Replaces any layout params with a fixed square of sizeDp on both sides.
        t.setLayoutParams(new LinearLayout.LayoutParams(U.dp(act, sizeDp), U.dp(act, sizeDp)));
        return t;
    }

    // kachel mit symbol, überschrift und text im linienrahmen
    static LinearLayout tile(MainActivity act, int icon, int color, String head, String desc) {
        LinearLayout c = new LinearLayout(act);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(U.framed(act, U.SURFACE2, 16f, U.LINE));
        int p = U.dp(act, 18); c.setPadding(p, p, p, p);
        View ic = icon(act, icon, color, 40);
        c.addView(ic);
        TextView h = U.display(act, head, 17, U.TEXT);
        U.add(c, h, 12);
        TextView d = U.text(act, desc, 14, U.MUTED, false);
        d.setLineSpacing(0, 1.2f);
        U.add(c, d, 4);
        c.setFocusable(true);
        // Focusable with a joined description such as "head. desc", so the tile is read as one
        // unit rather than as two separate texts.
        c.setContentDescription(head + ". " + desc);
        return c;
    }

    // raster mit cols() spalten; leere plätze werden aufgefüllt
    static LinearLayout grid(MainActivity act, View... tiles) {
        LinearLayout g = new LinearLayout(act);
        g.setOrientation(LinearLayout.VERTICAL);
        int n = cols(act);
        // Rows start at every multiple of n; with 5 tiles and 2 columns the rows start at 0, 2 and
        // 4.
        for (int i = 0; i < tiles.length; i += n) {
            LinearLayout row = new LinearLayout(act);
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int k = 0; k < n; k++) {
                LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                if (k > 0) lp.leftMargin = U.dp(act, 12);
                // Missing cells in the last row get an empty View so the remaining tiles keep the
                // same width as above; in the 5-tile example the last row holds tile 4 and one
                // blank.
                if (i + k < tiles.length) row.addView(tiles[i + k], lp);
                else row.addView(new View(act), lp);
            }
            // Passes 0 for the first row and 12 for later rows.
            U.add(g, row, i == 0 ? 0 : 12);
        }
        return g;
    }

    // html-inhalt vom server in einem gerahmten bereich
    static TextView region(MainActivity act, String html) {
        TextView t = U.text(act, "", 15, U.MUTED, false);
        set(t, html(act, html));
        t.setLineSpacing(0, 1.2f);
        t.setBackground(U.framed(act, U.SURFACE2, 16f, U.LINE));
        int p = U.dp(act, 16);
        t.setPadding(p, p, p, p);
        return t;
    }

    // schriftzug: jeder teil in einer eigenen farbe
    static CharSequence wordmark() {
        final String[] parts = {"T", "r", "e", "f", "f", "punkt"};
        // Parallel to parts and of the same length (six entries); each part's color sits at the
        // same index.
        final int[] col = {U.RED, U.BLUE, U.GREEN, U.PURPLE,
            U.YELLOW, U.RED};
        SpannableStringBuilder b = new SpannableStringBuilder();
        for (int i = 0; i < parts.length; i++) {
            // The span runs from the length before the append to the length after it, so it covers
            // exactly the newly added part.
            int st = b.length();
            b.append(parts[i]);
            b.setSpan(new ForegroundColorSpan(col[i]), st, b.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return b;
    }

    // schriftzug als textview
    static TextView wordmarkView(Context c, float sp) {
        TextView word = U.text(c, "", sp, U.TEXT, false);
        word.setTypeface(U.face(c, true, U.W_BOLD));
        word.setLetterSpacing(-0.015f);
        word.setText(wordmark());
        // Spoken as one word instead of the separately colored pieces.
        word.setContentDescription("Treffpunkt");
        word.setAccessibilityHeading(true);
        word.setIncludeFontPadding(false);
        return word;
    }

    // kontaktkarte: inhalt vom server oder eingebaute kontaktzeilen, dazu der einladungsblock
    static LinearLayout contactCard(final MainActivity act, JSONObject content) {
        LinearLayout card = U.card(act);
        card.addView(U.hug(label(act, t(act, content, "t:kontakt:1", "Kontakt"), U.GREEN)));
        U.add(card, title(act, t(act, content, "t:kontakt:2", "Komm einfach vorbei!")), 4);
        // Raw HTML is read here; if it is present it replaces all built-in contact rows below.
        String box = raw(content, "c:.contact-box");
        if (box != null) {
            U.add(card, region(act, box), 12);
        } else {
            // kontaktzeilen
            U.add(card, contactRow(act, R.drawable.ic_l_pin, 0,
                "Adresse", "Keller des Jugendhauses, Musterstraße 1, 12345 Musterstadt"), 12);
            // The third argument is an index into U.BRAND, so it must stay within that array's
            // bounds.
            U.add(card, contactRow(act, R.drawable.ic_l_clock, 1,
                "Öffnungszeiten", "Jeden Freitag, 18:00 – 20:00 Uhr"), 8);
            U.add(card, contactRow(act, R.drawable.ic_l_users, 2,
                "Für wen?", "Alle Kinder & Jugendlichen von 10–14 Jahren"), 8);
            // E-Mail-zeile
            LinearLayout mail = contactRow(act, R.drawable.ic_l_mail, 3,
                "E-Mail", MAIL);
            // Set after contactRow so that this description replaces the one contactRow assigned.
            mail.setOnClickListener(v -> act.open("mailto:" + MAIL));
            mail.setContentDescription("E-Mail: " + MAIL + ". Tippen zum Schreiben");
            U.add(card, mail, 8);
        }
        // einladungsblock
        LinearLayout cta = new LinearLayout(act);
        cta.setOrientation(LinearLayout.VERTICAL);
        // The tint alpha is 0x1F when U.dark is set and 0x1A otherwise.
        cta.setBackground(U.box(act, U.alpha(U.GREEN, U.dark ? 0x1F : 0x1A), 16f));
        int p = U.dp(act, 18); cta.setPadding(p, p, p, p);
        // The invitation block and the closing notice are added whether or not the server provided
        // a contact box.
        cta.addView(U.display(act, "Freitag schon was vor?", 18, U.TEXT));
        TextView ct = U.text(act,
            "Keine Anmeldung, kein Beitrag – einfach um 18 Uhr vorbeikommen und mitmachen.",
            14, U.MUTED, false);
        ct.setLineSpacing(0, 1.2f);
        U.add(cta, ct, 4);
        U.add(cta, U.primary(act, "Route planen", U.GREEN,
            v -> act.open(ROUTE)), 16);
        U.add(cta, U.button(act, "E-Mail schreiben",
            v -> act.open("mailto:" + MAIL)), 8);
        U.add(card, cta, 16);
        TextView closed = U.text(act, CLOSED,
            13, U.MUTED, false);
        closed.setLineSpacing(0, 1.2f);
        U.add(card, closed, 12);
        return card;
    }

    // eine kontaktzeile: farbige liniensymbolkachel links, label/wert rechts
    private static LinearLayout contactRow(MainActivity act, int icon, int color, String key, String val) {
        LinearLayout r = new LinearLayout(act);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        // The value column gets zero width and weight 1 below, so it takes the space left beside
        // the icon and long values wrap instead of widening the row.
        r.setMinimumHeight(U.dp(act, 48));
        View ic = icon(act, icon, U.BRAND[color], 40);
        r.addView(ic);
        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(U.label(act, key, U.DIM));
        TextView v = U.text(act, val, 15, U.TEXT, false);
        v.setLineSpacing(0, 1.2f);
        U.add(col, v, 2);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.leftMargin = U.dp(act, 12);
        r.addView(col, lp);
        r.setFocusable(true);
        // Focusable with a "key: value" description, so the row is read as one unit.
        r.setContentDescription(key + ": " + val);
        return r;
    }

    /**
     * fresh is true only when load() got its answer from the network source; cached answers and
     * errors report false.
     */
    interface Got { void got(JSONObject content, boolean fresh); }
}

/*
 * Builds the cash-book views from bookings fetched as JSON from PATH: a summary card for the hub,
 * a page listing every booking with a month filter, and a form to add, edit or delete one booking.
 * Each booking's betrag is turned into whole cents by cents, and all totals are summed as long
 * values. list orders bookings newest first, and the card's short list, the month chips and the
 * month headers on the page all depend on that order. card returns a reload Runnable. The page
 * wraps it so that a save or delete in the form refreshes both the page's list and the card.
 */
package de.ralnetix.app;

import android.app.DatePickerDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Native Kassenbuch: Start-Karte, Buchen-Seite und Buchungsformular */
final class TeamKasse {

    /**
     * Number of newest bookings the hub card lists under "Letzte Buchungen".
     */
    static final int ON_CARD = 4;
    /**
     * Endpoint used for loading the list as well as for the add, edit and delete posts.
     */
    static final String PATH = "/api/kasse.php";
    /** Auswählbare Kategorien */
    static final String[] KAT = {"Verkauf", "Einkauf", "Spende", "Zuschuss", "Material", "Aktion", "Sonstiges"};

    private static final Locale DE = Locale.GERMANY;
    /**
     * Full German month name plus year; monthName capitalises the first letter of the result.
     */
    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("MMMM yyyy", DE);

    private TeamKasse() {}

    /** Betrag einer Buchung in Cent, Ausgaben negativ */
    static long cents(JSONObject b) {
        // A missing or non-numeric betrag falls back to 0. Euros are scaled to cents and rounded,
        // so 12.345 becomes 1234.5 and then 1235, and -3.2 becomes -320.
        double v = b.optDouble("betrag", 0);
        return Double.isNaN(v) || Double.isInfinite(v) ? 0 : Math.round(v * 100);
    }

    /** "1.234,56 €", mit optionalem +/- Vorzeichen */
    static String eur(long cents, boolean showSign) {
        // The number is always formatted from the absolute value with German grouping and a
        // decimal comma, so -123456 cents gives "1.234,56 €" before any sign is added.
        String s = String.format(DE, "%,.2f \u20ac", Math.abs(cents) / 100.0);
        // With showSign a zero amount gets no sign, and a positive amount gets "+". Without
        // showSign only negatives get the minus character, so -123456 gives "−1.234,56 €" either
        // way.
        if (showSign && cents != 0) return (cents >= 0 ? "+" : "\u2212") + s;
        return cents < 0 ? "\u2212" + s : s;
    }

    /** Farbe für einen Saldo-Wert */
    static int color(long cents) {
        // Zero counts as non-negative, so it gets the same colour as income.
        return U.brandText(cents < 0 ? U.RED : U.GREEN);
    }

    static String monthKey(JSONObject b) {
        String d = b.optString("datum");
        // For a datum in yyyy-mm-dd form this returns the yyyy-mm prefix. A shorter or missing
        // datum gives "", which puts such bookings in their own group.
        return d.length() >= 7 ? d.substring(0, 7) : "";
    }

    static String monthName(String key) {
        try {
            // Appending "-01" turns a yyyy-mm key into a parseable date. An empty or malformed key
            // makes parse throw, and then the key itself is shown unchanged.
            String s = LocalDate.parse(key + "-01").format(MONTH);
            return s.substring(0, 1).toUpperCase(DE) + s.substring(1);
        } catch (RuntimeException e) {
            return key;
        }
    }

    /** Alle Buchungen, neuestes Datum zuerst */
    static List<JSONObject> list(String body) {
        List<JSONObject> book = new ArrayList<>();
        JSONArray a = U.items(body);
        for (int i = 0; a != null && i < a.length(); i++)
            if (a.optJSONObject(i) != null) book.add(a.optJSONObject(i));
        // Dates are compared as strings in reverse, which gives newest first because yyyy-mm-dd
        // sorts the same as chronological order. A missing datum is "" and ends up last. On equal
        // dates the higher id comes first.
        book.sort((x, y) -> {
            int c = y.optString("datum").compareTo(x.optString("datum"));
            return c != 0 ? c : Long.compare(y.optLong("id"), x.optLong("id"));
        });
        return book;
    }

    /** Summe der Einnahmen [0] und der Ausgaben [1, negativ] */
    static long[] sums(List<JSONObject> book) {
        long in = 0, out = 0;
        for (JSONObject b : book) {
            long c = cents(b);
            // Zero amounts are counted as income, so index 1 only ever holds a sum of negative
            // values.
            if (c >= 0) in += c;
            else out += c;
        }
        return new long[]{in, out};
    }

    // ---- Übersichtskarte des Hubs ------------------------------------------------------------

    /** Baut die Kassenbuch-Karte und gibt ihren Nachlade-Aufruf zurück */
    static Runnable card(MainActivity a, LinearLayout col) {
        LinearLayout c = U.card(a);
        TextView h = U.text(a, "Kassenbuch", 17, U.TEXT, true);
        h.setAccessibilityHeading(true);
        c.addView(h);
        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        U.add(c, body, 8);

        LinearLayout btns = new LinearLayout(a);
        btns.setOrientation(LinearLayout.VERTICAL);
        // A one-slot holder lets the button lambdas built below refer to the reload Runnable
        // before it is assigned at the end. Clicks only happen after card has returned, so the
        // slot is filled by then.
        Runnable[] reload = new Runnable[1];
        if (canBook(a)) {
            U.add(btns, U.primary(a, "Buchung eintragen", v -> edit(a, null, reload[0])), 0);
        } else {
            btns.addView(U.caption(a, "Nur ansehen \u2013 buchen schaltet dir ein Admin frei."));
        }
        U.add(btns, U.button(a, "Ganzes Kassenbuch", v -> book(a, reload[0])), 8);
        U.add(c, btns, 16);
        U.add(col, c, 12);

        // Loading does nothing unless Team.on allows it. Each callback checks isDestroyed so that
        // a result arriving after the activity has closed does not touch its views.
        reload[0] = () -> {
            if (!Team.on(a)) return;
            Api.getTeam(a, PATH, (json, src) -> {
                if (!a.isDestroyed()) summary(a, body, list(json), reload[0]);
            }, e -> {
                if (!a.isDestroyed()) TeamSite.note(a, body, e.message(), true);
            });
        };
        return reload[0];
    }

    private static void summary(MainActivity a, LinearLayout body, List<JSONObject> book, Runnable reload) {
        // Each reload rebuilds the card body from scratch, so repeated reloads do not stack views.
        body.removeAllViews();
        long total = 0;
        for (JSONObject b : book) total += cents(b);
        body.addView(U.label(a, "Kassenstand", U.DIM));
        // The balance is coloured only when negative; a positive or zero balance uses the normal
        // text colour.
        TextView big = U.display(a, eur(total, false), 30, total < 0 ? color(total) : U.TEXT);
        big.setContentDescription("Kassenstand " + eur(total, false));
        body.addView(big);

        // The ISO string of today's date, cut to seven characters, has the same yyyy-mm form as
        // monthKey, so the equality test below selects this month's bookings.
        String now = LocalDate.now().toString().substring(0, 7);
        List<JSONObject> month = new ArrayList<>();
        for (JSONObject b : book) if (now.equals(monthKey(b))) month.add(b);
        long[] s = sums(month);

        LinearLayout tiles = new LinearLayout(a);
        // monthName gives "<Monat> <Jahr>", and split(" ")[0] keeps only the month word for the
        // tile caption.
        tiles.addView(tile(a, "Einnahmen " + monthName(now).split(" ")[0], eur(s[0], true), color(1)),
                weight(a, 0));
        tiles.addView(tile(a, "Ausgaben " + monthName(now).split(" ")[0], eur(s[1], true), color(-1)),
                weight(a, 8));
        U.add(body, tiles, 12);

        if (book.isEmpty()) {
            U.add(body, U.text(a, "Noch keine Buchungen.", 13, U.MUTED, false), 12);
        } else {
            U.add(body, U.label(a, "Letzte Buchungen", U.DIM), 16);
            // book is already newest first, so this shows up to ON_CARD of the latest bookings, or
            // fewer when there are less.
            for (int i = 0; i < Math.min(ON_CARD, book.size()); i++)
                U.add(body, row(a, book.get(i), reload), 8);
        }
    }

    private static LinearLayout.LayoutParams weight(MainActivity a, int left) {
        // Width 0 with weight 1 (height -2, wrap content) makes every tile added this way take an
        // equal share of the row. left adds a gap in dp before every tile except the first.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1);
        p.leftMargin = U.dp(a, left);
        return p;
    }

    private static View tile(MainActivity a, String label, String value, int color) {
        LinearLayout t = new LinearLayout(a);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setBackground(U.framed(a, U.dark ? U.SURFACE2 : U.BG, 14, U.LINE));
        int p = U.dp(a, 12);
        t.setPadding(p, U.dp(a, 10), p, U.dp(a, 10));
        TextView l = U.caption(a, label);
        l.setSingleLine(true);
        l.setEllipsize(TextUtils.TruncateAt.END);
        t.addView(l);
        t.addView(U.text(a, value, 16, color, true));
        return t;
    }

    /** Eine Buchungszeile; tippbar zum Bearbeiten, wenn der Nutzer buchen darf */
    static View row(MainActivity a, JSONObject b, Runnable reload) {
        LinearLayout r = new LinearLayout(a);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setBackground(U.framed(a, U.dark ? U.SURFACE2 : U.BG, 14, U.LINE));
        r.setPadding(U.dp(a, 12), U.dp(a, 10), U.dp(a, 12), U.dp(a, 10));
        r.setMinimumHeight(U.dp(a, 52));

        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        // Text and note are capped at two lines with an ellipsis so long entries keep the row
        // height bounded.
        TextView t = U.text(a, b.optString("text"), 15, U.TEXT, true);
        t.setMaxLines(2);
        t.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(t);
        // The subtitle starts with the short date and adds category and person, each separated by
        // a middle dot, only when they are non-empty.
        StringBuilder sub = new StringBuilder(U.shortDate(b.optString("datum")));
        if (!b.optString("kat").isEmpty()) sub.append(" \u00b7 ").append(b.optString("kat"));
        if (!b.optString("person").isEmpty()) sub.append(" \u00b7 ").append(b.optString("person"));
        col.addView(U.text(a, sub.toString(), 12, U.MUTED, false));
        if (!b.optString("notiz").isEmpty()) {
            TextView n = U.text(a, b.optString("notiz"), 12, U.DIM, false);
            n.setMaxLines(2);
            n.setEllipsize(TextUtils.TruncateAt.END);
            col.addView(n);
        }
        // The text column takes all width the amount does not need, so the amount stays
        // right-aligned at its natural width.
        r.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
        long c = cents(b);
        TextView amount = U.text(a, eur(c, true), 15, color(c), true);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-2, -2);
        ap.leftMargin = U.dp(a, 10);
        r.addView(amount, ap);
        // Screen readers get one spoken summary. It states the kind of booking in words, because
        // the unsigned eur(c, false) amount alone does not tell income from expense.
        r.setContentDescription(b.optString("text") + ", " + (c < 0 ? "Ausgabe " : "Einnahme ")
                + eur(c, false) + ", " + U.shortDate(b.optString("datum"))
                + (canBook(a) ? ". Antippen zum Bearbeiten" : ""));
        // Rows only become tappable for users with the "kasse" permission. reload is handed to the
        // form so that the list is refreshed after a save or delete.
        if (canBook(a)) r.setOnClickListener(v -> edit(a, b, reload));
        return r;
    }

    // ---- Buchen-Seite ------------------------------------------------------------------------

    static boolean canBook(MainActivity a) {
        return Team.can(a, "kasse");
    }

    /** Seite mit der kompletten Buchungsliste */
    static void book(MainActivity a, Runnable cardReload) {
        LinearLayout c = TeamSite.page(a, "Kassenbuch", null);
        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        U.add(c, body, 12);
        TeamSite.note(a, body, "Wird geladen \u2026", false);
        Screen s = Screen.push(a, c);
        // If Screen.push returns null nothing is loaded, since there is no page to fill.
        if (s == null) return;
        String[] month = {""}; // "" = alle Monate
        // A one-slot holder lets the load Runnable hand itself to render, which passes it on so
        // later edits can rerun the same request.
        Runnable[] load = new Runnable[1];
        load[0] = () -> Api.getTeam(a, PATH, (json, src) -> {
            // A response is dropped when the activity is gone or the user has already left this
            // page, so it is never drawn into a screen that is no longer shown.
            if (a.isDestroyed() || a.screen != s) return;
            render(a, body, list(json), month, load[0], cardReload);
        }, e -> {
            if (!a.isDestroyed()) TeamSite.note(a, body, e.message(), true);
        });
        load[0].run();
    }

    /**
     * Rebuilds the whole page from an already loaded list. Switching months calls it again with
     * the same book and does not refetch. The selected month lives in month[0] across these calls.
     */
    private static void render(MainActivity a, LinearLayout body, List<JSONObject> book,
                               String[] month, Runnable load, Runnable cardReload) {
        body.removeAllViews();
        // Nach jeder Änderung neu laden: die Liste hier und die Karte der Übersicht
        Runnable both = () -> {
            load.run();
            if (cardReload != null) cardReload.run();
        };

        long total = 0;
        for (JSONObject b : book) total += cents(b);
        body.addView(U.label(a, "Kassenstand", U.DIM));
        // Like the card, the overall balance is coloured only when negative. It always covers all
        // bookings, whatever month is selected.
        body.addView(U.display(a, eur(total, false), 32, total < 0 ? color(total) : U.TEXT));
        if (canBook(a))
            U.add(body, U.primary(a, "Buchung eintragen", v -> edit(a, null, both)), 12);

        // Monate für die Auswahl
        Map<String, List<JSONObject>> byMonth = new LinkedHashMap<>();
        // Because book is newest first and LinkedHashMap keeps insertion order, the month keys and
        // therefore the chips run from newest to oldest.
        for (JSONObject b : book) {
            List<JSONObject> l = byMonth.get(monthKey(b));
            if (l == null) byMonth.put(monthKey(b), l = new ArrayList<>());
            l.add(b);
        }
        HScroll hs = new HScroll(a);
        LinearLayout chips = new LinearLayout(a);
        List<String> keys = new ArrayList<>(byMonth.keySet());
        // The empty key is put in front and stands for the "Alle" chip.
        keys.add(0, "");
        for (String k : keys) {
            TextView ch = U.chip(a, k.isEmpty() ? "Alle" : monthName(k), k.equals(month[0]), U.BLUE);
            // Each chip captures its own key. Tapping it stores the key and re-renders, which also
            // redraws the chips so the highlight follows the selection.
            ch.setOnClickListener(v -> {
                month[0] = k;
                render(a, body, book, month, load, cardReload);
            });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
            p.rightMargin = U.dp(a, 8);
            chips.addView(ch, p);
        }
        hs.addView(chips);
        U.add(body, hs, 20);

        // A selected month that no longer occurs, for example after its last booking was deleted
        // and the data reloaded, yields an empty list instead of null.
        List<JSONObject> shown = month[0].isEmpty() ? book
                : (byMonth.containsKey(month[0]) ? byMonth.get(month[0]) : new ArrayList<>());
        long[] s = sums(shown);
        LinearLayout tiles = new LinearLayout(a);
        tiles.addView(tile(a, "Einnahmen", eur(s[0], true), color(1)), weight(a, 0));
        tiles.addView(tile(a, "Ausgaben", eur(s[1], true), color(-1)), weight(a, 8));
        // Saldo is income plus the negative expense sum, e.g. 5000 and -1250 cents give "+37,50
        // €".
        tiles.addView(tile(a, "Saldo", eur(s[0] + s[1], true), color(s[0] + s[1])), weight(a, 8));
        U.add(body, tiles, 12);

        // Je Kategorie, sofern Buchungen zugeordnet sind
        Map<String, Long> kat = new LinkedHashMap<>();
        for (JSONObject b : shown) {
            // Bookings without a category are pooled under one label. Totals are net, so a
            // category mixing income and expenses shows the difference.
            String k = b.optString("kat").isEmpty() ? "Ohne Kategorie" : b.optString("kat");
            Long v = kat.get(k);
            kat.put(k, (v == null ? 0 : v) + cents(b));
        }
        if (!kat.isEmpty()) {
            U.add(body, U.label(a, "Nach Kategorie", U.DIM), 20);
            LinearLayout kt = TeamSite.tile(a);
            for (Map.Entry<String, Long> e : kat.entrySet()) {
                LinearLayout kr = new LinearLayout(a);
                kr.setMinimumHeight(U.dp(a, 30));
                kr.setGravity(Gravity.CENTER_VERTICAL);
                kr.addView(U.text(a, e.getKey(), 14, U.TEXT, false),
                        new LinearLayout.LayoutParams(0, -2, 1));
                kr.addView(U.text(a, eur(e.getValue(), true), 14, color(e.getValue()), true));
                kt.addView(kr);
            }
            U.add(body, kt, 8);
        }

        if (shown.isEmpty()) {
            U.add(body, U.text(a, "Noch keine Buchungen.", 13, U.MUTED, false), 20);
            return;
        }
        String cur = null;
        // shown keeps the newest-first order, so bookings of one month are adjacent. A header is
        // inserted each time monthKey changes, and its net total is taken from the month's full
        // group in byMonth.
        for (JSONObject b : shown) {
            String k = monthKey(b);
            if (!k.equals(cur)) {
                cur = k;
                long[] ms = sums(byMonth.get(k));
                LinearLayout head = new LinearLayout(a);
                head.setGravity(Gravity.CENTER_VERTICAL);
                TextView mh = U.display(a, monthName(k), 18, U.TEXT);
                mh.setAccessibilityHeading(true);
                head.addView(mh, new LinearLayout.LayoutParams(0, -2, 1));
                head.addView(U.text(a, eur(ms[0] + ms[1], true), 14, color(ms[0] + ms[1]), true));
                U.add(body, head, 24);
            }
            // Rows get both, so saving from a row refreshes this page and the hub card.
            U.add(body, row(a, b, both), 8);
        }
    }

    // ---- Buchungsformular --------------------------------------------------------------------

    /** Neue Buchung (b == null) oder bestehende bearbeiten */
    static void edit(MainActivity a, JSONObject b, Runnable after) {
        boolean neu = b == null;
        LinearLayout c = TeamSite.page(a, neu ? "Neue Buchung" : "Buchung bearbeiten", null);
        // Ausgabe vorausgewählt bei neuen Buchungen und negativen Beträgen
        long c0 = neu ? 0 : cents(b);
        // Kept in an array so the chip listeners below can change the choice that the save handler
        // later reads.
        boolean[] out = {neu || c0 < 0};

        // Einnahme oder Ausgabe als zwei Schalter
        LinearLayout kind = new LinearLayout(a);
        TextView inBtn = U.chip(a, "Einnahme", !out[0], U.GREEN);
        TextView outBtn = U.chip(a, "Ausgabe", out[0], U.RED);
        kind.addView(inBtn, weight(a, 0));
        kind.addView(outBtn, weight(a, 8));
        U.add(c, kind, 16);

        U.add(c, U.label(a, "Betrag in \u20ac", U.DIM), 16);
        EditText amount = U.input(a, "z. B. 12,50", "n");
        // Komma und Punkt zulassen (die Zifferneingabe ließe sonst nur den Punkt durch),
        // Zifferntastatur bleibt.
        amount.setKeyListener(DigitsKeyListener.getInstance("0123456789,."));
        amount.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The stored amount is shown unsigned with a German decimal comma, e.g. -1250 cents
        // becomes "12,50". The sign is carried by the chip selection instead.
        if (!neu) amount.setText(String.format(DE, "%.2f", Math.abs(c0) / 100.0));
        U.add(c, amount, 8);

        U.add(c, U.label(a, "Wofür?", U.DIM), 16);
        EditText what = U.input(a, "z. B. Getränke bei Edeka", "t");
        if (!neu) what.setText(b.optString("text"));
        U.add(c, what, 8);

        U.add(c, U.label(a, "Kategorie", U.DIM), 16);
        // The current category is held in a one-element array so chip taps can change it. An
        // existing category that is not in KAT stays set but has no highlighted chip.
        String[] kat = {neu ? "" : b.optString("kat")};
        HScroll hs = new HScroll(a);
        LinearLayout chips = new LinearLayout(a);
        List<TextView> katViews = new ArrayList<>();
        for (String k : KAT) {
            TextView ch = U.chip(a, k, k.equals(kat[0]), U.PURPLE);
            ch.setOnClickListener(v -> {
                kat[0] = k.equals(kat[0]) ? "" : k; // nochmal tippen hebt die Auswahl auf
                // Every chip is restyled after each tap, so at most the chip matching kat[0] is
                // shown as selected.
                for (TextView x : katViews) U.chip(x, x.getText().toString().equals(kat[0]), U.PURPLE);
            });
            katViews.add(ch);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
            p.rightMargin = U.dp(a, 8);
            chips.addView(ch, p);
        }
        hs.addView(chips);
        U.add(c, hs, 8);

        U.add(c, U.label(a, "Tag der Buchung", U.DIM), 16);
        // New bookings, and existing ones with no datum, start at U.today(). Otherwise the stored
        // date string is kept as is until a new one is picked.
        String[] day = {neu || b.optString("datum").isEmpty() ? U.today() : b.optString("datum")};
        TextView dayBtn = U.button(a, U.longDate(day[0]), null);
        dayBtn.setOnClickListener(v -> {
            LocalDate d;
            try {
                // An unparseable stored date opens the picker at today instead of failing.
                d = LocalDate.parse(day[0]);
            } catch (RuntimeException e) {
                d = LocalDate.now();
            }
            DatePickerDialog dp = new DatePickerDialog(a, (p, y, m, dd) -> {
                // DatePickerDialog uses zero-based months, hence m + 1 here and getMonthValue() -
                // 1 when opening.
                day[0] = LocalDate.of(y, m + 1, dd).toString();
                dayBtn.setText(U.longDate(day[0]));
            }, d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
            // Datum höchstens einen Tag in der Zukunft
            dp.getDatePicker().setMaxDate(System.currentTimeMillis() + 86400000L);
            dp.show();
        });
        U.add(c, dayBtn, 8);

        U.add(c, U.label(a, "Wer hat gebucht?", U.DIM), 16);
        EditText who = U.input(a, "Name", "t");
        // Bei neuen Buchungen mit dem eigenen Namen vorausgefüllt
        who.setText(neu ? Team.name(a) : b.optString("person"));
        U.add(c, who, 8);

        U.add(c, U.label(a, "Notiz (freiwillig)", U.DIM), 16);
        EditText note = U.input(a, "z. B. Beleg liegt in der Kasse", "m");
        if (!neu) note.setText(b.optString("notiz"));
        U.add(c, note, 8);

        TextView err = TeamAuth.errorLine(a);
        U.add(c, err, 8);
        TextView save = U.primary(a, neu ? "Buchung speichern" : "Änderung speichern", null);
        U.add(c, save, 16);
        // Wird nach dem Anzeigen gesetzt; das Löschen schließt damit die eigene Seite
        final Screen[] own = new Screen[1];
        // Löschen nur beim Bearbeiten bestehender Buchungen
        if (!neu) U.add(c, TeamSite.deleteRow(a, "Buchung löschen", "Nur für Fehlbuchungen", v ->
                TeamSite.confirm(a, "Buchung löschen?", "\u201e" + b.optString("text") + "\u201c über "
                        + eur(c0, false) + " wird gelöscht. Das lässt sich nicht rückgängig machen.",
                        "Löschen", () -> TeamSite.post(a, PATH, TeamSite.body("op", "delete", "id", b.opt("id")),
                                (json, src) -> {
                            a.snack("Buchung gelöscht");
                            // If the user has already left the form, nothing is dismissed, but
                            // after still runs so the list and the card show the removal.
                            if (own[0] != null && a.screen == own[0]) own[0].dismiss();
                            if (after != null) after.run();
                        }))), 24);

        // These listeners only flip the chips and out[0]. The sign is applied once, when saving.
        inBtn.setOnClickListener(v -> {
            out[0] = false;
            U.chip(inBtn, true, U.GREEN);
            U.chip(outBtn, false, U.RED);
        });
        outBtn.setOnClickListener(v -> {
            out[0] = true;
            U.chip(inBtn, false, U.GREEN);
            U.chip(outBtn, true, U.RED);
        });

        Screen s = Screen.push(a, c);
        if (s == null) return;
        own[0] = s;
        // Guards against double submission while a post is running. Only the second callback
        // passed to TeamSite.post clears it again and restores the button label, allowing another
        // tap.
        boolean[] sending = {false};
        save.setOnClickListener(v -> {
            if (sending[0]) return;
            // Input that cannot be parsed leaves 0, which the check below rejects with the "über
            // 0" message.
            double eur = 0;
            try {
                // Komma oder Punkt, Tausendertrennzeichen werden entfernt
                eur = Double.parseDouble(TeamSite.val(amount).replace(".", "").replace(',', '.'));
            } catch (NumberFormatException ignored) {}
            // A plain dot decimal such as "12.50" or ".50" would become 1250 or 50 after the dot
            // removal above, so input matching digits (or none), a dot and one or two decimals is
            // parsed again as written.
            // "1.250" has three decimals, stays a thousands separator and gives 1250.
            if (TeamSite.val(amount).matches("\\d*\\.\\d{1,2}")) eur = Double.parseDouble(TeamSite.val(amount));
            // Checks run in order: amount above 0, amount at most 100000 euros, then a non-empty
            // description. Only the first failing message is shown.
            String bad = eur <= 0 ? "Bitte einen Betrag über 0 eingeben."
                    : eur > 100000 ? "Der Betrag ist zu groß."
                    : TeamSite.val(what).isEmpty() ? "Bitte eintragen, wofür die Buchung war."
                    : null;
            // Called with null when everything is valid, so an earlier error message is cleared
            // before sending.
            TeamAuth.showError(err, bad);
            if (bad != null) return;
            sending[0] = true;
            U.hideKeyboard(a);
            U.busy(save, true, "Wird gespeichert …");
            // Rounds to whole cents before applying the sign, so 12.345 becomes 1235 cents, then
            // 12.35, and as an Ausgabe -12.35.
            double signed = Math.round(eur * 100) / 100.0 * (out[0] ? -1 : 1);
            JSONObject body = TeamSite.body("op", neu ? "add" : "edit", "text", TeamSite.val(what),
                    "betrag", signed, "kat", kat[0], "datum", day[0],
                    "person", TeamSite.val(who), "notiz", TeamSite.val(note));
            // Only an edit sends the id, which tells the server which booking to replace. An add
            // sends none.
            if (!neu) try {
                body.put("id", b.opt("id"));
            } catch (JSONException ignored) {}
            TeamSite.post(a, PATH, body, (json, src) -> {
                a.snack(neu ? "Buchung gespeichert" : "Änderung gespeichert");
                // The form is closed only if it is still on top. after runs even when it is not,
                // so the list and the card still reload.
                if (a.screen == s) s.dismiss();
                if (after != null) after.run();
            }, () -> {
                sending[0] = false;
                U.busy(save, false, neu ? "Buchung speichern" : "Änderung speichern");
            });
        });
    }
}

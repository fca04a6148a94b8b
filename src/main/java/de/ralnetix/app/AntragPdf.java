/*
 * Builds the submitted application as a PDF in memory and stores it in the public Downloads
 * collection. build lays out a title block and label/value rows through text. text wraps each
 * paragraph using a character-width estimate and appends text operators to the current page's
 * content stream. It starts a new page when y drops below the bottom margin, and the fields pages
 * and y are the layout cursor shared by these calls. file then writes catalog, page tree, two
 * fonts and each page's objects, taking the xref offsets from the bytes written so far.
 */
package de.ralnetix.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Der gesendete Antrag als PDF im Download-Ordner. Geschrieben von einem kleinen eigenen
 * PDF-Schreiber (Helvetica, WinAnsi für Umlaute), weil PdfDocument nicht überall läuft.
 */
final class AntragPdf {
    /**
     * Every byte of the file is encoded with this charset, matching the WinAnsiEncoding declared
     * for both fonts, so umlauts become single bytes.
     */
    private static final Charset WIN = Charset.forName("windows-1252");
    // A4 in Punkt, Ränder 50.
    private static final float W = 595, H = 842, LEFT = 50, TOP = 792, BOTTOM = 50, WIDTH = W - 2 * LEFT;

    private final List<StringBuilder> pages = new ArrayList<>();
    private float y;

    private AntragPdf() { }

    /** Schreibt das PDF nach Download und liefert seine Uri. Nicht auf dem Hauptfaden. */
    static Uri save(Context ctx, JSONObject sent, long sentAtMillis) throws Exception {
        byte[] pdf = build(sent, sentAtMillis);
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName(sent.optString("antragsnr")));
        v.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
        ContentResolver r = ctx.getContentResolver();
        Uri uri = r.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
        if (uri == null) throw new IOException("Download nicht beschreibbar");
        try (OutputStream o = r.openOutputStream(uri)) {
            o.write(pdf);
        } catch (Exception e) {
            // Any failure while opening or writing removes the half-created entry before the
            // exception is passed on.
            r.delete(uri, null, null);
            throw e;
        }
        return uri;
    }

    static String fileName(String antragsnr) {
        return "Antrag-" + antragsnr + ".pdf";
    }

    private static byte[] build(JSONObject s, long at) {
        AntragPdf p = new AntragPdf();
        p.text(true, 20, 0, "Antrag auf Veranstaltung");
        p.text(true, 13, 10, "Antrags-Nr. " + s.optString("antragsnr"));
        p.text(false, 10, 6, new SimpleDateFormat("'Gesendet am' dd.MM.yyyy 'um' HH:mm 'Uhr'",
                Locale.GERMANY).format(new Date(at)));
        // Dieselben Zeilen wie die Übersicht vor dem Senden.
        p.row("Vorname & Nachname", s.optString("name"));
        p.row("E-Mail", s.optString("kontakt"));
        p.row("Art der Veranstaltung", s.optString("art"));
        if (!s.optString("geburtstag").isEmpty()) p.row("Wessen Geburtstag?", s.optString("geburtstag"));
        p.row("Gewünschtes Datum", U.longDate(s.optString("datum")));
        p.row("Uhrzeit", s.optString("von") + " – " + s.optString("bis") + " Uhr");
        p.row("Erwartete Teilnehmerzahl", s.optString("teilnehmer") + " Personen");
        // Only the exact value "Anruf" shows the phone number; any other value, including an empty
        // one, is printed as e-mail.
        p.row("So erreichen wir dich", "Anruf".equals(s.optString("kontaktweg"))
                ? "Anruf, " + s.optString("telefon") : "E-Mail");
        p.row("Beschreibung & Hinweise", s.optString("beschreibung"));
        p.row("Wünsche & Anregungen", s.optString("wuensche"));
        return p.file();
    }

    private void row(String label, String value) {
        text(true, 9, 14, label);
        text(false, 11, 3, value.isEmpty() ? "–" : value);
    }

    /** Absätze in Zeilen umbrechen und setzen; eine neue Seite, wenn unten kein Platz mehr ist. */
    private void text(boolean bold, float size, float gap, String s) {
        // Carriage returns are dropped, and the limit -1 keeps trailing empty paragraphs, so blank
        // lines in the input stay blank lines in the PDF.
        for (String par : s.replace("\r", "").split("\n", -1)) {
            for (String line : wrap(par, size, bold)) {
                // Each line moves down by the gap plus 1.25 times the font size; a 9 pt label with
                // gap 14 moves down 14 + 11.25 = 25.25 pt.
                y -= gap + size * 1.25f;
                // On the first call y is still 0, so it turns negative and the empty page list
                // opens a page; for the 20 pt title the first baseline is then 792 - 20 = 772.
                if (pages.isEmpty() || y < BOTTOM) {
                    pages.add(new StringBuilder());
                    y = TOP - size;
                }
                // F2 is the bold font and F1 the regular one, as declared in the page tree's
                // resources; esc keeps parentheses and backslashes from ending the string literal.
                pages.get(pages.size() - 1).append(String.format(Locale.ROOT,
                        "BT /F%d %.1f Tf %.1f %.1f Td (%s) Tj ET\n",
                        bold ? 2 : 1, size, LEFT, y, esc(line)));
                // The gap applies only before the first line of the whole text, so wrapped lines
                // and later paragraphs follow without extra space.
                gap = 0;
            }
        }
    }

    private static List<String> wrap(String par, float size, boolean bold) {
        List<String> out = new ArrayList<>();
        // Line width in em units is 495 pt divided by the size, with bold assumed 10% wider; for
        // regular 11 pt that is 45 em.
        float max = WIDTH / size / (bold ? 1.1f : 1f);
        String cur = "";
        for (String w : par.split(" ")) {
            String t = cur.isEmpty() ? w : cur + " " + w;
            if (em(t) <= max) { cur = t; continue; }
            if (!cur.isEmpty()) out.add(cur);
            // Zu lange Wörter hart trennen.
            while (em(w) > max) {
                int n = 1;
                while (em(w.substring(0, n + 1)) <= max) n++;
                out.add(w.substring(0, n));
                w = w.substring(n);
            }
            cur = w;
        }
        // The last line is always added, so an empty paragraph yields one empty line.
        out.add(cur);
        return out;
    }

    /** Breite in Geviert, für Helvetica großzügig geschätzt. */
    private static float em(String s) {
        float e = 0;
        for (char c : s.toCharArray()) {
            if ("iljftrI.,:;'!|() ".indexOf(c) >= 0) e += 0.34f;
            else if (c == 'm' || c == 'w' || c == '@' || Character.isUpperCase(c)) e += 0.86f;
            else e += 0.58f;
        }
        return e;
    }

    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    /** Katalog, Seitenbaum, zwei Schriften, je Seite Seite und Inhalt; dahinter die xref. */
    private byte[] file() {
        List<String> objs = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        // Object numbers are 1 catalog, 2 page tree, 3 and 4 fonts, then page i at 5 + 2i with its
        // content at 6 + 2i; with two pages the kids are 5 and 7 and the contents 6 and 8.
        for (int i = 0; i < pages.size(); i++) kids.append(5 + 2 * i).append(" 0 R ");
        objs.add("<< /Type /Catalog /Pages 2 0 R >>");
        objs.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size()
                + " /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> >>");
        objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < pages.size(); i++) {
            objs.add("<< /Type /Page /Parent 2 0 R /Contents " + (6 + 2 * i) + " 0 R >>");
            String c = pages.get(i).toString();
            // The length counts bytes in the same encoding that put uses for writing.
            objs.add("<< /Length " + c.getBytes(WIN).length + " >>\nstream\n" + c + "endstream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> at = new ArrayList<>();
        put(out, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        for (int i = 0; i < objs.size(); i++) {
            at.add(out.size());
            put(out, (i + 1) + " 0 obj\n" + objs.get(i) + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder x = new StringBuilder("xref\n0 " + (objs.size() + 1)
                + "\n0000000000 65535 f \n");
        for (int o : at) x.append(String.format(Locale.ROOT, "%010d 00000 n \n", o));
        x.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        put(out, x.toString());
        return out.toByteArray();
    }

    private static void put(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(WIN);
        out.write(b, 0, b.length);
    }
}

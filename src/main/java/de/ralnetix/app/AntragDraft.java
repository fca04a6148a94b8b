/*
 * Holds one process-wide application form draft: get creates it lazily, peek returns it without
 * creating one, and clear drops it. toBundle writes the twelve text fields plus agb, nr and step
 * into a Bundle. restore rebuilds a draft from such a Bundle only when no draft exists, so a live
 * draft always wins. The send state and the PDF attachment are not stored in the Bundle.
 */
package de.ralnetix.app;

import android.net.Uri;
import android.os.Bundle;

import org.json.JSONObject;

/** In-App-Antragsformular: der Draft bleibt als statische Instanz erhalten und
 *  lässt sich über toBundle/restore sichern und wiederherstellen. */
final class AntragDraft {

    String name = "", kontakt = "", art = "", geburtstag = "", datum = "",
           von = "", bis = "", teilnehmer = "", beschreibung = "", wuensche = "";
    String weg = "E-Mail", telefon = "";     // Rückmeldekanal (Default E-Mail)
    boolean agb;
    String nr;
    int step;
    boolean open;
    boolean sending;  // Senden läuft
    JSONObject sent;  // letztes gesendetes Payload
    long sentAt;      // wann gesendet
    Uri pdfUri;       // PDF-Anlage
    String pdfName;

    private AntragDraft() {}

    private static AntragDraft cur;
    /**
     * Later calls return the same instance until clear sets it to null.
     */
    static AntragDraft get() {
        if (cur == null) cur = new AntragDraft();
        return cur;
    }
    static AntragDraft peek() { return cur; }
    static void clear() { cur = null; }

    /** Formular leeren; sent, sentAt, open und sending bleiben erhalten. */
    void reset() {
        name = kontakt = art = geburtstag = datum = von = bis = teilnehmer = "";
        beschreibung = wuensche = ""; weg = "E-Mail"; telefon = "";
        agb = false; nr = null; step = 0; pdfUri = null; pdfName = null;
    }

    /**
     * The order must match values() and the index assignments in restore, because entries are
     * paired by position. Index 10 is "weg".
     */
    private static final String[] KEYS = { "name", "kontakt", "art", "geburtstag",
            "datum", "von", "bis", "teilnehmer", "beschreibung", "wuensche",
            "weg", "telefon" };

    private String[] values() {
        return new String[] { name, kontakt, art, geburtstag, datum, von, bis,
                teilnehmer, beschreibung, wuensche, weg, telefon };
    }

    Bundle toBundle() {
        Bundle b = new Bundle();
        String[] v = values();
        for (int i = 0; i < KEYS.length; i++) b.putString(KEYS[i], v[i]);
        b.putBoolean("agb", agb);
        b.putString("nr", nr);
        b.putInt("step", step);
        return b;
    }

    /** Draft aus Bundle wiederherstellen, falls noch keiner aktiv ist. */
    static void restore(Bundle b) {
        if (cur != null || b == null) return;
        AntragDraft d = new AntragDraft();
        String[] v = new String[KEYS.length];
        // When a key is missing, "weg" (index 10) falls back to "E-Mail" and every other field to
        // "", matching reset.
        for (int i = 0; i < KEYS.length; i++) v[i] = b.getString(KEYS[i], i == 10 ? "E-Mail" : "");
        d.name = v[0]; d.kontakt = v[1]; d.art = v[2]; d.geburtstag = v[3];
        d.datum = v[4]; d.von = v[5]; d.bis = v[6]; d.teilnehmer = v[7];
        d.beschreibung = v[8]; d.wuensche = v[9]; d.weg = v[10]; d.telefon = v[11];
        d.agb = b.getBoolean("agb");
        // Step is clamped to 0..2, so a stored 5 becomes 2 and -1 becomes 0.
        d.nr = b.getString("nr"); d.step = Math.max(0, Math.min(2, b.getInt("step")));
        // A restored draft is always marked open, whatever its state was before saving.
        d.open = true;
        cur = d;
    }
}

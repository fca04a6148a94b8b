/*
 * Checks text for the idea board and returns a German rejection message, or null when the text
 * passes. badCategory lowercases the text, spells out umlauts and splits it into tokens. It adds
 * leetspeak variants and joined runs of single letters, collapses repeated characters and tests
 * everything against a few fixed phrases and against rules built from the BAD lists when the class
 * loads. scan runs that check first, then hasContact, then checks for length, gibberish, all-caps
 * and duplicates of existing ideas, and stops at the first failure.
 */
package de.ralnetix.app;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Prüfung der Ideen-Tafel auf kindgerechte Inhalte. */
final class IdeenFilter {

    private IdeenFilter() {}

    /**
     * Returned for the "selbst" category, which is why MSG needs no entry for it.
     */
    static final String SELBST =
        "Diese Idee kann hier nicht aufgehängt werden. Wenn dich etwas belastet, sprich mit einer "
      + "Person, der du vertraust, oder ruf kostenlos die Nummer gegen Kummer an: 116 111.";
    static final int MAX = 140;

    /**
     * ASCII-only word boundaries used by C_URL, so "beispiel.de" matches but "beispiel.dex" does
     * not.
     */
    private static final String WB_L = "(?<![A-Za-z0-9_])";
    private static final String WB_R = "(?![A-Za-z0-9_])";
    private static final Map<String, String> BAD = new LinkedHashMap<>(), MSG = new LinkedHashMap<>();
    static {
        // Each list holds space-separated words in normalized form (lowercase, with ae/oe/ue/ss).
        // A trailing "*" makes a prefix rule, and a leading "=" makes a strict rule that matches
        // only the whole collapsed token. Rules are tried in the insertion order of the
        // LinkedHashMap.
        BAD.put("sprache", "scheiss* arsch* wichs* fotze* hurensohn* hure nutte* schlampe* fick* fuck* shit* bitch* "
            + "bastard* idiot* vollidiot* spast* mongo penner* pisse pisser verpiss* =fresse missgeburt* "
            + "drecks* dreckssack");
        BAD.put("sex", "sex* porn* nackt nackte nackten nackter nacktbaden nacktfoto* titte brueste penis vagina "
            + "sperma* erotik* masturb* onani* bumsen voegeln blowjob*");
        BAD.put("gewalt", "waffe pistole* gewehr* sprengstoff* bombenbau* amok* terror* erschiess* erstech* "
            + "vergewalt* folter* schlagring* pruegel* schlaegerei* toeten* mord moerder* umbringen");
        BAD.put("drogen", "droge drogen* kokain* heroin* marihuana* cannabis* kiffen kiffer joint lsd meth ecstasy "
            + "alkohol* bier* wodka* vodka* whisky* whiskey* schnaps* prosecco* saufen besaufen* betrunken* "
            + "komasaufen* rauchen raucher* zigarette* tabak* shisha* vape* vapen");
        BAD.put("glueck", "casino* gluecksspiel* sportwett*");
        BAD.put("hass", "nazi* hitler* hakenkreuz* neger* zigeuner* kanake* schwuchtel*");
        BAD.put("selbst", "selbstmord* suizid* selbstverletz* ritzen");
        MSG.put("sprache", "enthält unpassende Sprache oder Beleidigungen");
        MSG.put("sex", "enthält Inhalte, die nicht für Kinder geeignet sind");
        MSG.put("gewalt", "enthält Gewalt oder Waffen");
        MSG.put("drogen", "enthält Alkohol, Drogen oder Rauchen");
        MSG.put("glueck", "enthält Glücksspiel");
        MSG.put("hass", "enthält Hass oder Hetze gegen andere Menschen");
    }
    /**
     * Matched as substrings of the text after punctuation has turned into single spaces, so
     * "Sieg-Heil!" becomes "sieg heil " and hits.
     */
    private static final String[][] PHRASES = {
        {"hass", "sieg heil"}, {"hass", "auslaender raus"},
        {"sprache", "halt die fresse"}, {"sprache", "verpiss dich"}
    };

    /**
     * Must stay above the static block that builds RULES, because collapse runs there and static
     * fields are initialized in source order.
     */
    private static final Pattern REPEAT = Pattern.compile("(.)\\1+");
    /**
     * Endings allowed after a plain rule word: "mord" hits "morde", but not "mordsspass", whose
     * collapsed remainder "spas" is not an allowed ending.
     */
    private static final Pattern SUFFIX = Pattern.compile("^(s|e|n|en|er|es)$");

    private static final class Rule {
        final String cat, w; final boolean prefix, strict;
        Rule(String cat, String w, boolean prefix, boolean strict) {
            this.cat = cat; this.w = w; this.prefix = prefix; this.strict = strict;
        }
    }
    private static final List<Rule> RULES = new ArrayList<>();
    static {
        for (Map.Entry<String, String> e : BAD.entrySet()) {
            for (String w : e.getValue().split(" ")) {
                boolean strict = w.startsWith("=");
                // "=" is removed before "*" is checked. The stored word is collapsed like the
                // tokens it is compared with, so "scheiss" becomes "scheis".
                if (strict) w = w.substring(1);
                boolean p = w.endsWith("*");
                RULES.add(new Rule(e.getKey(), collapse(p ? w.substring(0, w.length() - 1) : w), p, strict));
            }
        }
    }

    static String collapse(String s) { return REPEAT.matcher(s).replaceAll("$1"); }

    static String norm(String s) {
        return s.toLowerCase(Locale.ROOT).replace("ä", "ae").replace("ö", "oe")
                .replace("ü", "ue").replace("ß", "ss");
    }

    /** Kategorie eines unpassenden Begriffs oder null. Alkoholfrei-Getränke sind erlaubt. */
    static String badCategory(String text) {
        String s = norm(text);
        String plain = s.replaceAll("[^a-z0-9 ]+", " ").replaceAll("\\s+", " ");
        for (String[] p : PHRASES) if (plain.contains(p[1])) return p[0];

        List<String> toks = new ArrayList<>();
        // Keeps @, $ and ! inside tokens for leetspeak but trims them at token edges, so "hallo!"
        // stays "hallo".
        for (String t : s.split("[^a-z0-9@$!]+")) {
            String t1 = t.replaceAll("^[!@$]+|[!@$]+$", "");
            if (!t1.isEmpty()) toks.add(t1);
        }
        List<String> variants = new ArrayList<>();
        for (String t : toks) {
            variants.add(t);
            // Only tokens that mix letters with digits or symbols get a substituted variant; for
            // example "sh1t" adds "shit". Pure numbers are left as they are.
            if (t.matches(".*[a-z].*") && t.matches(".*[0-9@$!].*")) {
                variants.add(t.replace('0','o').replace('1','i').replace('3','e').replace('4','a')
                        .replace('5','s').replace('7','t').replace('8','b')
                        .replace('@','a').replace('$','s').replace('!','i'));
            }
        }
        String run = ""; int n = 0;
        // The empty sentinel closes the token list, so a run of single letters at the end is still
        // added. "f i c k" yields "fick", and runs shorter than three letters are ignored.
        List<String> all = new ArrayList<>(toks); all.add("");
        for (String t : all) {
            if (t.length() == 1 && t.charAt(0) >= 'a' && t.charAt(0) <= 'z') { run += t; n++; }
            else { if (n >= 3) variants.add(run); run = ""; n = 0; }
        }
        for (String t : variants) {
            // Skips tokens that start with "alkoholfrei", which would otherwise hit the prefix
            // rule "alkohol".
            if (t.startsWith("alkoholfrei")) continue;
            String c = collapse(t);
            for (Rule r : RULES) {
                // The first hit wins, with tokens scanned in text order and rules in list order.
                // For example, "scheisssse" collapses to "scheise", which starts with "scheis".
                boolean hit = r.prefix
                    ? c.startsWith(r.w)
                    : (c.equals(r.w) || (!r.strict && c.startsWith(r.w)
                        && SUFFIX.matcher(c.substring(r.w.length())).matches()));
                if (hit) return r.cat;
            }
        }
        return null;
    }

    private static final Pattern C_MAIL = Pattern.compile("[^\\s@]+@[^\\s@]+\\.[a-z]{2,}");
    private static final Pattern C_URL = Pattern.compile("(https?://|www\\.|" + WB_L
        + "[a-z0-9-]+\\.(de|com|net|org|io|tv|me|info)" + WB_R + ")");
    /**
     * Matches "@" at the start of the text or after whitespace, followed by at least three name
     * characters; full addresses are already caught by C_MAIL.
     */
    private static final Pattern C_HANDLE = Pattern.compile("(^|\\s)@[a-z0-9_.]{3,}");
    /**
     * This finds only candidates; a candidate counts as a number when it holds eight or more
     * digits and is not a date.
     */
    private static final Pattern C_PHONE = Pattern.compile("\\+?[0-9][0-9\\s\\-/().]{6,}[0-9]");
    private static final Pattern C_DATE = Pattern.compile("^[0-9]{1,2}\\.[0-9]{1,2}\\.([0-9]{2}|[0-9]{4})$");

    static boolean hasContact(String text) {
        String t = text.toLowerCase(Locale.ROOT);
        if (C_MAIL.matcher(t).find() || C_URL.matcher(t).find() || C_HANDLE.matcher(t).find()) return true;
        Matcher m = C_PHONE.matcher(t);
        while (m.find()) {
            String num = m.group();
            // A full date such as 01.05.2026 holds eight digits and would otherwise count as a
            // number.
            if (C_DATE.matcher(num.trim()).matches()) continue; // Datum (01.05.26), keine Nummer
            if (num.replaceAll("[^0-9]", "").length() >= 8) return true;
        }
        return false;
    }

    private static final Pattern LETTERS = Pattern.compile("[a-zA-ZäöüÄÖÜß]");
    private static final Pattern UPPER = Pattern.compile("[A-ZÄÖÜ]");
    private static final Pattern MASH = Pattern.compile("(.)\\1{4,}");
    private static final Pattern KEYS = Pattern.compile("asdf|qwert|yxcv|hjkl", Pattern.CASE_INSENSITIVE);

    private static int count(Pattern p, String s) { Matcher m = p.matcher(s); int n = 0; while (m.find()) n++; return n; }
    /**
     * Duplicate key made of normalized letters only, with repeats collapsed, so
     * "Fußball-Turnier!!" and "fussball turnier" both give "fusbalturnier".
     */
    private static String key(String s) { return collapse(norm(s).replaceAll("[^a-z]", "")); }

    /** Liefert die Meldung, warum die Idee nicht aufgehängt wird, oder null, wenn sie passt. */
    static String scan(String text, List<String> existing) {
        // text and every entry of existing must be non-null. SELBST is returned only when the
        // first hit belongs to "selbst".
        String cat = badCategory(text);
        if ("selbst".equals(cat)) return SELBST;
        if (cat != null) return String.format(
            "Diese Idee ist nicht für Kinder von 10 bis 14 Jahren geeignet und wurde nicht aufgehängt. "
          + "Sie %s.", MSG.get(cat));
        if (hasContact(text))
            return "Bitte schreib keine Telefonnummern, E-Mail-Adressen, Nutzernamen oder Links auf die "
                 + "Tafel. Diese Idee wurde nicht aufgehängt.";
        int letters = count(LETTERS, text);
        // The length check comes after the content checks, so a short offensive text still gets
        // the category message.
        if (text.length() < 6) return "Bitte beschreibe deine Idee etwas genauer, damit wir sie verstehen.";
        // Letters must make up at least 40 percent of the text: a 10-character text with 3 letters
        // fails, since 3 < 4.
        if (letters < text.length() * 0.4 || MASH.matcher(text).find() || KEYS.matcher(text).find())
            return "Das sieht nicht nach einer richtigen Idee aus. Bitte schreib in ganzen Wörtern, "
                 + "was wir im Treffpunkt machen könnten.";
        int upper = count(UPPER, text);
        // The caps rule applies only from 12 letters on; 15 capitals among 20 letters gives 0.75,
        // so the text is rejected.
        if (letters >= 12 && (double) upper / letters > 0.7)
            return "Bitte schreib nicht nur in Großbuchstaben.";
        String k = key(text);
        for (String o : existing) if (key(o).equals(k)) return "Diese Idee hängt schon an der Tafel. Gib ihr doch ein Like.";
        return null;
    }

    /**
     * Used by clean, which turns null into "" so its result can be passed to scan.
     */
    private static final Pattern SPACES = Pattern.compile("\\s+");

    /** Trimmt und fasst Mehrfachleerzeichen zusammen. */
    static String clean(String s) { return s == null ? "" : SPACES.matcher(s.trim()).replaceAll(" "); }
}

/*
 * Shows a list of entries fetched from the card's server path and offers an optional form for
 * adding new ones. build creates the views once; load must run after it, since it returns while
 * rows is still null. load fetches the list either through the team call or the general call, and
 * show renders it through fmt. openAdd builds the form, and save turns the inputs into an "add"
 * body. post sends that body and reloads the list once it succeeds. A picked photo comes back
 * through photoResult, which encodes it on a background thread into photoB64, and save reads it
 * from there.
 */
package de.ralnetix.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eine Karte, die eine kleine Liste anzeigt und ein Formular zum Hinzufügen hat.
 */
final class ListCard {
    /**
     * row needs at least one element: index 0 is the main line, 1 an optional second line and 2 an
     * optional leading mark.
     */
    interface Fmt { String[] row(JSONObject item); }
    interface Sum { String of(JSONArray items); }
    interface On  { void run(ListCard card, JSONObject item); }
    /**
     * Receives the raw reply and the body that was sent, and is called only for added entries.
     */
    interface Sent { void sent(String reply, JSONObject body); }

    final MainActivity act;
    final String title, path;
    String hint = "", okText, addLabel, empty = "Noch nichts da.";
    /**
     * The first field is the only required one in save, and type "n" values are parsed as numbers
     * before sending.
     */
    String[][] fields = {};          // [Schlüssel, Platzhalter, Typ]  Typ "n" = Zahl
    /**
     * These entries are copied into every add body after the field values, so a matching key
     * overrides the value typed into that field.
     */
    final Map<String, String> extra = new HashMap<>();
    /**
     * teamRead switches load to the team request and clears the list while Team.on is false.
     * sendOnly stops loading entirely, and photo enables both thumbnails and the picker.
     */
    boolean anon, teamRead, sendOnly, photo;
    int tint;                        // 0 = normal, sonst Hintergrundfarbe
    Fmt fmt; Sum sum; On tap, hold; Sent onSent;

    LinearLayout card;
    private LinearLayout rows;
    private TextView sumTv;

    ListCard(MainActivity a, String title, String path) { act = a; this.title = title; this.path = path; }

    void build(LinearLayout parent) {
        card = U.card(act);
        TextView hd = U.text(act, title, 17, U.TEXT, true);
        hd.setAccessibilityHeading(true);
        card.addView(hd);
        if (!hint.isEmpty()) U.add(card, U.text(act, hint, 12, U.DIM, false), 4);

        sumTv = U.text(act, "", 15, U.TEXT, true);
        sumTv.setVisibility(View.GONE);
        U.add(card, sumTv, 8);

        rows = new LinearLayout(act);
        rows.setOrientation(LinearLayout.VERTICAL);
        U.add(card, rows, 4);

        if (addLabel != null)
            U.add(card, U.button(act, addLabel, v -> openAdd()), 12);

        U.add(parent, card, 12);
    }

    void load() {
        // rows is null until build has run, so calling load earlier does nothing.
        if (rows == null || sendOnly) return;
        if (teamRead && !Team.on(act)) {
            rows.removeAllViews();
            sumTv.setVisibility(View.GONE);
            return;
        }
        // Replies can arrive after the activity has finished, so both callbacks check isDestroyed
        // before touching views.
        Api.Ok ok = (json, src) -> { if (!act.isDestroyed()) show(json); };
        Api.Fail fail = e -> {
            if (act.isDestroyed()) return;
            rows.removeAllViews();
            sumTv.setVisibility(View.GONE);
            U.add(rows, U.text(act, e.message(), 13, U.DIM, false), 6);
        };
        if (teamRead) Api.getTeam(act, path, ok, fail);
        else          Api.get(act, path, act.reuseMs(), ok, fail);
    }

    private void show(String json) {
        rows.removeAllViews();
        JSONArray a = U.items(json);
        if (a == null || a.length() == 0) {
            sumTv.setVisibility(View.GONE);
            U.add(rows, U.text(act, empty, 13, U.MUTED, false), 6);
            return;
        }
        if (sum != null) { sumTv.setText(sum.of(a)); sumTv.setVisibility(View.VISIBLE); }
        // At most 60 rows are drawn, so a 100-item array shows its first 60, while sum still sees
        // all 100. Entries that are not objects are skipped.
        for (int i = 0; i < Math.min(a.length(), 60); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null) U.add(rows, row(o), 8);
        }
    }

    private View row(final JSONObject o) {
        String[] f = fmt.row(o);
        LinearLayout r = new LinearLayout(act);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        // With a tint the background is coloured, so the texts below switch to fixed dark colours
        // instead of the theme colours.
        r.setBackground(tint != 0
                ? U.box(act, tint, 14)
                : U.framed(act, U.dark ? U.SURFACE2 : U.BG, 14, U.LINE));
        r.setPadding(U.dp(act, 12), U.dp(act, 10), U.dp(act, 12), U.dp(act, 10));
        r.setMinimumHeight(U.dp(act, 48));

        // A thumbnail appears only when photo is set and "foto" is non-empty. Tapping it opens the
        // lightbox with just this one picture.
        if (photo && !o.optString("foto").isEmpty()) {
            ImageView th = new ImageView(act);
            th.setScaleType(ImageView.ScaleType.CENTER_CROP);
            th.setBackground(U.box(act, U.SURFACE2, 10));
            th.setClipToOutline(true);
            th.setContentDescription("Foto groß ansehen");
            final String foto = o.optString("foto");
            th.setOnClickListener(v -> Galerie.lightbox(act, Collections.singletonList(foto), 0));
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(U.dp(act, 56), U.dp(act, 56));
            tp.rightMargin = U.dp(act, 12);
            r.addView(th, tp);
            Img.load(th, o.optString("foto"));
        }

        if (f.length > 2 && !f[2].isEmpty()) {
            TextView mark = U.text(act, f[2], 14, tint != 0 ? U.ON_COLOR : U.ACCENT, true);
            LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-2, -2);
            mp.rightMargin = U.dp(act, 12);
            r.addView(mark, mp);
        }
        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        TextView t = U.text(act, f[0], 15, tint != 0 ? U.ON_COLOR : U.TEXT, true);
        t.setMaxLines(4);
        t.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(t);
        if (f.length > 1 && !f[1].isEmpty())
            col.addView(U.text(act, f[1], 12, tint != 0 ? 0xFF5A5200 : U.MUTED, false));
        // Zero width with weight 1 lets the text column take all the width left after the
        // thumbnail and the mark.
        r.addView(col, new LinearLayout.LayoutParams(0, -2, 1));

        if (tap != null) r.setOnClickListener(v -> tap.run(this, o));
        // Returning true consumes the long press, so no click fires after it.
        if (hold != null) r.setOnLongClickListener(v -> { hold.run(this, o); return true; });
        return r;
    }

    /** Ein Feld eines bestehenden Eintrags ändern. */
    void set(JSONObject o, String key, Object val) {
        // Sends op "set" with the entry's id and one changed key. Since added is false, no success
        // message is shown, but the list still reloads on success.
        try {
            JSONObject b = new JSONObject();
            b.put("op", "set");
            b.put("id", o.opt("id"));
            b.put(key, val);
            post(b, false, null);
        } catch (JSONException ignored) {}
    }

    void post(JSONObject b, final boolean added, final Runnable onOk) {
        post(b, added, onOk, null);
    }
    /**
     * onSent runs before the isDestroyed check, so it fires even when the activity is gone. After
     * that, onOk runs, then the reload, and a message appears only for added entries.
     */
    void post(JSONObject b, final boolean added, final Runnable onOk, final Runnable onFail) {
        Api.post(act, path, b.toString(), !anon, (r, c) -> {
            if (added && onSent != null) onSent.sent(r, b);
            if (act.isDestroyed()) return;
            if (onOk != null) onOk.run();
            load();
            if (!added) return;
            if (okText != null) Success.show(act, okText);
            else act.snack("Gespeichert");
        }, e -> {
            if (act.isDestroyed()) return;
            if (onFail != null) onFail.run();
            act.snack(e.message());
        });
    }

    /* ---------- Hinzufügen-Formular ---------- */

    private String photoB64;

    void openAdd() {
        LinearLayout c = new LinearLayout(act);
        c.setOrientation(LinearLayout.VERTICAL);
        TextView hd = U.text(act, title, 22, U.TEXT, true);
        hd.setAccessibilityHeading(true);
        c.addView(hd);
        EditText[] in = new EditText[fields.length];
        for (int i = 0; i < fields.length; i++) {
            in[i] = U.input(act, fields[i][1], fields[i][2]);
            U.add(c, in[i], 12);
        }
        // Clearing the form state here stops a photo or busy flag left over from an earlier form
        // from leaking into this one.
        photoB64 = null;
        photoBusy = false; sending = false; photoBtn = null;
        if (photo) {
            photoBtn = U.button(act, "Foto auswählen", v -> {
                // picking remembers which card should receive the picked image. It is cleared
                // again when no app can handle the request.
                act.picking = this;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.setType("image/*");
                try { act.startActivityForResult(i, MainActivity.REQ_PHOTO); }
                catch (ActivityNotFoundException e) { act.picking = null; act.snack("Keine App für Fotos gefunden"); }
            });
            U.add(c, photoBtn, 12);
        }
        // The array of this form's inputs is captured, so save reads exactly these fields.
        saveBtn = U.primary(act, "Speichern", v -> save(in));
        U.add(c, saveBtn, 16);
        Screen.show(act, c);
    }

    /* Doppeltes Senden verhindern. */
    private boolean sending, photoBusy;
    private TextView saveBtn, photoBtn;

    private void save(EditText[] in) {
        // sending becomes true only after validation passes, so a rejected input leaves saving
        // possible.
        if (sending) return;                 // Doppeltipp = Doppelter Eintrag
        if (photoBusy) { act.snack("Das Foto wird noch vorbereitet – einen Moment …"); return; }
        try {
            JSONObject b = new JSONObject();
            b.put("op", "add");
            b.put("datum", U.today());
            for (int i = 0; i < fields.length; i++) {
                String t = in[i].getText().toString().trim();
                // Only the first field may not be empty. An empty later numeric field fails to
                // parse and shows the number message, and "3,5" is sent as 3.5.
                if (t.isEmpty() && i == 0) { act.snack("Bitte etwas eintragen"); return; }
                if (fields[i][2].equals("n")) {
                    try { b.put(fields[i][0], Double.parseDouble(t.replace(',', '.'))); }
                    catch (NumberFormatException e) { act.snack("Bitte eine Zahl eintragen"); return; }
                } else b.put(fields[i][0], t);
            }
            for (Map.Entry<String, String> e : extra.entrySet()) b.put(e.getKey(), e.getValue());
            if (photoB64 != null) b.put("foto", photoB64);

            sending = true;
            // The button and the screen are captured, so the callbacks act on this form. The
            // screen is dismissed only if it is still the one that is showing.
            final TextView btn = saveBtn;
            final Screen open = act.screen;
            U.busy(btn, true, "Wird gesendet …");
            post(b, true, () -> {
                sending = false;
                if (act.screen != null && act.screen == open) act.screen.dismiss();
            }, () -> {
                sending = false;
                U.busy(btn, false, "Speichern");
            });
        } catch (JSONException ignored) {}
    }

    void photoResult(final Uri uri) {
        photoBusy = true;
        if (photoBtn != null) photoBtn.setText("Foto wird vorbereitet …");
        // Encoding runs off the UI thread, and the result is applied on the UI thread. A null
        // result leaves photoB64 null, so save sends no photo and the button reads "Foto nicht
        // lesbar".
        Api.bg(() -> {
            byte[] jpg = Img.jpeg(act, uri, 800, 70);
            final String res = jpg == null ? null : Base64.encodeToString(jpg, Base64.NO_WRAP);
            act.runOnUiThread(() -> {
                photoB64 = res;
                photoBusy = false;
                if (photoBtn != null)
                    photoBtn.setText(res != null ? "Foto gewählt ✓" : "Foto nicht lesbar");
            });
        });
    }
}

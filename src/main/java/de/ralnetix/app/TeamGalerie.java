/*
 * Staff screen for the photo gallery. load() fetches the list from the admin endpoint into items,
 * and render() lays them out as three-column rows of square tiles built by cell(). Tapping a tile
 * opens view(), which shows the whole photo with a delete row. pick() lets the user choose several
 * images, and next() uploads them one after another with a progress bar, then reloads. The
 * uploading flag blocks a second pick until the chain reports its summary.
 */
package de.ralnetix.app;

import android.content.res.ColorStateList;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class TeamGalerie {
    final static String LIST = "/api/admin.php?what=galerie";
    /** Fest drei Kacheln nebeneinander. */
    private final static int COLS = 3;

    private final MainActivity act;
    private final LinearLayout grid;
    private final TextView upload;
    private final ProgressBar bar;
    private final TextView count;
    /**
     * Replaced on every load. It holds only objects with a non-empty "url", and render() and
     * cell() both read it.
     */
    private final List<JSONObject> items = new ArrayList<>();
    /**
     * Set when a non-empty selection starts uploading and cleared when next() reaches the end of
     * the list.
     */
    private boolean uploading;

    private TeamGalerie(MainActivity activity) {
        act = activity;
        LinearLayout c = TeamSite.page(activity, "Galerie",
            "Die Fotos der Diashow auf der Website und unter „Über uns“ in der "
                + "App. Bitte nur Fotos, auf denen alle gezeigten Personen einverstanden sind.");

        upload = U.primary(activity, "Bilder hochladen", U.GREEN, v -> pick());
        U.add(c, upload, 20);

        bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setProgressTintList(ColorStateList.valueOf(U.GREEN));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(U.SURFACE3));
        bar.setVisibility(View.GONE);
        U.add(c, bar, 12);

        count = U.caption(activity, "");
        U.add(c, count, 16);

        grid = new LinearLayout(activity);
        grid.setOrientation(LinearLayout.VERTICAL);
        TeamSite.note(activity, grid, "Wird geladen …", false);
        U.add(c, grid, 8);

        // Loading starts only if the page was actually pushed.
        if (Screen.push(activity, c) != null) load();
    }

    static void show(MainActivity act) { new TeamGalerie(act); }

    private void load() {
        Api.getTeam(act, LIST, (json, src) -> {
            if (act.isDestroyed()) return;
            // Cleared before refilling so a reload after a delete or upload does not keep stale
            // tiles.
            items.clear();
            JSONArray a = U.items(json);
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                // Ohne Bild-Adresse ist die Kachel nutzlos – lieber weglassen
                // als eine leere anbieten, die sich nicht öffnen lässt.
                if (o != null && !o.optString("url").isEmpty()) items.add(o);
            }
            render();
        }, e -> { if (!act.isDestroyed()) TeamSite.note(act, grid, e.message(), true); });
    }

    private void render() {
        grid.removeAllViews();
        // The caption is empty when there are no photos, and the "no photos" note shows in the
        // grid instead.
        count.setText(items.isEmpty() ? ""
            : TeamSite.count(items.size(), "Foto", "Fotos") + " · antippen zum Ansehen");
        if (items.isEmpty()) {
            TeamSite.note(act, grid, "Noch keine Fotos in der Galerie.", false);
            return;
        }
        int gap = U.dp(act, 6);
        LinearLayout line = null;
        for (int i = 0; i < items.size(); i++) {
            // Starts a new row every COLS items; the first row gets no top spacing.
            if (i % COLS == 0) {
                line = new LinearLayout(act);
                U.add(grid, line, i == 0 ? 0 : 6);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            // Every cell except the first in a row gets the gap on its left.
            if (i % COLS > 0) lp.leftMargin = gap;
            line.addView(cell(items.get(i), i), lp);
        }
        // Die letzte Reihe auffüllen, damit die Kacheln gleich breit bleiben.
        for (int k = items.size() % COLS; k > 0 && k < COLS; k++) {
            // Spacers fill the last row so that every cell keeps one third of the width. With 7
            // items, 7 % 3 = 1, so k runs 1 and 2 and two spacers are added. With 8 items one
            // spacer is added, and with 6 none are.
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, 1, 1);
            sp.leftMargin = gap;
            line.addView(new View(act), sp);
        }
    }

    private View cell(JSONObject o, int i) {
        // Passing the width spec as the height spec makes each tile square.
        FrameLayout f = new FrameLayout(act) {
            // Quadratisch: Höhe gleich Breite.
            @Override protected void onMeasure(int w, int h) { super.onMeasure(w, w); }
        };
        f.setBackground(U.box(act, U.SURFACE2, 10));
        f.setClipToOutline(true);
        ImageView iv = new ImageView(act);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        f.addView(iv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Img.load(iv, o.optString("url"));
        // Gives a spoken position such as "Foto 2 von 7". name() adds ", " plus the file name only
        // when one is present.
        f.setContentDescription("Foto " + (i + 1) + " von " + items.size()
            + name(o) + ", antippen zum Ansehen");
        f.setOnClickListener(v -> view(o));
        return f;
    }

    private static String name(JSONObject o) {
        String n = o.optString("original_name");
        return n.isEmpty() ? "" : ", " + n;
    }

    private void view(JSONObject o) {
        LinearLayout c = new LinearLayout(act);
        c.setOrientation(LinearLayout.VERTICAL);

        String n = o.optString("original_name");
        TextView h = U.display(act, n.isEmpty() ? "Foto" : n, 20, U.TEXT);
        h.setAccessibilityHeading(true);
        h.setMaxLines(2);
        h.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        c.addView(h);

        String d = TeamSite.date(o.optString("created_at"));
        if (!d.isEmpty()) U.add(c, U.caption(act, "Hochgeladen am " + d), 4);

        // In der Kachel ist das Bild angeschnitten; hier wird es ganz gezeigt,
        // höchstens 60 % der Bildschirmhöhe hoch.
        final int max = Math.round(act.getResources().getDisplayMetrics().heightPixels * 0.6f);
        // The height is exactly the smaller of 60 % of the screen height and 5/4 of the width. For
        // example, a width of 800 px on a 2000 px screen gives min(1200, 1000) = 1000.
        FrameLayout f = new FrameLayout(act) {
            @Override protected void onMeasure(int w, int h) {
                super.onMeasure(w, MeasureSpec.makeMeasureSpec(
                    Math.min(max, MeasureSpec.getSize(w) * 5 / 4), MeasureSpec.EXACTLY));
            }
        };
        // A fixed near-black background in dark mode and the surface color otherwise.
        f.setBackground(U.box(act, U.dark ? 0xFF0E0E10 : U.SURFACE2, 20));
        f.setClipToOutline(true);
        ImageView iv = new ImageView(act);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setContentDescription(n.isEmpty() ? "Foto" : n);
        f.addView(iv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        Img.load(iv, o.optString("url"));
        U.add(c, f, 16);

        Screen[] own = new Screen[1];
        U.add(c, TeamSite.deleteRow(act, "Foto löschen",
            "Verschwindet aus der Galerie der Website und der App",
            v -> TeamSite.confirm(act, "Foto löschen?",
                "Das Foto wird samt Datei gelöscht. Das lässt sich nicht "
                    + "rückgängig machen.", "Löschen",
                () -> TeamSite.post(act, "/api/admin.php",
                    TeamSite.body("action", "galerie_delete", "id", o.optInt("id")),
                    (r, s) -> {
                        act.snack("Foto gelöscht");
                        load();
                        TeamSite.changed(act);
                        if (own[0] != null && act.screen == own[0]) own[0].dismiss();
                    }))), 20);

        // Can be null if the push fails, which is why the delete callback checks own[0] before
        // dismissing.
        own[0] = Screen.push(act, c);
    }

    // ---- Hochladen (mehrere Bilder hintereinander) ----

    private void pick() {
        // Ignores the button while an upload chain is running.
        if (uploading) return;
        act.pickImages(uris -> {
            // An empty selection or a destroyed activity starts nothing, and uploading stays
            // false.
            if (act.isDestroyed() || uris.isEmpty()) return;
            uploading = true;
            bar.setMax(uris.size());
            bar.setProgress(0);
            bar.setVisibility(View.VISIBLE);
            // The chain starts at index 0 with no successes and no error text.
            next(uris, 0, 0, null);
        });
    }

    /**
     * Lädt die Bilder nacheinander hoch, eines nach dem anderen, und meldet
     * am Ende, wie viele geklappt haben.
     */
    private void next(List<Uri> uris, int i, int ok, String lastError) {
        // A destroyed activity ends the chain without a summary or reload.
        if (act.isDestroyed()) return;
        // All files have been tried, so the UI resets and the result is reported. For example, 5
        // files with ok = 3 gives "3 Bilder hochgeladen, 2 ging nicht". With ok = 0 the last error
        // text is shown, or the default message if there is none.
        if (i >= uris.size()) {
            uploading = false;
            bar.setVisibility(View.GONE);
            U.busy(upload, false, "Bilder hochladen");
            int bad = uris.size() - ok;
            act.snack(ok == 0
                ? (lastError != null ? lastError : "Kein Bild hochgeladen")
                : (ok == 1 ? "1 Bild" : ok + " Bilder") + " hochgeladen"
                    + (bad > 0 ? ", " + bad + " ging nicht" : ""));
            load();
            TeamSite.changed(act);
            return;
        }
        U.busy(upload, true, uris.size() == 1
            ? "Bild wird hochgeladen …"
            : "Bild " + (i + 1) + " von " + uris.size() + " wird hochgeladen …");
        // Each step first sets the bar to the index it is about to upload, so the bar advances
        // even after a failed file.
        bar.setProgress(i);
        // The next upload starts only from this one's callback, which keeps the order strictly
        // sequential. Each failure overwrites lastError, so only the last error message survives.
        Api.upload(act, uris.get(i), "gallery", url -> {
            bar.setProgress(i + 1);
            next(uris, i + 1, ok + 1, lastError);
        }, e -> next(uris, i + 1, ok, e.text()));
    }
}

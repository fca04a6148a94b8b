/*
 * Shows the team's ideas board as a list loaded from PATH and sorted by likes. Each idea has its
 * own delete button, and a guarded button clears the whole board. The constructor builds and
 * pushes the page, then starts load(), which fills the shared items list and calls render() to
 * rebuild the rows and show or hide the clear button. Each successful delete or clear posts to the
 * same PATH, reloads and calls TeamSite.changed, so the screen redraws from the server response
 * instead of editing items locally.
 */
package de.ralnetix.app;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ideen-Tafel pflegen. Ideen entstehen auf der Website und in der App
 * (api/ideen.php); das Team kann Unpassendes löschen oder die ganze
 * Tafel leeren.
 */
final class TeamIdeen {
     /**
      * Hosting activity; the asynchronous callbacks check isDestroyed on it before touching any
      * view.
      */
     private final MainActivity act;
     private final LinearLayout list;
     /**
      * Clear-all button, kept GONE while items is empty so clearing is only offered when there is
      * something to remove.
      */
     private final TextView clear;
     /**
      * Ideas from the last successful load in display order; replaced wholesale on each load and
      * read by render and by clearAll for the count in the title.
      */
     private final List<JSONObject> items = new ArrayList<>();

     private TeamIdeen(MainActivity activity) {
          act = activity;
          LinearLayout page = TeamSite.page(activity, "Ideen-Tafel",
                    "Was sich die Besucher wünschen – die beliebtesten zuerst. Unpassendes einfach löschen.");
          list = new LinearLayout(activity);
          list.setOrientation(LinearLayout.VERTICAL);
          // Placeholder until the load callback replaces the list content through render or the
          // error note.
          TeamSite.note(activity, list, "Wird geladen …", false);
          U.add(page, list, 20);
          clear = U.button(activity, "Alle Ideen löschen", v -> clearAll());
          clear.setTextColor(U.err());
          GradientDrawable stroke = U.box(activity, 0, U.R_PILL);
          stroke.setStroke(U.dp(activity, 1.5f), U.alpha(U.err(), 170));
          clear.setBackground(stroke);
          clear.setVisibility(View.GONE);
          U.add(page, clear, 28);
          // Loading starts only when the page was actually pushed; a null result leaves the page
          // unloaded.
          if (Screen.push(activity, page) != null) load();
     }

     static void show(MainActivity act) { new TeamIdeen(act); }

     private void load() {
          Api.getTeam(act, PATH, (json, src) -> {
               // The response can arrive after the activity is gone, and then nothing is built.
               if (act.isDestroyed()) return;
               items.clear();
               JSONArray rows = U.items(json);
               for (int i = 0; rows != null && i < rows.length(); i++) {
                    JSONObject o = rows.optJSONObject(i);
                    // Rows that are not objects or lack a positive id are dropped, since the id is
                    // what a delete posts.
                    if (o != null && o.optInt("id") > 0) items.add(o);
               }
               // Most likes first, ties broken by the higher id; e.g. (likes 3, id 5), (3, 9), (7,
               // 2) end up ordered id 2, id 9, id 5.
               items.sort((x, y) -> {
                    int byLikes = Integer.compare(y.optInt("likes"), x.optInt("likes"));
                    return byLikes != 0 ? byLikes : Integer.compare(y.optInt("id"), x.optInt("id"));
               });
               render();
          }, e -> { if (!act.isDestroyed()) TeamSite.note(act, list, e.message(), true); });
     }

     private void render() {
          list.removeAllViews();
          // The clear button follows the item count; an empty board shows a note instead of rows.
          clear.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
          if (items.isEmpty()) {
               TeamSite.note(act, list,
                         "Die Tafel ist leer. Neue Ideen kommen von den Besuchern über die Website und die App.",
                         false);
               return;
          }
          // Count caption above the rows, singular or plural chosen by TeamSite.count.
          View count = U.caption(act, TeamSite.count(items.size(), "Idee", "Ideen"));
          U.add(list, count, 0);
          for (int i = 0; i < items.size(); i++) U.add(list, row(items.get(i)), 8);
     }

     private View row(JSONObject idea) {
          // floorMod keeps the index in range even for a negative or missing "c" (0), e.g. -1 with
          // 5 colours gives 4.
          int color = U.BRAND[Math.floorMod(idea.optInt("c"), U.BRAND.length)];
          LinearLayout tile = TeamSite.tile(act);
          tile.setOrientation(LinearLayout.HORIZONTAL);
          tile.setGravity(Gravity.CENTER_VERTICAL);
          FeedPage.stripe(tile, color);

          LinearLayout col = new LinearLayout(act);
          col.setOrientation(LinearLayout.VERTICAL);
          TextView text = U.text(act, idea.optString("text"), 15, U.TEXT, true);
          text.setLineSpacing(0, 1.15f);
          col.addView(text);
          int likes = idea.optInt("likes");
          String when = TeamSite.date(idea.optString("created_at"));
          // Builds e.g. "1 Like · <date>" or "4 Likes"; the separator and date are left out when
          // created_at formats to an empty string.
          String sub = likes + (likes == 1 ? " Like" : " Likes") + (when.isEmpty() ? "" : " · " + when);
          TextView meta = U.text(act, sub, 13, U.MUTED, false);
          // Kleines Herz vor den Likes.
          meta.setCompoundDrawablesRelativeWithIntrinsicBounds(heart(likes > 0), null, null, null);
          meta.setCompoundDrawablePadding(U.dp(act, 5));
          meta.setGravity(Gravity.CENTER_VERTICAL);
          U.add(col, meta, 4);
          LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
          cp.leftMargin = U.dp(act, 4);
          cp.rightMargin = U.dp(act, 8);
          tile.addView(col, cp);

          // Tapping asks for confirmation first, then posts action "delete" with this idea's id;
          // the idea text also goes into the button's spoken label.
          View del = TeamSite.iconButton(act, R.drawable.ic_l_close, U.err(),
                    "Idee „" + idea.optString("text") + "“ löschen",
                    v -> TeamSite.confirm(act, "Idee löschen?",
                              "„" + idea.optString("text") + "“ verschwindet von der Tafel.", "Löschen",
                              () -> TeamSite.post(act, PATH,
                                        TeamSite.body("action", "delete", "id", idea.optInt("id")),
                                        (res, status) -> {
                                             act.snack("Idee gelöscht");
                                             // Reloads instead of removing the row locally, so
                                             // order, count and clear button match the server
                                             // again.
                                             load();
                                             TeamSite.changed(act);
                                        })));
          tile.addView(del);
          // Screen readers get the idea text together with its like count on the text column.
          col.setContentDescription(idea.optString("text") + ", "
                    + likes + (likes == 1 ? " Like" : " Likes"));
          return tile;
     }

     /** Kleines Herz-Symbol (gefüllt, wenn Likes vorhanden sind). */
     private Drawable heart(boolean filled) {
          // Filled heart when the idea has likes, outline otherwise.
          Drawable h = act.getDrawable(filled ? R.drawable.ic_l_heart_fill : R.drawable.ic_l_heart);
          if (h == null) return null;
          // mutate gives this drawable its own state, so the tint below does not change other uses
          // of the same resource.
          h = h.mutate();
          h.setTint(filled ? U.brandText(U.RED) : U.DIM);
          int size = U.dp(act, 14);
          h.setBounds(0, 0, size, size);
          return h;
     }

     /** Löschen der ganzen Tafel verlangt ausdrückliche Bestätigung. */
     private void clearAll() {
          // Nothing to confirm when the activity is gone or the board is already empty.
          if (act.isDestroyed() || items.isEmpty()) return;
          LinearLayout content = new LinearLayout(act);
          content.setOrientation(LinearLayout.VERTICAL);
          int pad = U.dp(act, 22);
          content.setPadding(pad, U.dp(act, 8), pad, 0);
          // Typed confirmation field; the caps flag only asks the keyboard for capitals, so
          // clearOk uppercases again itself.
          EditText confirm = U.input(act, CLEAR_WORD, "t");
          confirm.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
          U.font(confirm, false, U.W_SEMIBOLD);
          content.addView(confirm);

          // Dialog theme follows the app's dark flag; the title states how many ideas will be
          // removed.
          AlertDialog dialog = new AlertDialog.Builder(act,
                    U.dark ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                                 : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                    .setTitle("Alle " + items.size() + " Ideen löschen?")
                    .setMessage("Die ganze Tafel wird geleert"
                              + " – samt Likes, auf der Website und in der App. Das lässt sich"
                              + " nicht rückgängig machen. Tippe zur Bestätigung " + CLEAR_WORD + " ein.")
                    .setView(content)
                    .setPositiveButton("Alle löschen", (x, w) -> TeamSite.post(act, PATH,
                              TeamSite.body("action", "clear"), (res, status) -> {
                              act.snack("Ideen-Tafel geleert");
                              load();
                              TeamSite.changed(act);
                         }))
                    .setNegativeButton("Abbrechen", null)
                    .create();
          // The confirm button starts disabled once the dialog is shown; only the text watcher can
          // enable it.
          dialog.setOnShowListener(x -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false));
          confirm.addTextChangedListener(new TextWatcher() {
               @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
               @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
               @Override public void afterTextChanged(Editable text) {
                    // getButton can return null before the dialog is shown, hence the check.
                    Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    if (ok != null) ok.setEnabled(clearOk(text.toString()));
               }
          });
          dialog.show();
     }

     /** Nur „LÖSCHEN" schaltet den Button frei; Groß-/Kleinschreibung und Leerzeichen am Rand zählen nicht. */
     static boolean clearOk(String input) {
          // Trims and uppercases with the German locale before comparing, so " löschen " becomes
          // "LÖSCHEN" and matches, while null or "LOESCHEN" do not.
          return input != null && input.trim().toUpperCase(Locale.GERMANY).equals(CLEAR_WORD);
     }

     /**
      * Endpoint for loading, deleting and clearing ideas alike.
      */
     static final String PATH = "/api/ideen.php";
     /**
      * Word that must be typed before the clear-all button is enabled.
      */
     static final String CLEAR_WORD = "LÖSCHEN";
}

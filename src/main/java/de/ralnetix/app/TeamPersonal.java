/*
 * Lists every crew profile as a card, hidden ones included, so users can edit their own and admins
 * can change visibility and order. load() fills items from /api/profil.php?all=1 and render()
 * rebuilds one card per item through row(), whose controls capture the profile object and its
 * index. Visibility changes post a full save body and reload. Reordering moves the item locally,
 * redraws, then posts the complete id order, and the busy flag blocks another move until the
 * server answers. The own card opens TeamProfil.show with load as the callback, so the list
 * refreshes after editing.
 */
package de.ralnetix.app;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Personal pflegen: so stellt sich die Crew auf der Website vor. Das eigene
 * Profil öffnet sich zum Bearbeiten; Admins schalten fremde Profile sichtbar
 * und ändern die Reihenfolge.
 */
final class TeamPersonal {
     private final MainActivity act;
     private final LinearLayout list;
     /**
      * Profiles in current display order; the positions are what the arrows and the order post
      * rely on.
      */
     private final List<JSONObject> items = new ArrayList<>();
     /**
      * True while an order post is pending; move ignores taps until it is cleared.
      */
     private boolean busy;

     private TeamPersonal(MainActivity activity) {
          act = activity;
          LinearLayout page = TeamSite.page(activity, "Personal",
                    "So stellt sich das Team auf der Website vor. Tippe auf dein eigenes Profil, um es zu bearbeiten.");
          // The hint appears only for admins, the only users who get switches and arrows.
          if (Team.admin(activity)) {
               U.add(page, U.caption(activity, "Als Admin: Schalter = auf der Website zeigen, Pfeile = Reihenfolge."), 8);
          }
          list = new LinearLayout(activity);
          list.setOrientation(LinearLayout.VERTICAL);
          U.add(list, U.text(activity, "Wird geladen …", 13, U.MUTED, false), 0);
          U.add(page, list, 20);
          // Loading starts only when the page was actually pushed.
          if (Screen.push(activity, page) != null) load();
     }

     static void show(MainActivity act) { new TeamPersonal(act); }

     private void load() {
          // Auch versteckte Profile laden, damit sie wieder sichtbar geschaltet werden können.
          Api.getTeam(act, "/api/profil.php?all=1", (json, src) -> {
               if (act.isDestroyed()) return;
               items.clear();
               JSONArray rows = U.items(json);
               for (int i = 0; rows != null && i < rows.length(); i++) {
                    // Non-object rows are skipped; the server's order becomes the display order.
                    if (rows.optJSONObject(i) != null) items.add(rows.optJSONObject(i));
               }
               render();
          }, e -> {
               if (act.isDestroyed()) return;
               // On failure the placeholder is replaced by the error message.
               list.removeAllViews();
               U.add(list, U.text(act, e.message(), 13, U.DIM, false), 0);
          });
     }

     private void render() {
          list.removeAllViews();
          if (items.isEmpty()) {
               U.add(list, U.text(act, "Noch keine Profile. Leg unter „Ich“ dein eigenes an.", 13, U.MUTED, false), 0);
               return;
          }
          for (int i = 0; i < items.size(); i++) {
               // The first card gets no top margin, every later one 12.
               U.add(list, row(items.get(i), i), i == 0 ? 0 : 12);
          }
     }

     private View row(JSONObject p, int idx) {
          boolean admin = Team.admin(act);
          int uid = p.optInt("user_id");
          // The own profile is found by matching its user id against the signed-in team user.
          boolean me = uid == Team.userId(act);

          LinearLayout card = U.card(act);
          card.setOrientation(LinearLayout.HORIZONTAL);
          card.setGravity(Gravity.CENTER_VERTICAL);
          int pad = U.dp(act, 12);
          card.setPadding(pad, pad, pad, pad);

          // Profilbild oder Avatar mit Namensbuchstabe
          String name = p.optString("name"), foto = p.optString("foto");
          // A photo gets a 56×70 portrait frame clipped to the rounded background; without one, a
          // 56×56 letter avatar coloured by user id is shown.
          if (!foto.isEmpty()) {
               ImageView pic = new ImageView(act);
               pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
               pic.setBackground(U.box(act, U.SURFACE2, 10));
               pic.setClipToOutline(true);
               pic.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
               card.addView(pic, new LinearLayout.LayoutParams(U.dp(act, 56), U.dp(act, 70)));
               Img.load(pic, foto);
          } else {
               card.addView(U.avatar(act, name, U.brand(uid), 22),
                         new LinearLayout.LayoutParams(U.dp(act, 56), U.dp(act, 56)));
          }

          LinearLayout col = new LinearLayout(act);
          col.setOrientation(LinearLayout.VERTICAL);
          LinearLayout top = new LinearLayout(act);
          top.setGravity(Gravity.CENTER_VERTICAL);
          TextView nameView = U.text(act, name.isEmpty() ? "Ohne Namen" : name, 16, U.TEXT, true);
          nameView.setSingleLine(true);
          nameView.setEllipsize(TextUtils.TruncateAt.END);
          top.addView(nameView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
          if (me) {
               LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                         ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
               bp.leftMargin = U.dp(act, 6);
               top.addView(TeamSite.badge(act, "Du", U.YELLOW), bp);
          }
          col.addView(top);
          // Rolle und Alter in einer Zeile.
          int alter = p.isNull("alter") ? -1 : p.optInt("alter", -1);
          String line = TeamProfil.line(p.optString("rolle"), alter);
          if (!line.isEmpty()) U.add(col, U.text(act, line, 13, U.MUTED, false), 2);
          // optBoolean yields false when the field is missing, so such a profile shows as hidden.
          boolean sichtbar = p.optBoolean("sichtbar");
          if (!sichtbar) {
               U.add(col, U.hug(TeamSite.badge(act, "versteckt", U.RED)), 4);
          }
          LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
          cp.leftMargin = U.dp(act, 12);
          cp.rightMargin = U.dp(act, 4);
          card.addView(col, cp);
          String desc = (name.isEmpty() ? "Ohne Namen" : name)
                    + (line.isEmpty() ? "" : ", " + line)
                    + (sichtbar ? "" : ", versteckt");

          // Admins get a visibility switch on other people's cards only, not on their own.
          if (admin && !me) {
               Switch sw = new Switch(act);
               sw.setChecked(sichtbar);
               U.styleSwitch(sw);
               sw.setContentDescription(name + " auf der Website zeigen");
               sw.setOnCheckedChangeListener((b, on) -> toggle(p, on, sw));
               card.addView(sw);
          }
          if (admin) {
               LinearLayout arrows = new LinearLayout(act);
               arrows.setOrientation(LinearLayout.VERTICAL);
               // The arrows are disabled at the ends: the first card cannot move up, the last
               // cannot move down.
               arrows.addView(arrow(R.drawable.ic_l_chevron_up, name + " nach oben", idx > 0, () -> move(idx, -1)));
               arrows.addView(arrow(R.drawable.ic_l_chevron_down, name + " nach unten", idx < items.size() - 1, () -> move(idx, 1)));
               card.addView(arrows);
          }
          if (me) {
               // Only the own card is tappable; passing load makes the list refresh after the
               // editor is done.
               card.setOnClickListener(v -> TeamProfil.show(act, p, this::load));
               card.setContentDescription(desc + ". Dein Profil, antippen zum Bearbeiten");
               ImageView ch = new ImageView(act);
               ch.setImageResource(R.drawable.ic_l_arrow_right);
               ch.setColorFilter(U.DIM);
               ch.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
               card.addView(ch, new LinearLayout.LayoutParams(U.dp(act, 20), U.dp(act, 20)));
          } else {
               // Other cards carry the spoken description on the text column, the own card on the
               // whole clickable card.
               col.setContentDescription(desc);
          }
          return card;
     }

     private ImageView arrow(int icon, String desc, boolean active, Runnable action) {
          ImageView b = new ImageView(act);
          b.setImageResource(icon);
          b.setColorFilter(U.TEXT);
          int p = U.dp(act, 8);
          b.setPadding(p, p, p, p);
          b.setContentDescription(desc);
          b.setEnabled(active);
          // Disabled arrows are faded to a quarter opacity.
          b.setAlpha(active ? 1f : 0.25f);
          b.setOnClickListener(v -> action.run());
          b.setLayoutParams(new LinearLayout.LayoutParams(U.dp(act, 40), U.dp(act, 40)));
          return b;
     }

     private void toggle(JSONObject p, boolean newValue, Switch sw) {
          // Sends the whole profile with only sichtbar changed, so name, role, text and photo are
          // resent as loaded.
          JSONObject body = TeamSite.body("action", "save", "user_id", p.optInt("user_id"),
                    "name", p.optString("name"), "rolle", p.optString("rolle"), "text", p.optString("text"),
                    "foto", p.optString("foto"), "sichtbar", newValue);
          // The birthday is sent only if the server delivered it, so a missing or null field is not
          // sent as empty or as the text "null".
          try { if (!p.isNull("geburtstag")) body.put("geburtstag", p.optString("geburtstag")); }
          catch (JSONException ignored) { }
          // Bis zur Antwort gesperrt; bei einem Fehler springt der Schalter zurück.
          sw.setEnabled(false);
          // Success reloads the list, which rebuilds the switch from the server's state.
          TeamSite.post(act, "/api/profil.php", body, (res, status) -> {
               act.snack(newValue ? "Wird auf der Website gezeigt" : "Auf der Website versteckt");
               load();
          }, () -> {
               // The listener is removed first because setChecked would fire it and post again; it
               // is re-attached after the switch is reverted.
               sw.setOnCheckedChangeListener(null);
               sw.setChecked(!newValue);
               sw.setEnabled(true);
               sw.setOnCheckedChangeListener((x, on) -> toggle(p, on, sw));
          });
     }

     private void move(int idx, int delta) {
          // E.g. idx 2 with delta -1 gives to = 1.
          int to = idx + delta;
          // Moves out of range or during a pending order post are ignored.
          if (busy || to < 0 || to >= items.size()) return;
          JSONObject moved = items.remove(idx);
          items.add(to, moved);
          // Redraws at once, so the rows show the new order and the rebuilt arrows capture the new
          // indexes.
          render();
          JSONArray ids = new JSONArray();
          // The full list of user ids in the new order is sent, not just the swapped pair.
          for (JSONObject it : items) ids.put(it.optInt("user_id"));
          busy = true;
          // On failure busy is cleared and the list reloaded, so it shows the server's order
          // again.
          TeamSite.post(act, "/api/profil.php", TeamSite.body("action", "order", "ids", ids),
                    (res, status) -> busy = false, () -> { busy = false; load(); });
     }
}

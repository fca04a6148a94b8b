/*
 * Coordinates turning notifications on and off and obtaining the notification permission. set()
 * serves the switch and request() a one-off action; both go through ask(), which enables at once,
 * sends the user to the system settings, or shows the runtime dialog. The result arrives later
 * through onPermission() or onResume(), which call enable() or refused(). The granted and denied
 * callbacks and pendingSwitch are kept in fields between these calls and cleared once used.
 */
package de.ralnetix.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.widget.Switch;
import android.widget.Toast;

/** Mitteilungen: Ein- und Ausschalten, Erlaubnis erbitten und das Verweigern. */
final class NotifFlow {
  /**
   * onPermission() ignores results carrying any other request code.
   */
  static final int REQ_NOTIF = 7;

  private final MainActivity act;
  private Runnable granted, denied; // was nach Erteilen/Verweigern tun
  private Switch pendingSwitch; // Schalter, der bei Ablehnung zurückgesetzt wird
  /**
   * Set before the settings screen opens so onResume() knows to re-check; reset when no settings
   * activity exists.
   */
  private boolean fromSettings; // wir sind gerade in den Systemeinstellungen

  NotifFlow(MainActivity a) { act = a; }

  /** Schalter: Benachrichtigungen an/aus. */
  void set(boolean on, Switch sw) {
    // Turning off needs no permission: the preference is cleared and PollJob.sync runs on a
    // background thread with the application context.
    if (!on) {
      Prefs.setNotif(act, false);
      // Hintergrundabfrage im Hintergrund-Thread abgleichen.
      Context app = act.getApplicationContext();
      Api.bg(() -> PollJob.sync(app));
    } else {
      // Clearing the callbacks makes enable() take the switch path instead of running a leftover
      // request() action.
      granted = null; denied = null;
      ask(sw);
      return; // das Ende übernimmt enable(), sobald die Erlaubnis steht
    }
    syncSwitch();
  }

  /** Erlaubnis erbitten und danach ok bzw. no ausführen. */
  void request(Runnable ok, Runnable no) {
    if (Notifier.allowed(act)) { ok.run(); return; }
    granted = ok; denied = no;
    ask(null);
  }

  private void ask(Switch sw) {
    // Below API 33 there is no runtime permission, and once it is granted only Notifier.allowed
    // decides; if that is false, the switch is reset and the settings are opened.
    if (Build.VERSION.SDK_INT < 33
        || act.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED) {
      if (!Notifier.allowed(act)) {
        if (sw != null) sw.setChecked(false); openSettings();
      } else enable();
      return;
    }
    // Schon einmal gefragt und Android zeigt den Dialog nicht mehr:
    // nur noch über die Einstellungen.
    if (Prefs.askedNotif(act)
        && !act.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
      if (sw != null) sw.setChecked(false); openSettings();
      return;
    }
    // The first ask is recorded before the dialog, so a later ask can tell a permanent refusal
    // from a first request.
    pendingSwitch = sw; Prefs.setAskedNotif(act);
    act.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF);
  }

  /** Öffnet die Mitteilungs-Einstellungen der App. */
  private void openSettings() {
    Toast.makeText(act, "Erlaube Treffpunkt in den Einstellungen, Mitteilungen zu zeigen.", Toast.LENGTH_LONG).show();
    fromSettings = true;
    try {
      act.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, act.getPackageName()));
    } catch (ActivityNotFoundException e) { fromSettings = false; }
  }

  /** Erlaubnis steht: wartende Aktion ausführen oder Benachrichtigungen einschalten. */
  private void enable() {
    // With a pending action, that action runs instead of switching notifications on; both fields
    // are cleared before k.run() so a nested request() starts clean.
    if (granted != null) {
      Runnable k = granted; granted = null; denied = null;
      k.run(); return;
    }
    Prefs.setNotif(act, true);
    Notifier.snapshot(act); // aktuellen Stand merken
    PollJob.schedule(act);
    Success.show(act, "Benachrichtigungen sind an");
    if (act.start() != null) { act.start().syncNotif(); act.start().ring(); }
  }


  private void syncSwitch() { if (act.start() != null) act.start().syncNotif(); }

  /** Rückkehr aus den Systemeinstellungen – Erlaubnis neu prüfen. */
  void onResume() {
    if (fromSettings) {
      fromSettings = false;
      // After returning from the settings, both outcomes end in syncSwitch() so the switch matches
      // the actual state.
      if (Notifier.allowed(act)) enable(); else refused();
      syncSwitch();
    }
  }

  /** Verweigert: wartende Aktion verwerfen und den Ablehnungs-Zweig ausführen. */
  private void refused() {
    Runnable no = denied; granted = null; denied = null;
    if (no != null) no.run();
  }

  void onPermission(int req, int[] res) {
    if (req != REQ_NOTIF) return;
    // An empty result array, such as from a cancelled dialog, counts as a refusal.
    if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) enable();
    else {
      refused();
      if (act.start() != null) act.start().syncNotif();
      else if (pendingSwitch != null) pendingSwitch.setChecked(false);
      Toast.makeText(act, "Ohne Erlaubnis keine Benachrichtigungen – du kannst sie in den Android-Einstellungen erlauben.", Toast.LENGTH_LONG).show();
    }
    pendingSwitch = null;
  }

}

/*
 * Tests the notification features through MainActivity, PollJob, the alarm, the boot broadcast and
 * FcmService, with every server answer taken from the fx fixture map of AppTest. Each test first
 * puts state into Prefs, Notifier and Antworten, mostly through allowAndWant, and fills fx with
 * JSON for the endpoints the checks read. It then triggers one path and inspects what the
 * Robolectric shadows recorded: pending jobs in JobScheduler, the next alarm in AlarmManager, and
 * posted notifications read back by notes. The answer fixture is keyed by KEY, the same key
 * allowAndWant stores with the question, so the app's answer lookup finds it.
 */
package de.ralnetix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Switch;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Mitteilungen: Schalter und Erlaubnis, Themen, Erinnerung, Hintergrund-Prüfungen und Push. */
public class NotifyTest extends AppTest {

    /**
     * Used in the stored question, in the frage.php fixture path and in the answer body, so all
     * three agree.
     */
    private static final String KEY = "fedcba9876543210fedcba9876543210";
    /**
     * News item with id 1, which allowAndWant marks as seen; tests put id 2 in front of it as the
     * unseen entry.
     */
    private static final String NEWS = "{\"id\":1,\"title\":\"Sommerfest\",\"text\":\"Mit Grill\"}";

    // Hauptschalter mit Erlaubnis, Themen und Donnerstags-Erinnerung planen die Prüfungen
    @Test public void masterSwitchAsksPermissionAndSchedulesChecks() {
        start();
        Switch master = sw("Benachrichtigungen");
        // Turning the master switch on must first request POST_NOTIFICATIONS; no dialog answers it
        // here, so the test grants it in the shadow and hands the result to the activity itself.
        master.performClick();
        idle(300);
        ShadowActivity.PermissionsRequest q = shadowOf(act).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, q.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        act.onRequestPermissionsResult(q.requestCode, q.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        find("Benachrichtigungen sind an");
        // Lets the main looper run work posted after the grant before Prefs and the schedulers are
        // checked.
        idle(1500);
        assertTrue(Prefs.notif(app));
        assertTrue(master.isChecked());
        JobScheduler js = app.getSystemService(JobScheduler.class);
        assertNotNull(js.getPendingJob(PollJob.ID_NEWS));
        assertNotNull(js.getPendingJob(PollJob.ID_REMIND));
        // With notifications on and no push, both jobs and an alarm exist; the alarm is only
        // checked for presence.
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());

        Switch specials = sw("Specials");
        assertTrue(specials.isEnabled());
        // One click leaves the topic false, so the specials topic starts out on.
        specials.performClick();
        assertFalse(Prefs.topic(app, "specials"));
        // Turning the Thursday reminder off cancels the reminder job while the news job stays
        // scheduled.
        sw("Erinnerung am Donnerstag").performClick();
        assertFalse(Prefs.remind(app));
        assertNull(js.getPendingJob(PollJob.ID_REMIND));
        assertNotNull(js.getPendingJob(PollJob.ID_NEWS));
    }

    // Hintergrund-Prüfung (PollJob), Wecker (PushAlarm) und Neustart melden Neues
    @Test public void backgroundChecksPostNotifications() throws Exception {
        allowAndWant();
        // Specials are off and seen up to id 7, so the id 8 special must not produce a
        // notification, as the assertFalse on its title checks.
        Prefs.setTopic(app, "specials", false);
        Notifier.markSeen(app, "specials", 7);
        fx.put("/api/news.php", "[{\"id\":2,\"title\":\"Kinoabend\",\"text\":\"Popcorn\"}," + NEWS + "]");
        fx.put("/api/specials.php", "[{\"id\":8,\"title\":\"Pizza-Party\",\"text\":\"Lecker\"}]");
        // A non-empty answer for the stored question must give an answer notification.
        fx.put("/api/frage.php?keys=" + KEY, answer("Na klar!"));
        fx.put("/api/app_version.php", "{\"version\":\"1.16\",\"url\":\"/app.apk\",\"mb\":12}");
        PollJob.sync(app);
        JobScheduler js = app.getSystemService(JobScheduler.class);
        assertNotNull(js.getPendingJob(PollJob.ID_NEWS));

        PollJob job = Robolectric.buildService(PollJob.class).create().get();
        // Only the job id is filled in; until then waits on the shadow's finished flag because the
        // job ends asynchronously.
        job.onStartJob(new JobParameters(null, null, PollJob.ID_NEWS, null, null, null,
                0, false, false, false, null, null, null));
        assertTrue(until(() -> shadowOf(job).getIsJobFinished()));
        String n = notes();
        assertTrue(n, n.contains("Neuigkeit: Kinoabend – Popcorn"));
        assertTrue(n, n.contains("Lea hat dir geantwortet – Na klar!"));
        assertTrue(n, n.contains("Neue Version 1.16 der Between-App"));
        assertFalse(n, n.contains("Pizza-Party"));

        // Cancelling every job first proves that the alarm's PendingIntent schedules ID_NOW and
        // the boot broadcast schedules ID_NEWS anew.
        js.cancelAll();
        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        assertTrue(until(() -> js.getPendingJob(PollJob.ID_NOW) != null));

        js.cancelAll();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        assertTrue(until(() -> js.getPendingJob(PollJob.ID_NEWS) != null));
    }

    // Push – Konfiguration aus fcm.php, Themen-Abos, ein Marker stößt die passende Prüfung an
    @Test public void pushConfigTopicsAndMarkers() throws Exception {
        allowAndWant();
        fx.put("/api/fcm.php", "{\"enabled\":true,\"apiKey\":\"k\",\"appId\":\"1:2:android:3\","
                + "\"projectId\":\"between\",\"senderId\":\"2\"}");
        fx.put("/api/news.php", "[" + NEWS + "]");
        fx.put("/api/frage.php?keys=" + KEY, answer(""));
        start();
        // Start fetches the push config; the topic set stored under fcm:topics must become exactly
        // sync and antwort, which happens in the background, hence until.
        assertTrue(until(() -> Set.of("sync", "antwort").equals(Prefs.sp(app).getStringSet("fcm:topics", null))));
        assertTrue(Fcm.active(app));
        // With push active no alarm is set, unlike the first test, where notifications are on
        // without push.
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());

        fx.put("/api/news.php", "[{\"id\":2,\"title\":\"Kinoabend\",\"text\":\"Popcorn\"}," + NEWS + "]");
        // A sync marker with k=news runs the news check: id 2 is unseen, so it is notified and the
        // open app reloads its list.
        push("sync", "news");
        assertTrue(notes().contains("Neuigkeit: Kinoabend"));
        await("Kinoabend");        // die offene App lädt neu

        fx.put("/api/frage.php?keys=" + KEY, answer("Na klar!"));
        // The antwort marker carries no data and triggers the answer lookup.
        push("antwort", null);
        assertTrue(notes().contains("Lea hat dir geantwortet – Na klar!"));
        await("Antwort von Lea");
        assertTrue(screen().contains("Antwort von Lea\nNa klar!"));
    }

    /** Erlaubnis erteilt, Mitteilungen an, eine gestellte Frage und bekannte Neuigkeit 1. */
    private void allowAndWant() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Prefs.setNotif(app, true);
        Notifier.markSeen(app, "news", 1);
        Antworten.add(app, "{\"key\":\"" + KEY + "\"}", "Dürfen wir grillen?");
    }

    private static String answer(String a) {
        return "{\"items\":[{\"key\":\"" + KEY + "\",\"antwort\":\"" + a + "\",\"von\":\"Lea\"}]}";
    }

    /** Ein Themen-Marker kommt wie beim Handy auf einem Hintergrund-Thread an. */
    private void push(String topic, String kind) throws InterruptedException {
        // The handler runs on its own thread; join waits up to ten seconds, then idle runs what it
        // posted to the main looper.
        FcmService s = Robolectric.buildService(FcmService.class).create().get();
        RemoteMessage m = new RemoteMessage("/topics/" + topic, kind == null ? Map.of() : Map.of("k", kind));
        Thread t = new Thread(() -> s.onMessageReceived(m));
        t.start();
        t.join(10_000);
        idle(1500);
    }

    private Switch sw(String label) {
        // Matches by label prefix, so a switch whose label goes on after these words still counts;
        // the first visible match wins.
        for (View v : visible()) if (v instanceof Switch s && label(v).startsWith(label)) return s;
        throw new AssertionError("kein Schalter: " + label + "\n" + screen());
    }

    /** Gepostete Mitteilungen als "Titel – Text", eine je Zeile. */
    private String notes() {
        StringBuilder b = new StringBuilder();
        // Title and text come from the notification extras, joined with an en dash as in the
        // assertions.
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            b.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" – ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        return b.toString();
    }
}

/*
 * Stand-in for the phone: starts the stand-in server on 127.0.0.1, points the app at it
 * (base.url) and runs BetweenApp and MainActivity under Robolectric with native graphics. It reads
 * one command a line from standard input and prints the visible texts after each, plus the intents
 * the app hands to other apps:
 * tap TEXT, hold TEXT, type [HINT=]TEXT, back, pick FILE, allow, deny, finger, push TOPIC [KIND],
 * jobs, alarm, boot, notes, shot FILE, wait MS, quit.
 */
package stub.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import de.ralnetix.app.FcmService;
import de.ralnetix.app.MainActivity;
import de.ralnetix.app.PollJob;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

import stub.server.ClubServer;

public final class Phone {

    public static void main(String[] args) throws Exception {
        // Vor dem ersten App-Klassenzugriff setzen: Api.BASE liest es einmal.
        System.setProperty("base.url", "http://127.0.0.1:" + ClubServer.start(0));
        for (Failure f : JUnitCore.runClasses(Session.class).getFailures())
            System.out.println(f.getTrace());
        System.exit(0);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "de-rDE-w411dp-h914dp-xhdpi")
    public static final class Session {
        private Application app;
        private Activity act;
        private ShadowActivity.PermissionsRequest answered;
        private int toasts;

        @Test public void run() throws Exception {
            // Bilder nur, wenn die Uhr weiterläuft; sonst hält eine Endlos-Animation idle() fest.
            ShadowChoreographer.setPaused(true);
            app = RuntimeEnvironment.getApplication();
            ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class)))
                    .setCanAuthenticate(true);
            act = Robolectric.buildActivity(MainActivity.class).setup().get();
            BlockingQueue<String> in = new LinkedBlockingQueue<>();
            Thread r = new Thread(() -> {
                try (BufferedReader b = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))) {
                    for (String l; (l = b.readLine()) != null; ) in.add(l);
                } catch (Exception ignored) { }
                in.add("quit");
            });
            r.setDaemon(true);
            r.start();
            settle(3000);
            print();
            while (true) {
                String line = in.poll(100, TimeUnit.MILLISECONDS);
                if (line == null) { step(); continue; }
                line = line.trim();
                if (line.isEmpty()) continue;
                System.out.println("> " + line);
                String[] p = line.split(" ", 2);
                String arg = p.length > 1 ? p[1] : "";
                if (p[0].equals("quit")) return;
                try { command(p[0], arg); } catch (Exception e) { System.out.println("Fehler: " + e); }
                settle(300);
                if (act.isFinishing()) { System.out.println("(Activity beendet)"); return; }
                print();
            }
        }

        private void command(String c, String arg) throws Exception {
            switch (c) {
                case "tap", "hold" -> {
                    View v = find(arg);
                    if (v == null) { System.out.println("Nicht gefunden: " + arg); return; }
                    while (v.getParent() instanceof View par
                            && !(c.equals("tap") ? v.isClickable() : v.isLongClickable())) v = par;
                    if (c.equals("tap")) v.performClick(); else v.performLongClick();
                }
                case "type" -> {
                    EditText f = null;
                    int eq = arg.indexOf('=');
                    for (View v : visible()) if (v instanceof EditText e) {
                        if (eq > 0 && str(e.getHint()).contains(arg.substring(0, eq))) { f = e; break; }
                        if (f == null || e.isFocused() && !f.isFocused()) f = e;
                    }
                    if (f == null) { System.out.println("Kein Eingabefeld"); return; }
                    if (eq > 0 && str(f.getHint()).contains(arg.substring(0, eq))) arg = arg.substring(eq + 1);
                    f.requestFocus();
                    f.append(arg);
                }
                case "back" -> {
                    Dialog d = dialog();
                    if (d != null) d.onBackPressed(); else act.onBackPressed();
                }
                case "pick" -> {
                    ShadowActivity.IntentForResult req = shadowOf(act).getNextStartedActivityForResult();
                    if (req == null) { System.out.println("Keine Auswahl offen"); return; }
                    File src = new File(arg), dst = new File(app.getCacheDir(), src.getName());
                    Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK,
                            new Intent().setData(Uri.fromFile(dst)));
                }
                case "allow", "deny" -> {
                    ShadowActivity.PermissionsRequest q = shadowOf(act).getLastRequestedPermission();
                    if (q == null || q == answered) { System.out.println("Keine Anfrage offen"); return; }
                    answered = q;
                    boolean ok = c.equals("allow");
                    if (ok) shadowOf(app).grantPermissions(q.requestedPermissions);
                    int[] res = new int[q.requestedPermissions.length];
                    Arrays.fill(res, ok ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                    act.onRequestPermissionsResult(q.requestCode, q.requestedPermissions, res);
                }
                case "finger" -> ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
                case "push" -> {
                    String[] t = arg.split(" ");
                    RemoteMessage m = new RemoteMessage("/topics/" + t[0],
                            t.length > 1 ? Map.of("k", t[1]) : Map.of());
                    FcmService s = Robolectric.buildService(FcmService.class).create().get();
                    // Wie beim Telefon auf einem Hintergrund-Thread.
                    new Thread(() -> s.onMessageReceived(m)).start();
                }
                case "jobs" -> {
                    JobScheduler js = app.getSystemService(JobScheduler.class);
                    for (JobInfo j : js.getAllPendingJobs()) {
                        if (!j.isPeriodic()) js.cancel(j.getId());
                        System.out.println("Job " + j.getId());
                        Robolectric.buildService(PollJob.class).create().get().onStartJob(
                                new JobParameters(null, null, j.getId(), j.getExtras(), null, null,
                                        0, false, j.isExpedited(), false, null, null, null));
                    }
                }
                case "alarm" -> {
                    ShadowAlarmManager.ScheduledAlarm a =
                            shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
                    if (a == null) System.out.println("Kein Alarm geplant"); else a.operation.send();
                }
                case "boot" -> app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)
                        .setPackage(app.getPackageName()));
                case "notes" -> {
                    for (Notification n : shadowOf(app.getSystemService(NotificationManager.class))
                            .getAllNotifications())
                        System.out.println("Mitteilung: " + str(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                                + " – " + str(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
                }
                case "shot" -> {
                    View d = act.getWindow().getDecorView();
                    Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas cv = new Canvas(b);
                    d.draw(cv);
                    Dialog dl = dialog();
                    if (dl != null) {
                        View w = dl.getWindow().getDecorView();
                        cv.translate((d.getWidth() - w.getWidth()) / 2f, (d.getHeight() - w.getHeight()) / 2f);
                        w.draw(cv);
                    }
                    try (FileOutputStream o = new FileOutputStream(arg)) {
                        b.compress(Bitmap.CompressFormat.PNG, 100, o);
                    }
                }
                case "wait" -> settle(Long.parseLong(arg));
                default -> System.out.println("Unbekannt: " + c);
            }
        }

        /** Zuletzt gezeichnete sichtbare Ansicht mit genau diesem Text, sonst mit diesem Teiltext. */
        private View find(String text) {
            View exact = null, part = null;
            for (View v : visible()) {
                String l = label(v);
                if (l.equalsIgnoreCase(text)) exact = v;
                if (l.toLowerCase().contains(text.toLowerCase())) part = v;
            }
            return exact != null ? exact : part;
        }

        private Dialog dialog() {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() ? d : null;
        }

        /** Sichtbare Ansichten in Zeichenreihenfolge; ein offener Dialog liegt oben. */
        private List<View> visible() {
            List<View> out = new ArrayList<>();
            walk(act.getWindow().getDecorView(), out);
            Dialog d = dialog();
            if (d != null) walk(d.getWindow().getDecorView(), out);
            return out;
        }

        /** Was die App vor Vorlesediensten verbirgt (Ebenen unter der obersten), gilt als verdeckt. */
        private static void walk(View v, List<View> out) {
            if (v.getVisibility() != View.VISIBLE || v.getAlpha() == 0f || v.getImportantForAccessibility()
                    == View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS) return;
            out.add(v);
            if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) walk(g.getChildAt(i), out);
        }

        private static String label(View v) {
            String s = "";
            if (v instanceof EditText e) s = "[" + str(e.getHint()) + "] " + str(e.getText());
            else if (v instanceof TextView t) s = str(t.getText());
            String d = str(v.getContentDescription());
            if (!d.isEmpty() && !s.contains(d)) s = s.isEmpty() ? d : s + " (" + d + ")";
            return s;
        }

        private static String str(CharSequence c) {
            return c == null ? "" : c.toString().replace('\n', ' ').trim();
        }

        private void print() {
            String prev = "";
            for (View v : visible()) {
                String l = label(v);
                if (!l.isEmpty() && v instanceof Checkable c) l += c.isChecked() ? " [an]" : " [aus]";
                if (!l.isEmpty() && !l.equals(prev)) System.out.println("  " + l);
                prev = l;
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("  Toast: " + ShadowToast.getTextOfLatestToast());
            }
            List<Intent> started = new ArrayList<>();
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) started.add(0, i);
            for (Intent i : started) System.out.println("  Intent: " + describe(i));
            System.out.flush();
        }

        private static String describe(Intent i) {
            StringBuilder b = new StringBuilder(String.valueOf(i.getAction()));
            if (i.getData() != null) b.append(' ').append(i.getData());
            if (i.getType() != null) b.append(' ').append(i.getType());
            Bundle x = i.getExtras();
            if (x != null) for (String k : x.keySet()) {
                Object o = x.get(k);
                b.append(' ').append(k).append('=').append(o instanceof Intent n ? "{" + describe(n) + "}"
                        : o instanceof String[] a ? Arrays.toString(a) : o);
            }
            return b.toString();
        }

        /** App-Zeit laufen lassen: mindestens min ms, dann bis sich 600 ms lang nichts mehr ändert. */
        private void settle(long min) throws InterruptedException {
            String last = "";
            for (long t = 0, still = 0; t < min || t - still < 600; t += 50) {
                if (t > min + 20_000) return;
                step();
                StringBuilder now = new StringBuilder();
                for (View v : visible()) now.append(label(v)).append('\n');
                if (!now.toString().equals(last)) { last = now.toString(); still = t; }
            }
        }

        /** 50 ms App-Zeit; die kurze Pause lässt Hintergrund-Threads zurückmelden. */
        private static void step() throws InterruptedException {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}

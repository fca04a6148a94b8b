/*
 * Stand-in for the phone: starts the stand-in server on 127.0.0.1, points the app at it
 * (base.url) through the phone's network (a relay that "offline" cuts) and runs BetweenApp and
 * MainActivity under Robolectric with native graphics. It reads one command a line from standard
 * input and prints the visible texts after each, plus the intents the app hands to other apps
 * (content it hands on is written to the working directory):
 * tap TEXT, hold TEXT, type [HINT=]TEXT, back, pull, pick FILE, allow, deny, finger,
 * push TOPIC [KIND], jobs, alarm, boot, notes, offline, online, restart, crash, shot FILE,
 * wait MS, quit. The phone is German (de-DE); a permission dialog pauses the activity until
 * allow or deny.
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
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.biometrics.BiometricManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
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
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

import stub.server.ClubServer;

public final class Phone {

    public static void main(String[] args) throws Exception {
        // Vor dem ersten App-Klassenzugriff setzen: Api.BASE liest es einmal.
        System.setProperty("base.url", "http://127.0.0.1:" + network(ClubServer.start(0)));
        for (Failure f : JUnitCore.runClasses(Session.class).getFailures())
            System.out.println(f.getTrace());
        System.exit(0);
    }

    /**
     * Das Netz des Handys: die App erreicht den Server über diese Weiterleitung. Solange
     * phone.offline gesetzt ist (Befehl offline), weist sie neue Verbindungen ab und trennt die
     * offenen, wie ein Handy ohne Netz. Liefert den Port der Weiterleitung.
     */
    private static int network(int server) throws IOException {
        ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Set<Socket> open = ConcurrentHashMap.newKeySet();
        daemon(() -> {
            while (true) {
                Socket app = ss.accept();
                if (Boolean.getBoolean("phone.offline")) { app.close(); continue; }
                Socket srv = new Socket(InetAddress.getLoopbackAddress(), server);
                open.add(app);
                open.add(srv);
                daemon(() -> pipe(app, srv, open));
                daemon(() -> pipe(srv, app, open));
            }
        });
        daemon(() -> {
            while (true) {
                Thread.sleep(50);
                if (Boolean.getBoolean("phone.offline")) for (Socket s : open) { s.close(); open.remove(s); }
            }
        });
        return ss.getLocalPort();
    }

    private static void pipe(Socket from, Socket to, Set<Socket> open) throws IOException {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } finally {
            from.close();
            to.close();
            open.remove(from);
            open.remove(to);
        }
    }

    /** Finger auf die Seite, 400 px nach unten ziehen, loslassen (auch für die Tests). */
    public static void pull(View s) {
        long t = SystemClock.uptimeMillis();
        int[][] moves = {{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 140},
                {MotionEvent.ACTION_MOVE, 500}, {MotionEvent.ACTION_UP, 500}};
        for (int[] m : moves) {
            MotionEvent e = MotionEvent.obtain(t, t += 20, m[0], 100, m[1], 0);
            s.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    private interface Job { void run() throws Exception; }

    private static void daemon(Job j) {
        Thread t = new Thread(() -> { try { j.run(); } catch (Exception ignored) { } });
        t.setDaemon(true);
        t.start();
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "de-rDE-w411dp-h914dp-xhdpi")
    public static final class Session {
        private Application app;
        private ActivityController<MainActivity> ctl;
        private Activity act;
        /** Die Anfrage, deren Dialog gerade offen ist, und die zuletzt beantwortete. */
        private ShadowActivity.PermissionsRequest asking, answered;
        /** Das Netz, solange das Handy offline ist. */
        private NetworkInfo lostNet;
        private int toasts;

        @Test public void run() throws Exception {
            // Bilder nur, wenn die Uhr weiterläuft; sonst hält eine Endlos-Animation idle() fest.
            ShadowChoreographer.setPaused(true);
            Locale.setDefault(Locale.GERMANY);
            LocaleList.setDefault(new LocaleList(Locale.GERMANY));
            app = RuntimeEnvironment.getApplication();
            ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class)))
                    .setCanAuthenticate(true);
            open();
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
                    ShadowActivity.PermissionsRequest q = asking;
                    if (q == null) { System.out.println("Keine Anfrage offen"); return; }
                    answered = q;
                    asking = null;
                    boolean ok = c.equals("allow");
                    if (ok) shadowOf(app).grantPermissions(q.requestedPermissions);
                    int[] res = new int[q.requestedPermissions.length];
                    Arrays.fill(res, ok ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                    // Die Antwort kommt vor onResume, wenn der Dialog die Activity wieder freigibt.
                    act.onRequestPermissionsResult(q.requestCode, q.requestedPermissions, res);
                    ctl.resume();
                }
                case "pull" -> {
                    View s = null;
                    for (View v : visible()) if (v.getClass().getSimpleName().equals("PullScroll")) { s = v; break; }
                    if (s == null) { System.out.println("Keine Seite zum Ziehen"); return; }
                    pull(s);
                }
                case "offline", "online" -> {
                    boolean off = c.equals("offline");
                    if (off == (lostNet != null)) { System.out.println("Schon " + c); return; }
                    System.setProperty("phone.offline", String.valueOf(off));
                    ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
                    ShadowConnectivityManager sc = shadowOf(cm);
                    List<ConnectivityManager.NetworkCallback> cbs = new ArrayList<>(sc.getNetworkCallbacks());
                    if (off) {
                        Network lost = cm.getActiveNetwork();
                        lostNet = cm.getActiveNetworkInfo();
                        sc.setActiveNetworkInfo(null);
                        for (ConnectivityManager.NetworkCallback cb : cbs) cb.onLost(lost);
                        settle(2000);   // die App prüft erst nach einer Weile, ob das Netz weg bleibt
                    } else {
                        sc.setActiveNetworkInfo(lostNet);
                        lostNet = null;
                        for (ConnectivityManager.NetworkCallback cb : cbs) cb.onAvailable(cm.getActiveNetwork());
                    }
                }
                case "restart" -> restart();
                case "crash" -> {
                    // Eine Ausnahme auf einem Faden der App geht an den Standard-Handler (Crash.install).
                    Thread t = new Thread(() -> { throw new IllegalStateException("Absturz auf dem Ersatz-Handy"); });
                    t.setUncaughtExceptionHandler((th, e) ->
                            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(th, e));
                    t.start();
                    t.join();
                    restart();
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
                // Starts every pending job at once on a fresh PollJob, whatever its constraints,
                // time or period. JobScheduler runs a job only when its conditions are met.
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
                // Fires the next scheduled alarm's PendingIntent immediately, without waiting for
                // its trigger time as AlarmManager would.
                case "alarm" -> {
                    ShadowAlarmManager.ScheduledAlarm a =
                            shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
                    if (a == null) System.out.println("Kein Alarm geplant"); else a.operation.send();
                }
                // The boot broadcast is sent by the app itself and only to its own package. The
                // system sends it to every registered receiver after a real boot.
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

        /** Die App (wieder) öffnen: MainActivity erzeugen, starten und fortsetzen. */
        private void open() {
            ctl = Robolectric.buildActivity(MainActivity.class).setup();
            act = ctl.get();
            asking = answered = null;
        }

        /** App schließen und wieder öffnen; Application, Dateien, Einstellungen und Server bleiben. */
        private void restart() throws InterruptedException {
            if (asking == null) ctl.pause();
            ctl.stop().destroy();
            settle(300);
            open();
            settle(3000);
        }

        /** Fragt die App nach einer Berechtigung, verdeckt der Dialog die Activity (pausiert). */
        private void permissionDialog() {
            ShadowActivity.PermissionsRequest q = shadowOf(act).getLastRequestedPermission();
            if (q == null || q == answered || q == asking) return;
            asking = q;
            ctl.pause();
            System.out.println("  Berechtigung: " + Arrays.toString(q.requestedPermissions) + " (allow/deny)");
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
            if (i.getData() != null) b.append(' ').append(i.getData()).append(export(i.getData()));
            if (i.getType() != null) b.append(' ').append(i.getType());
            Bundle x = i.getExtras();
            if (x != null) for (String k : x.keySet()) {
                Object o = x.get(k);
                b.append(' ').append(k).append('=').append(o instanceof Intent n ? "{" + describe(n) + "}"
                        : o instanceof String[] a ? Arrays.toString(a) : o instanceof Uri u ? u + export(u) : o);
            }
            return b.toString();
        }

        /** Inhalt, den die App weitergibt (content:), landet unter seinem Anzeigenamen im Arbeitsverzeichnis. */
        private static String export(Uri u) {
            if (!"content".equals(u.getScheme())) return "";
            ContentResolver r = RuntimeEnvironment.getApplication().getContentResolver();
            String name = u.getLastPathSegment();
            try (Cursor c = r.query(u, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                 InputStream in = r.openInputStream(u)) {
                if (c != null && c.moveToFirst() && c.getString(0) != null) name = new File(c.getString(0)).getName();
                Files.copy(in, Path.of(name), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                return " (nicht lesbar: " + e + ")";
            }
            return " -> " + name;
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
        private void step() throws InterruptedException {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            permissionDialog();
        }
    }
}

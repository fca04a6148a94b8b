/*
 * Schedules and runs the app's background work through JobScheduler: a 15-minute content poll, an
 * hourly update check, a one-off immediate poll and a weekly reminder. All four are handled by
 * this one JobService and told apart by job ID. sync decides from the preferences and the
 * notification permission whether the poll jobs are scheduled or cancelled, and scheduleRemind
 * times the reminder with remindDelay. onStartJob hands each job to its own thread and stores a
 * per-job cancellation flag in running; onStopJob sets that flag so the thread skips jobFinished,
 * and the reminder job reschedules itself after each run.
 */
package de.ralnetix.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Prüft im Hintergrund auf neue Inhalte und Updates und zeigt sie als
 * Mitteilung an: alle 15 Min., ein Update-Check jede Stunde, eine sofortige
 * Prüfung als Expedited-Job und eine wöchentliche Erinnerung.
 */
public class PollJob extends JobService {

    /**
     * Job IDs distinguish the four job kinds in onStartJob; scheduling again with one of these IDs
     * replaces any job pending under it, so no duplicates arise.
     */
    static final int ID_NEWS = 4711;
    static final int ID_REMIND = 4712;
    static final int ID_NOW = 4713;
    static final int ID_UPDATE = 4714;
    /**
     * Poll period of 15 minutes (900,000 ms); FLEX lets the system run a periodic job anywhere in
     * the last 5 minutes of its period.
     */
    static final long PERIOD = 15 * 60 * 1000L;
    static final long FLEX = 5 * 60 * 1000L;
    static final long UPDATE_PERIOD = 60 * 60 * 1000L;
    /**
     * Two hours are added to the reminder's delay to form its override deadline, so the job is
     * forced to run at most two hours after it becomes due.
     */
    static final long DEADLINE = 2 * 60 * 60 * 1000L;

    static void schedule(Context c) {
        JobScheduler js = c.getSystemService(JobScheduler.class);
        if (js == null) return;
        // nur neu anlegen, wenn der Job fehlt, keine Netzbedingung hat
        // oder mit anderem Intervall läuft.
        JobInfo existing = js.getPendingJob(ID_NEWS);
        // A pending poll job is kept only if it has a network requirement and the 15-minute
        // interval; otherwise it is rebuilt with both.
        if (existing == null || existing.getRequiredNetwork() == null
                || existing.getIntervalMillis() != PERIOD) {
            js.schedule(new JobInfo.Builder(ID_NEWS,
                    new ComponentName(c, PollJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(PERIOD, FLEX)
                    .setPersisted(true)
                    .build());
        }
        // replace=false keeps an already pending reminder, so calling schedule repeatedly does not
        // push the reminder's due time back.
        scheduleRemind(c, false);
        PushAlarm.schedule(c, false);
    }

    /** Update-Check jede Stunde. */
    static void scheduleUpdate(Context c) {
        JobScheduler js = c.getSystemService(JobScheduler.class);
        // An already pending update job is kept, so its hourly rhythm is not restarted on every
        // sync.
        if (js == null || js.getPendingJob(ID_UPDATE) != null) return;
        js.schedule(new JobInfo.Builder(ID_UPDATE, new ComponentName(c, PollJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(UPDATE_PERIOD, FLEX)
                .setPersisted(true)
                .build());
    }

    /** Sofortige Prüfung im Hintergrund. */
    static void now(Context c) {
        JobScheduler js = c.getSystemService(JobScheduler.class);
        if (js == null || js.getPendingJob(ID_NOW) != null) return;
        JobInfo.Builder b = new JobInfo.Builder(ID_NOW, new ComponentName(c, PollJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // Expedited jobs exist from API 31 on; if scheduling one throws, the flag is cleared on
        // the same builder and the job is scheduled as an ordinary one-off job instead.
        if (Build.VERSION.SDK_INT >= 31) {
            try { js.schedule(b.setExpedited(true).build()); return; }
            catch (RuntimeException ignored) { b.setExpedited(false); /* sonst normal */ }
        }
        js.schedule(b.build());
    }

    /** Braucht der Hintergrunddienst überhaupt irgendwas? */
    static boolean wanted(Context c) {
        // Background work is wanted when content notifications are on, TeamNotifier reports a
        // need, or Antworten holds any entries.
        return Prefs.notif(c) || TeamNotifier.wanted(c) || !Antworten.all(c).isEmpty();
    }

    /**
     * Wöchentliche Erinnerung: fällig von Donnerstag 17 Uhr bis Freitag 16 Uhr,
     * sonst zum nächsten Donnerstag 17 Uhr geplant.
     */
    static void scheduleRemind(Context c, boolean replace) {
        JobScheduler js = c.getSystemService(JobScheduler.class);
        if (js == null) return;
        // If any of the three switches is off, a pending reminder is cancelled rather than left to
        // fire.
        if (!Prefs.notif(c) || !Prefs.remind(c) || !Notifier.allowed(c)) {
            js.cancel(ID_REMIND);
            return;
        }
        if (!replace && js.getPendingJob(ID_REMIND) != null) return;
        // The calendar uses the default time zone with German locale settings; a delay of 0 means
        // the reminder is due now.
        long delay = remindDelay(Calendar.getInstance(Locale.GERMANY), Notifier.remindedThisWeek(c));
        js.schedule(new JobInfo.Builder(ID_REMIND, new ComponentName(c, PollJob.class))
                .setMinimumLatency(delay)
                .setOverrideDeadline(DEADLINE + delay) // erledigen müssen im Fenster
                .setPersisted(true)
                .build());
    }

    /**
     * Returns milliseconds until the reminder may run. It is 0 inside the Thursday 17:00 to Friday
     * 15:59 window if no reminder was sent this week; otherwise it counts to the next Thursday
     * 17:00 strictly after now. Example: Wednesday 10:00 gives 31 hours (111,600,000 ms), while
     * Thursday 18:00 after a reminder gives 6 days 23 hours.
     */
    static long remindDelay(Calendar now, boolean doneThisWeek) {
        int dow = now.get(Calendar.DAY_OF_WEEK), h = now.get(Calendar.HOUR_OF_DAY);
        boolean inWindow = (dow == Calendar.THURSDAY && h >= 17) || (dow == Calendar.FRIDAY && h < 16);
        if (inWindow && !doneThisWeek) return 0;
        // The clone leaves the caller's Calendar unchanged. Starting at today 17:00 and stepping a
        // day until a Thursday later than now gives the same day for Thursday 10:00 and the
        // following week for Thursday 18:00.
        Calendar next = (Calendar) now.clone();
        next.set(Calendar.HOUR_OF_DAY, 17); next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0); next.set(Calendar.MILLISECOND, 0);
        while (next.get(Calendar.DAY_OF_WEEK) != Calendar.THURSDAY || !next.after(now))
            next.add(Calendar.DAY_OF_MONTH, 1);
        return next.getTimeInMillis() - now.getTimeInMillis();
    }

    /**
     * Cancels the poll, reminder and immediate jobs plus the push alarm; the hourly update job is
     * handled separately in sync.
     */
    static void cancel(Context c) {
        JobScheduler js = c.getSystemService(JobScheduler.class);
        if (js == null) return;
        js.cancel(ID_NEWS);
        js.cancel(ID_REMIND);
        js.cancel(ID_NOW);
        PushAlarm.cancel(c);
    }

    /** Taktung passend zu den Einstellungen: Dienst nur, wenn etwas an ist. */
    static void sync(Context c) {
        // Poll jobs need both a reason to run and notification permission, while the update job
        // below depends on permission alone.
        if (wanted(c) && Notifier.allowed(c)) schedule(c); else cancel(c);
        // Update-Melder nur, wenn Mitteilungen erlaubt sind.
        JobScheduler js = c.getSystemService(JobScheduler.class);
        if (Notifier.allowed(c)) scheduleUpdate(c);
        else if (js != null) js.cancel(ID_UPDATE);
        Fcm.sync(c);
    }

    /**
     * Maps a running job ID to a one-element flag shared with its worker thread; the array also
     * serves as the lock that orders onStopJob's write against the thread's jobFinished call.
     */
    private final Map<Integer, boolean[]> running =
            new ConcurrentHashMap<>();

    @Override public boolean onStartJob(JobParameters params) {
        Context app = getApplicationContext();
        Api.init(app);
        final int id = params.getJobId();
        final boolean[] cancelled = {false};
        running.put(id, cancelled);
        // The work runs on its own thread because onStartJob is called on the main thread;
        // returning true keeps the job alive until jobFinished.
        new Thread(() -> {
            try {
                // The update job always runs, the reminder needs only the notification setting,
                // and the poll and immediate jobs need wanted().
                boolean mine = (id == ID_UPDATE) ? true
                        : (id == ID_REMIND) ? Prefs.notif(app)
                        : wanted(app);
                if (mine) {
                    if (id == ID_UPDATE) {
                        try { Update.notifyCheck(app, false); } catch (Exception ignored) {}
                    } else if (id == ID_REMIND) Notifier.remind(app);
                    else try { Notifier.check(app); } catch (Exception ignored) {}
                }
            } catch (RuntimeException ignored) {
            } finally {
                // Removing the entry first means a later onStopJob finds no flag for this run.
                running.remove(id);
                // jobFinished is skipped if onStopJob already stopped the job; false asks for no
                // retry.
                synchronized (cancelled) { if (!cancelled[0]) jobFinished(params, false); }
                // Nächsten Erinnerungsjob sofort neu einreihen (Erfolg wie Fehler)
                if (id == ID_REMIND && Prefs.notif(app)) scheduleRemind(app, true);
            }
        }, "poll").start();
        return true;   // läuft noch im Hintergrund
    }

    @Override public boolean onStopJob(JobParameters params) {
        // Setting the flag under the array's lock keeps the worker from finishing a stopped job;
        // returning true asks the system to reschedule only the reminder job.
        boolean[] flag = running.remove(params.getJobId());
        if (flag != null) synchronized (flag) { flag[0] = true; }
        return params.getJobId() == ID_REMIND;   // diesen frisch einreihen
    }
}

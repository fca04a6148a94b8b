/*
 * Keeps a periodic background check running when FCM is not active by chaining one-shot inexact
 * wake-up alarms. schedule arms an alarm for the broadcast identified by ACTION and REQ, or
 * cancels it when FCM is active. onReceive runs PollJob.now and arms the next alarm, or cancels
 * PollJob once polling is unwanted or notifications are disallowed. Boot restores PollJob
 * scheduling after a reboot or an app update.
 */
package de.ralnetix.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Weckt die App ohne aktives FCM regelmäßig per Alarm und stößt die
 * Hintergrundprüfung an. setAndAllowWhileIdle genügt: einige Minuten
 * Unschärfe schaden hier nicht.
 */
public class PushAlarm extends BroadcastReceiver {

    private static final String ACTION = "de.ralnetix.app.CHECK";
    private static final int REQ = 50;
    /**
     * Ten minutes normally and five minutes with team notifications, counted on the
     * elapsed-realtime clock.
     */
    static final long MS = 600_000;
    static final long TEAM_MS = 300_000;

    /**
     * Equal component, action and request code yield the same PendingIntent, which lets
     * FLAG_NO_CREATE test whether one is already pending.
     */
    private static PendingIntent pendingIntent(Context c, int flags) {
        Intent i = new Intent(c, PushAlarm.class).setAction(ACTION);
        return PendingIntent.getBroadcast(c, REQ, i, PendingIntent.FLAG_IMMUTABLE | flags);
    }

    static void schedule(Context c, boolean naechstes) {
        AlarmManager am = c.getSystemService(AlarmManager.class);
        if (am == null) return;
        if (Fcm.active(c)) { // mit FCM braucht es keinen Alarm
            cancel(c);
            return;
        }
        // A first call leaves an existing alarm alone, while a follow-up call from onReceive
        // always replaces it.
        if (!naechstes && pendingIntent(c, PendingIntent.FLAG_NO_CREATE) != null) return; // Fortlauf schon geplant
        // Mit Team-Benachrichtigungen gilt der kürzere Takt.
        long in = TeamNotifier.wanted(c) ? TEAM_MS : MS;
        am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + in, pendingIntent(c, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    static void cancel(Context c) {
        AlarmManager am = c.getSystemService(AlarmManager.class);
        PendingIntent p = pendingIntent(c, PendingIntent.FLAG_NO_CREATE);
        if (am != null && p != null) {
            am.cancel(p);
            // Cancelling the PendingIntent itself makes the next FLAG_NO_CREATE lookup return
            // null, so a later schedule arms a new alarm.
            p.cancel();
        }
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        if (!ACTION.equals(intent.getAction())) return;
        Context app = c.getApplicationContext();
        if (PollJob.wanted(app) && Notifier.allowed(app)) {
            PollJob.now(app);
            schedule(app, true);
            return;
        }
        // nach dem Abstellen stirbt die Uhr mit
        PollJob.cancel(app);
    }

    /** Erhält den Takt über Neustart und App-Update. */
    public static class Boot extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            String a = intent.getAction();
            if (!Intent.ACTION_BOOT_COMPLETED.equals(a)
                    && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(a)) return;
            Context app = c.getApplicationContext();
            // goAsync keeps the broadcast alive off the main thread until finish runs in the
            // finally block, even if scheduling throws.
            BroadcastReceiver.PendingResult pr = goAsync();
            new Thread(() -> {
                try {
                    if (PollJob.wanted(app) && Notifier.allowed(app)) {
                        PollJob.schedule(app);
                    }
                } finally {
                    pr.finish();
                }
            }, "boot").start();
        }
    }
}

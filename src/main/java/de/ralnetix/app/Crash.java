/*
 * Records an uncaught exception to a file in app storage and, on a later start, offers the saved
 * report once to be mailed or discarded. install chains a default handler that writes the report
 * and then hands over to the previous handler. offer reads and deletes the file before showing a
 * sheet through Screen.
 */
package de.ralnetix.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/** Absturz-Protokoll: hält den Absturz in einer Datei fest und bietet sie beim nächsten Start an. */
final class Crash {
    private static final String FILE = "crash.txt";
    /** Wohin der Bericht geht; null, solange noch kein Handler eingerichtet ist. */
    private static volatile File file;

    private Crash() { }

    /** Wird doppelt gerufen (App und Activity); der Handler kommt nur einmal in die Kette. */
    static synchronized void install(Context c) {
        // file is null only before the first call; later calls just refresh the path and skip the
        // chaining, so the handler is never installed twice.
        boolean first = file == null;
        file = new File(c.getApplicationContext().getFilesDir(), FILE);
        if (!first) return;
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            // The handler reads the static file at crash time and writes a header line (time, user
            // agent, Android release, model), then the stack trace, in UTF-8.
            try (FileOutputStream o = new FileOutputStream(file)) {
                StringWriter w = new StringWriter();
                w.append(new Date().toString()).append(" · ").append(Api.UA)
                        .append(" · Android ").append(Build.VERSION.RELEASE)
                        .append(" · ").append(Build.MODEL).append("\n\n");
                e.printStackTrace(new PrintWriter(w));
                o.write(w.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Throwable ignored) { }
            if (prev != null) prev.uncaughtException(t, e);
        });
    }

    /** Liegt ein Bericht vor, wird er genau einmal angeboten: Senden oder Verwerfen. */
    static void offer(MainActivity act) {
        File f = new File(act.getFilesDir(), FILE);
        if (!f.isFile()) return;
        String text;
        try {
            // A 256 KB limit is passed to U.readAll; an IOException leaves text null, and the file
            // is deleted either way.
            text = new String(U.readAll(new FileInputStream(f), 256 * 1024), StandardCharsets.UTF_8);
        } catch (IOException e) {
            text = null;
        }
        // Gleich löschen, damit er auch nach Drehen oder Zurück nicht wieder erscheint.
        f.delete();
        // Empty or unreadable reports are dropped without showing anything.
        if (text == null || text.trim().isEmpty()) return;
        final String report = text;

        LinearLayout box = new LinearLayout(act);
        box.setOrientation(LinearLayout.VERTICAL);
        TextView t = U.display(act, "Die App ist abgestürzt", 22, U.TEXT);
        t.setAccessibilityHeading(true);
        box.addView(t);
        TextView body = U.text(act, "Beim letzten Mal ist die App unerwartet beendet worden. "
                + "Schick uns den Fehlerbericht, damit wir den Fehler finden. Er enthält nur "
                + "technische Angaben.", 15, U.TEXT, false);
        body.setLineSpacing(0, 1.15f);
        U.add(box, body, 12);
        TextView log = U.text(act, report, 11, U.MUTED, false);
        log.setTypeface(Typeface.MONOSPACE);
        log.setMaxLines(12);
        U.add(box, log, 12);
        U.add(box, U.primary(act, "Senden", x -> {
            // The sheet closes before the mail app starts; if no app handles mailto, only a snack
            // message appears.
            if (act.screen != null) act.screen.dismiss();
            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Inhalte.MAIL))
                    .putExtra(Intent.EXTRA_SUBJECT, "Fehlerbericht " + Api.UA)
                    .putExtra(Intent.EXTRA_TEXT, report);
            try { act.startActivity(i); }
            catch (ActivityNotFoundException e) { act.snack("Keine Mail-App gefunden"); }
        }), 20);
        U.add(box, U.button(act, "Verwerfen",
                x -> { if (act.screen != null) act.screen.dismiss(); }), 8);
        Screen.show(act, box);
    }
}

/*
 * Posts a JSON question to the assistant endpoint on one background thread and passes the
 * plain-text reply to a Sink in pieces on the main thread. stream queues the request, reads the
 * body in 256-char pieces and posts each one as a chunk. It then posts done with the HTTP status
 * or a negative local code. The live connection sits in a shared volatile field, so cancel can
 * disconnect it from another thread; the read then fails and the stream ends with broken set.
 */
package de.ralnetix.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Sendet die Frage an den Assistenten und liefert die Antwort Stück für Stück zurück. */
final class HelpyClient {

    /**
     * Path on the club server (Api.BASE + PATH); negative codes are local failure kinds, kept apart
     * from any HTTP status.
     */
    static final String PATH = "/api/assistent.php";
    static final int NO_NET = -1, CONN = -2, TIMEOUT = -3;

    private static final int READ_TIMEOUT = 60_000;

    /**
     * Both callbacks run on the main thread, and chunk calls come before done because all of them
     * go through the same Handler in posting order. done carries the HTTP status or a local code,
     * the error body for non-200 replies, and broken when the body read failed partway.
     */
    interface Sink {
        void chunk(String delta);
        void done(int code, String err, boolean broken);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * There is a single worker thread, so requests run one after another in the order they were
     * submitted.
     */
    private static final ExecutorService EX = Executors.newSingleThreadExecutor();
    private static volatile HttpURLConnection conn;

    private HelpyClient() {}

    static void cancel() {
        // The field is read and cleared first, so a second cancel finds nothing to do; the
        // disconnect itself is handed to Api.bg.
        HttpURLConnection c = conn;
        conn = null;
        if (c != null) Api.bg(c::disconnect);
    }

    static void stream(Context app, String json, Sink sink) {
        EX.execute(() -> {
            int code;
            String err = "";
            boolean broken = false;
            HttpURLConnection c = null;
            try {
                // Being offline is thrown as UnknownHostException, so it lands in the NO_NET
                // branch just like a failed lookup.
                if (Api.offlineForTest || !Api.hasNetwork()) throw new UnknownHostException("offline");
                byte[] out = json.getBytes(StandardCharsets.UTF_8);
                URL url = new URL(Api.BASE + PATH);
                c = (HttpURLConnection) url.openConnection();
                conn = c;
                c.setConnectTimeout(10_000);
                c.setReadTimeout(READ_TIMEOUT);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setFixedLengthStreamingMode(out.length);
                c.setRequestProperty("User-Agent", "TreffpunktApp/1.15");
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                c.setRequestProperty("Accept", "text/plain");
                // Asks for an uncompressed body, so the stream can be decoded directly as UTF-8
                // text.
                c.setRequestProperty("Accept-Encoding", "identity");
                String tk = Api.token;
                if (tk != null) c.setRequestProperty("X-App-Token", tk);
                try (OutputStream os = c.getOutputStream()) { os.write(out); }
                code = c.getResponseCode();
                if (code != 200) {
                    err = readSmall(c.getErrorStream());
                } else {
                    // Antwort stückweise an den Main-Thread weitergeben; ein Abbruch wird als "broken" gemeldet.
                    try (Reader r = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
                        // The reader decodes UTF-8 itself, so a multi-byte character is never
                        // split across two chunks.
                        char[] b = new char[256];
                        int n;
                        while ((n = r.read(b)) != -1) {
                            if (n == 0) continue;
                            // The chars are copied out because the next read reuses the buffer.
                            String s = new String(b, 0, n);
                            MAIN.post(() -> sink.chunk(s));
                        }
                    } catch (IOException e) {
                        broken = true;
                    }
                }
            } catch (UnknownHostException | ConnectException | NoRouteToHostException e) {
                code = NO_NET;
            } catch (SocketTimeoutException e) {
                code = TIMEOUT;
            } catch (Exception e) {
                code = CONN;
            } finally {
                if (c != null) c.disconnect();
                // The field is cleared only if it still holds this connection, since cancel may
                // already have nulled it.
                if (conn == c) conn = null;
            }
            int fc = code;
            String fe = err;
            boolean fbr = broken;
            MAIN.post(() -> sink.done(fc, fe, fbr));
        });
    }

    /**
     * Returns "" for a null stream or a read failure, and closes the stream in every case. Reading
     * stops once 2048 bytes are buffered, so with 1024-byte reads the result can hold up to 3071
     * bytes.
     */
    private static String readSmall(InputStream in) {
        if (in == null) return "";
        try (InputStream is = in; ByteArrayOutputStream o = new ByteArrayOutputStream()) {
            byte[] b = new byte[1024];
            int n;
            while (o.size() < 2048 && (n = is.read(b)) != -1) o.write(b, 0, n);
            return new String(o.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}

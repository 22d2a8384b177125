/*
 * IntentService queues each start and runs onHandleIntent for one request at a time on its worker
 * thread. A fetch writes into a .part file beside TO_PATH and renames it only after the byte count
 * checks out, so TO_PATH only ever receives a finished file. Every answer goes through
 * AudioCacheSaver.answer and so carries the request's extras. onDestroy, on the main thread, sets
 * cancelled, which the read loop checks before each read.
 */
package com.ZalteVia;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one request at a time on a worker thread. It answers in
 * local broadcasts that carry the request's extras: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, and
 * CANCELLED when the service is stopped mid-download. No partial file stays at TO_PATH.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.ZalteVia.FileDownloader.broadcast.";
    /**
     * Written on the main thread in onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        File destination = new File(request.getStringExtra("com.ZalteVia.extra.TO_PATH"));
        // Without OVERWRITE a file already at the path counts as downloaded.
        if (!request.getBooleanExtra("com.ZalteVia.extra.OVERWRITE", false) && destination.exists())
        {
            send(request, new Intent(PREFIX + "DOWNLOADED"));
            return;
        }
        // For example, TO_PATH /x/song gives /x/song.part.
        File partial = new File(destination.getPath() + ".part");
        HttpURLConnection connection = null;
        try
        {
            // A missing or malformed FROM_URI throws here, and the catch turns that into ERROR.
            connection = (HttpURLConnection)new URL(request.getStringExtra("com.ZalteVia.extra.FROM_URI")).openConnection();
            String accept = request.getStringExtra("com.ZalteVia.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any code outside 200 to 299 fails: 206 / 100 is 2 and passes, while 404 / 100 is 4
            // and throws.
            if (code / 100 != 2) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> badTypes = request.getStringArrayListExtra("com.ZalteVia.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the lowercased media type before any parameters counts, so "Text/HTML;
            // charset=UTF-8" becomes "text/html". The list is matched as given, so its entries
            // must be lowercase.
            if (type != null && badTypes != null && badTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
            {
                throw new IOException("Unacceptable content type " + type);
            }
            send(request, new Intent(PREFIX + "DOWNLOADING"));
            // getContentLength is -1 when the length is unknown, and that later skips the length
            // check.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgressTime = System.currentTimeMillis();
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial))
            {
                // Cancellation is checked before each read, so a stop ends the loop with only part
                // of the body written.
                for (int count; !cancelled && (count = in.read(buffer)) >= 0; )
                {
                    out.write(buffer, 0, count);
                    done += count;
                    // At most one PROGRESS every 500 ms; a body read within 500 ms gets only the
                    // closing report.
                    if (System.currentTimeMillis() - lastProgressTime >= 500)
                    {
                        lastProgressTime = System.currentTimeMillis();
                        sendProgress(request, done, total);
                    }
                }
            }
            if (cancelled)
            {
                partial.delete();
                send(request, new Intent(PREFIX + "CANCELLED"));
                return;
            }
            // A server that announces 100000 bytes and closes after fewer fails here. An unknown
            // length (total -1) accepts any count.
            if (total >= 0 && done != total) throw new IOException("Connection closed after " + done + " of " + total + " bytes");
            sendProgress(request, done, total);
            // With OVERWRITE the existing file stays in place until this rename.
            if (!partial.renameTo(destination)) throw new IOException("Unable to write " + destination);
            send(request, new Intent(PREFIX + "DOWNLOADED"));
        }
        catch (IOException | RuntimeException e)
        {
            // Any failure, including a RuntimeException such as one from a null extra, removes the
            // partial file.
            partial.delete();
            // Some exceptions carry no message, so their toString is sent instead.
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            send(request, new Intent(PREFIX + "ERROR").putExtra("com.ZalteVia.extra.ERROR_MESSAGE", message));
        }
        finally
        {
            // Runs after every outcome, including the early return on cancel.
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    public void onDestroy()
    {
        // The current onHandleIntent keeps running on the worker thread; this flag makes it stop
        // at its next read.
        cancelled = true;
        super.onDestroy();
    }

    private void sendProgress(Intent request, long done, long total)
    {
        // Both values are longs; TOTAL_BYTES is -1 when the server gave no length.
        send(request, new Intent(PREFIX + "PROGRESS").putExtra("com.ZalteVia.extra.PROGRESS_BYTES", done).putExtra("com.ZalteVia.extra.TOTAL_BYTES", total));
    }

    private void send(Intent request, Intent result)
    {
        AudioCacheSaver.answer(this, result, request);
    }
}

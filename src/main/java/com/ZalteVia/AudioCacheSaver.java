/*
 * onStartCommand goes foreground, writes the registered map through write, answers through answer,
 * then leaves foreground and stops that request. AudioCacheLoader, AudioCacheUpdater and
 * FileDownloader reuse answer, and AudioCacheUpdater also reuses startForeground. So they share
 * one reply format, and the two foreground services share one notification ID.
 */
package com.ZalteVia;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in the app's
 * internal storage, and answers SAVED or ERROR with FILENAME, the one extra it is given. It is
 * started as a foreground service, so it goes foreground while it writes.
 */
public class AudioCacheSaver extends Service {
    static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Done first, before any slow work, so the notification is up while the file is written.
        startForeground(this);
        String filename = intent.getStringExtra("com.ZalteVia.extra.FILENAME");
        // With no map registered under the name, write gets null and returns false, so the answer
        // is ERROR.
        boolean saved = write(this, filename, AudioCacheService.getCache(filename));
        answer(this, new Intent("com.ZalteVia.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR")), intent);
        // true removes the notification as well.
        stopForeground(true);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * The helper services answer in local broadcasts that carry the extras of the request; the
     * result's own extras win.
     */
    static void answer(Context context, Intent result, Intent request)
    {
        // putExtras(request) runs first, so the result's extras overwrite same-named ones.
        // CATEGORY_DEFAULT is added, so a receiver's IntentFilter must list that category to
        // match, as the test's filter does.
        Intent answer = new Intent(result.getAction()).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request).putExtras(result);
        LocalBroadcastManager.getInstance(context).sendBroadcast(answer);
    }

    /**
     * Android ends an app whose service, started through startForegroundService, does not go
     * foreground.
     */
    static void startForeground(Service service)
    {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    /**
     * Returns false when there is no map or the file cannot be written.
     */
    static boolean write(Context context, String filename, AudioCacheMap map)
    {
        if (map == null) return false;
        // MODE_PRIVATE replaces earlier content of the file, and the stream closes on every path.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
        {
            map.writeTo(out);
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}

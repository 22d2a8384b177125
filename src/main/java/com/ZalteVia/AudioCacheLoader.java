/*
 * Runs in onStartCommand on the main thread. A missing file answers FILE_NOT_FOUND without
 * reading. A readable file is registered before LOADED goes out, so a receiver of LOADED finds the
 * map. An unreadable file answers ERROR. The service then stops that one start request.
 */
package com.ZalteVia;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's internal storage and registers the map under that
 * name (AudioCacheService.registerCache). It answers LOADED, FILE_NOT_FOUND or ERROR with the
 * extras it was given, FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String filename = intent.getStringExtra("com.ZalteVia.extra.FILENAME");
        // Stays FILE_NOT_FOUND only when getFileStreamPath shows no file; an existing file always
        // ends in LOADED or ERROR.
        String outcome = "FILE_NOT_FOUND";
        if (getFileStreamPath(filename).exists())
        {
            AudioCacheMap map = read(this, filename);
            if (map != null) AudioCacheService.registerCache(filename, map);
            outcome = map != null ? "LOADED" : "ERROR";
        }
        AudioCacheSaver.answer(this, new Intent("com.ZalteVia.AudioCacheLoader.broadcast." + outcome), intent);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Returns null when the file cannot be read.
     */
    static AudioCacheMap read(Context context, String filename)
    {
        // openFileInput reads the same internal folder that getFileStreamPath checks, and the
        // stream closes on every path. IllegalArgumentException is caught too, because
        // CacheItem.Status.valueOf throws it for an unknown status name.
        try (InputStream in = context.openFileInput(filename))
        {
            return AudioCacheMap.readFrom(in, AudioCacheService.defaultCacheSize());
        }
        catch (IOException | IllegalArgumentException e)
        {
            return null;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}

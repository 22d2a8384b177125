/*
 * Finds or makes the target map, marks the key downloaded and pinned at PATH, then writes the
 * whole map back with AudioCacheSaver.write and answers. A start with any other action only goes
 * foreground and stops, without an answer.
 */
package com.ZalteVia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SET_DOWNLOADED records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which
 * need not be the open one: the map registered under that name, else the file, else a new map. It
 * writes the file as AudioCacheSaver does and answers SAVED or ERROR with the extras it was given.
 * It is started as a foreground service, so it goes foreground while it works.
 */
public class AudioCacheUpdater extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        AudioCacheSaver.startForeground(this);
        if ("com.ZalteVia.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            String filename = intent.getStringExtra("com.ZalteVia.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.ZalteVia.extra.KEY");
            // A registered map is changed in place, so everyone holding it sees the change and its
            // status listener hears DOWNLOADED.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null)
            {
                // read returns null for an unreadable file, which skips the update and answers
                // ERROR. A missing file starts an empty map with no delete listener.
                map = getFileStreamPath(filename).exists() ? AudioCacheLoader.read(this, filename) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            boolean saved = false;
            if (map != null)
            {
                map.setPath(key, intent.getStringExtra("com.ZalteVia.extra.PATH"));
                // Pinning makes isCached true and also keeps trim from dropping this item.
                map.setPinned(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                // The whole map is written, so the other items it holds are saved too.
                saved = AudioCacheSaver.write(this, filename, map);
            }
            AudioCacheSaver.answer(this, new Intent("com.ZalteVia.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR")), intent);
        }
        stopForeground(true);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}

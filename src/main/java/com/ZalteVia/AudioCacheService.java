/*
 * Keeps the active audio cache map for the app, starts downloads into it and turns the results
 * into local broadcasts, while loading and saving cache files is handed to separate services.
 * Requests arrive as onStartCommand actions or as calls through the bound interface. downloadFile
 * marks an item QUEUED, starts FileDownloader and raises a shared foreground notification. The
 * four inner receivers then react to broadcasts from the downloader, updater, saver and loader
 * services, setting item status and rebroadcasting under AudioCache actions. A static registry of
 * file name to AudioCacheMap lets those services reach a cache by name; pendingDownloads and
 * activeDownloads track work in flight, and when the count drains to zero the cache is saved if it
 * changed and the foreground state is dropped.
 */
package com.ZalteVia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheOperations {
    /**
     * The map all item operations go to. openCache and the merge-on-load branch replace it, and
     * onDestroy sets it to null, which is why most public methods check it for null before
     * delegating.
     */
    AudioCacheMap cache;
    LocalBroadcastManager broadcastManager;
    /**
     * Name the current map is registered and saved under. Downloads carry it as
     * AUDIO_CACHE_FILENAME, and FileDownloaderReceiver compares it against that extra to tell
     * whether a result belongs to the open cache.
     */
    String currentFilename = "";
    /**
     * Optional outside listener, called by statusListener after the STATUS_CHANGE broadcast has
     * been sent.
     */
    private AudioCacheStatusListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Source URLs whose downloads were started here or reported as DOWNLOADING and have not
     * finished, been cancelled or failed. It is set back to null once it empties, so every reader
     * checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once per startForegroundNotification call and lowered once for each finished,
     * cancelled or failed download that counts here. Whenever it reaches zero or below it is
     * clamped to 0, the cache is saved if changed and the foreground state is stopped.
     */
    private int activeDownloads;
    /**
     * Compared with lastSaveTime in isChangedSinceSave. Status changes and completed loads set it,
     * and only a SAVED result from the saver sets lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * File name a saver was started for, or "" when none is running. It drops repeat saves of the
     * same name, matches the saver's result broadcasts and, while non-empty, makes loadFile queue
     * its request.
     */
    private String savingFilename;
    /**
     * File name a loader was started for, or "" when none. loadFile ignores repeat requests for
     * it, and the loader's CANCELLED, ERROR and FILE_NOT_FOUND results are matched against it.
     */
    private String loadingFilename;
    /**
     * At most one deferred load; a newer request made during a save overwrites an older one.
     */
    private String queuedFilename = "";
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Created lazily on the first registration. ConcurrentHashMap rejects null keys and values,
     * which is why registerCache filters empty names and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Every download gets the same notification id, so concurrent downloads share one
     * notification, while activeDownloads counts how many started it.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null map unregisters the name; a null or empty name is ignored. Registering a new map
     * under an existing name replaces the old entry.
     */
    public static void registerCache(String filename, AudioCacheMap map)
    {
        if (filename == null || filename.length() <= 0) return;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (map != null) cacheMaps.put(filename, map);
        else cacheMaps.remove(filename);
    }

    /**
     * Reads the flag that markNotFound writes into the private "AudioCacheService" preferences,
     * under the key "notfound_" followed by the file name. Returns false for an empty name or an
     * unset flag.
     */
    static boolean wasNotFound(Context context, String filename)
    {
        if (filename.length() <= 0) return false;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            return prefs.getBoolean("notfound_" + filename, false);
        }
        return false;
    }

    /**
     * Starts AudioCacheSaver as a foreground service for the given map, unless the name is empty,
     * the map is null or a save of that same name is already recorded. A different name replaces
     * savingFilename even if an earlier save has not reported back.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        if (filename == null || filename.length() <= 0 || map == null || filename.equals(savingFilename)) return;
        Intent saverService = new Intent(this, AudioCacheSaver.class);
        // Registered before the saver is started, so the map is reachable by this name through
        // getCache by the time the saver's intent is handled.
        registerCache(filename, map);
        saverService.putExtra("com.ZalteVia.extra.FILENAME", filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, saverService);
    }

    /**
     * Returns null for a null or empty name, before any registration, or for a name that was never
     * registered or has been removed.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if (filename != null && filename.length() > 0 && cacheMaps != null) return cacheMaps.get(filename);
        return null;
    }

    /**
     * Sets the "notfound_" flag that wasNotFound reads. apply writes the preferences
     * asynchronously, so a read on another process could briefly miss it, but reads through the
     * same SharedPreferences instance see it at once.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Saves the current map only when it changed after the last successful save. For example, a
     * change at 1000 ms and a save at 1200 ms means no save; a later status change at 1500 ms
     * makes the next call save again.
     */
    private void saveCurrentCache()
    {
        if (!isChangedSinceSave()) return;
        startSaver(currentFilename, cache);
    }

    /**
     * Sent instead of starting a download when downloadFile finds the file already on disk; it
     * carries the same two extras as broadcastDownloaded.
     */
    private void broadcastAlreadyInCache(String fromUrl, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.ZalteVia.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalteVia.extra.FROM_URI", fromUrl);
        intent.putExtra("com.ZalteVia.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Capacity argument given to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * Strictly greater, and both times start at 0, so a freshly created service reports no change
     * until a status change or load stamps lastChangeTime.
     */
    private boolean isChangedSinceSave()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused. setContentText and setProgress change this shared builder, so values
     * set for one notification remain on the next build until overwritten, which is why
     * downloadFile resets the text to "".
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet keeps each URL once, so the repeat call from the DOWNLOADING broadcast for a URL
     * already added by downloadFile has no effect.
     */
    private void addPendingDownload(String fromUrl)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUrl);
    }

    /**
     * Unlike saveCurrentCache, this saves without checking whether anything changed since the last
     * save.
     */
    void saveFile(String filename)
    {
        startSaver(filename, cache);
    }

    public void setProgress(String fromUrl, int progress)
    {
        if (cache != null) cache.setProgress(fromUrl, progress);
    }

    public void setProgressAndStatus(String fromUrl, int progress, CacheItem.Status status)
    {
        if (cache != null) cache.setProgressAndStatus(fromUrl, progress, status);
    }

    /**
     * With no map, this returns CacheItem.empty() rather than null, so callers can use the result
     * without a null check.
     */
    public CacheItem getCacheItem(String fromUrl)
    {
        if (cache != null) return cache.getItem(fromUrl);
        return CacheItem.empty();
    }

    public void setStatus(String fromUrl, CacheItem.Status status)
    {
        if (cache != null) cache.setStatus(fromUrl, status);
    }

    /**
     * Sent for finished downloads, both in the current cache and after the updater has recorded
     * one in another cache file.
     */
    void broadcastDownloaded(String fromUrl, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.ZalteVia.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalteVia.extra.FROM_URI", fromUrl);
        intent.putExtra("com.ZalteVia.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Attached to every map the service adopts, and detached in onDestroy. It turns each delete
     * result into a DELETED broadcast, or into an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.OnItemDeleteListener deleteListener = new AudioCacheMap.OnItemDeleteListener()
    {
        @Override
        public final void onItemDeleted(String fromUrl, String path, boolean success)
        {
            if (success)
            {
                broadcastDeleted(fromUrl, path);
            }
            else
            {
                broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Every status change stamps lastChangeTime, so the next saveCurrentCache persists it. It then
     * broadcasts STATUS_CHANGE with the status name and URL, and forwards the change to the
     * outside listener last.
     */
    private AudioCacheStatusListener statusListener = new AudioCacheStatusListener()
    {
        @Override
        public final void onStatusChanged(String fromUrl, CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.ZalteVia.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ZalteVia.extra.STATUS", status.name());
            intent.putExtra("com.ZalteVia.extra.FILE", fromUrl);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) listener.onStatusChanged(fromUrl, status);
        }
    };

    /**
     * With a map already registered under the name, the service adopts it and attaches its
     * listeners. Otherwise it creates an empty map, registers it and starts a load; the loader's
     * LOADED result later calls back here with merge set and finds the registered map.
     * currentFilename changes in both cases.
     */
    void openCache(String filename, boolean merge)
    {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null)
        {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            loadFile(filename);
        }
        else
        {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            // Items of the previous map are merged into the adopted one, not the other way round.
            // The merge is skipped when merge is false, no map was open, or both are the same
            // object.
            if (merge && cache != null && newCache != cache) newCache.mergeFrom(cache);
            cache = newCache;
        }
        currentFilename = filename;
    }

    /**
     * Returns true when the URL is already pending, when the file is already on disk, or when a
     * download was started. It returns false when no map is open, the URL is empty, or
     * ConnectivityChecker reports no connection. The pending check comes first, so a pending URL
     * returns true even with no open map.
     */
    public boolean downloadFile(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPending(fromUrl)) return true;
        if (cache == null || fromUrl == null || fromUrl.length() <= 0)
        {
            return false;
        }
        // With overwrite off, a cached entry whose file still exists is marked READY and announced
        // instead of being fetched again. If the file is gone from disk, the code falls through
        // and downloads it anew.
        if (!overwrite && cache.isCached(fromUrl))
        {
            String cachedPath = cache.getFilePath(fromUrl);
            File existingFile = new File(cachedPath);
            if (existingFile.exists())
            {
                cache.setStatus(fromUrl, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUrl, cachedPath);
                return true;
            }
        }
        if (!ConnectivityChecker.isConnected())
        {
            return false;
        }
        // Raises activeDownloads before anything else, and the notification text is cleared
        // because the shared builder may still hold the last download's file name.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        cache.setStatus(fromUrl, CacheItem.Status.QUEUED);
        // The result of mkdirs is not checked. The directory is created before the path is chosen
        // so the downloader can write to it.
        new File(cache.getDirectory()).mkdirs();
        // The new path is stored in the map before the intent is built, so the TO_PATH read back
        // through getFilePath is this new path and not an older one.
        String systemPath = cache.createFileName(fromUrl);
        cache.setPath(fromUrl, systemPath);
        Intent serviceIntent = new Intent(this, FileDownloader.class);
        serviceIntent.putExtra("com.ZalteVia.extra.FROM_URI", fromUrl);
        serviceIntent.putExtra("com.ZalteVia.extra.TO_PATH", cache.getFilePath(fromUrl));
        serviceIntent.putExtra("com.ZalteVia.extra.ACCEPT_HEADER", "audio/*");
        serviceIntent.putExtra("com.ZalteVia.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache it was started for. Result broadcasts carry the tag
        // back, and FileDownloaderReceiver uses it to route the result either to the current map
        // or to AudioCacheUpdater.
        serviceIntent.putExtra("com.ZalteVia.extra.AUDIO_CACHE_FILENAME", currentFilename);
        serviceIntent.putExtra("com.ZalteVia.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) serviceIntent.putExtra("com.ZalteVia.extra.AUTOPLAY_INTENT", autoplayIntent);
        serviceIntent.putExtra("com.ZalteVia.extra.OVERWRITE", overwrite);
        ArrayList<String> badTypes = new ArrayList<>();
        badTypes.add("text/html"); // don't get HTML files when we meant to get music files
        serviceIntent.putStringArrayListExtra("com.ZalteVia.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
        startService(serviceIntent);
        // Marked pending only after the downloader has been started.
        addPendingDownload(fromUrl);
        return true;
    }

    /**
     * Returns "" rather than null when no map is open.
     */
    public String getCacheDirectory()
    {
        if (cache != null) return cache.getDirectory();
        return "";
    }

    /**
     * A load of a name already loading is ignored. While a save runs the name waits in
     * queuedFilename, and the saver's result starts it. A queued request for the same name is used
     * up here.
     */
    void loadFile(String filename)
    {
        // Besides the checks in the comment above, a null or empty name is ignored.
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) return;
        if (savingFilename != null && savingFilename.length() > 0)
        {
            queuedFilename = filename;
            return;
        }
        Intent loaderService = new Intent(this, AudioCacheLoader.class);
        loaderService.putExtra("com.ZalteVia.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(loaderService);
        // Clears a queued request only when it names the same file that has just started loading,
        // so a queued request for a different file still waits.
        if (filename.equals(queuedFilename)) queuedFilename = "";
    }

    void broadcastDeleted(String fromUri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.ZalteVia.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalteVia.extra.FROM_URI", fromUri);
        intent.putExtra("com.ZalteVia.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    public void setStatusListener(AudioCacheStatusListener listener)
    {
        this.listener = listener;
    }

    public void setPinned(String fromUrl, boolean pin)
    {
        if (cache != null) cache.setPinned(fromUrl, pin);
    }

    /**
     * Generic failure with an empty FILE extra and no ERROR_MESSAGE, used when no message is
     * available.
     */
    void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.ZalteVia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalteVia.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String fromUri, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.ZalteVia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalteVia.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ZalteVia.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null URL and whenever the set is null, which is its state after it empties.
     */
    boolean isPending(String fromUrl)
    {
        return pendingDownloads != null && fromUrl != null && pendingDownloads.contains(fromUrl);
    }

    /**
     * Plain download of an item that is not yet cached: no overwrite, no autoplay and no autoplay
     * intent.
     */
    public boolean download(String fromUrl)
    {
        return downloadFile(fromUrl, false, false, null);
    }

    /**
     * Returns false for no open map, an empty URL, a failed ConnectivityChecker check, or an item
     * that is not cached. An empty stored path returns true and changes nothing. A file already
     * missing is unpinned and reset to READY at once. Otherwise the delete runs asynchronously,
     * true is returned at once, and the outcome arrives later as a DELETED or ERROR broadcast.
     */
    public boolean deleteFile(String fromUrl)
    {
        if (cache == null || fromUrl == null || fromUrl.length() <= 0 || !ConnectivityChecker.isConnected() || !cache.isCached(fromUrl)) return false;
        String systemPath = cache.getFilePath(fromUrl);
        if (systemPath == null || systemPath.length() <= 0) return true;
        File destination = new File(systemPath);
        if (!destination.exists())
        {
            cache.setPinned(fromUrl, false);
            cache.setStatus(fromUrl, CacheItem.Status.READY);
            return true;
        }
        // The callback runs after execute has returned. Only a successful delete unpins the item
        // and sets it back to READY; a failure leaves pin and status as they were.
        AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.FileDeleteCallback()
        {
            @Override
            public final void onResult(boolean success)
            {
                if (success)
                {
                    cache.setPinned(fromUrl, false);
                    cache.setStatus(fromUrl, CacheItem.Status.READY);
                    broadcastDeleted(fromUrl, systemPath);
                }
                else
                {
                    broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, systemPath));
                }
            }
        });
        deleter.execute(systemPath);
        return true;
    }

    /**
     * Handles the downloader's broadcasts. inCurrentCache is true when the download was started
     * under the cache name that is open now. Apart from DOWNLOADED, which can be handed to the
     * updater, events for downloads from other cache files are used only when their URL is also
     * present in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.ZalteVia.extra.AUDIO_CACHE_FILENAME");
            boolean inCurrentCache = filename != null && filename.equals(currentFilename);
            if ("com.ZalteVia.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUrl = intent.getStringExtra("com.ZalteVia.extra.FROM_URI");
                // Drops the event when the URL is empty, or when it belongs to another cache file
                // and is not in the current map.
                if (fromUrl == null || fromUrl.length() <= 0 || !inCurrentCache && !cache.contains(fromUrl)) return;
                String toPath = intent.getStringExtra("com.ZalteVia.extra.TO_PATH");
                cache.setStatus(fromUrl, CacheItem.Status.DOWNLOADING);
                // Re-marks the URL as pending, so downloads that were started by another cache
                // file but whose URL is in this map are also counted when they finish.
                addPendingDownload(fromUrl);
                Intent statusIntent = new Intent();
                statusIntent.setAction("com.ZalteVia.AudioCache.broadcast.DOWNLOADING");
                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                statusIntent.putExtra("com.ZalteVia.extra.FROM_URI", fromUrl);
                statusIntent.putExtra("com.ZalteVia.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(statusIntent);
            }
            else if ("com.ZalteVia.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUrl = intent.getStringExtra("com.ZalteVia.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() <= 0) return;
                // Handled in the current map when it was started from this cache or when its URL
                // is also present here; the not-current branch below may run as well.
                if (inCurrentCache || cache.contains(fromUrl))
                {
                    String toPath = intent.getStringExtra("com.ZalteVia.extra.TO_PATH");
                    // A finished download is pinned before its status changes, so listeners
                    // reacting to DOWNLOADED already see it pinned.
                    cache.setPinned(fromUrl, true);
                    cache.setStatus(fromUrl, CacheItem.Status.DOWNLOADED);
                    if (intent.getBooleanExtra("com.ZalteVia.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ZalteVia.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                // it's okay, ignore it
                            }
                        }
                    }
                    // Computed before the URL is removed from the pending set, because isPending
                    // would be false afterwards.
                    boolean onForeground = inCurrentCache || isPending(fromUrl);
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUrl);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUrl, toPath);
                    // Only downloads from this cache or still pending here lower the count. At
                    // zero the cache is saved if changed and the shared notification is removed.
                    if (onForeground)
                    {
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                if (!inCurrentCache)
                {
                    // the download belongs to another cache file, let the updater record it there
                    String toPath = intent.getStringExtra("com.ZalteVia.extra.TO_PATH");
                    // The updater is started only when the cache name, URL and target path are all
                    // non-empty; otherwise the result is not recorded in the other file.
                    if (filename != null && filename.length() > 0 &&
                            fromUrl != null && fromUrl.length() > 0 &&
                            toPath != null && toPath.length() > 0)
                    {
                        Intent updaterIntent = new Intent("com.ZalteVia.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        // The original extras are copied across, including AUTOPLAY and
                        // AUTOPLAY_INTENT, so the updater's SAVED result can run the autoplay for
                        // it.
                        updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.ZalteVia.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.ZalteVia.extra.KEY", fromUrl);
                        updaterIntent.putExtra("com.ZalteVia.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            else if ("com.ZalteVia.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUrl = intent.getStringExtra("com.ZalteVia.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() <= 0 || !inCurrentCache && !cache.contains(fromUrl)) return;
                long progressBytes = intent.getLongExtra("com.ZalteVia.extra.PROGRESS_BYTES", 0L);
                long totalBytes = intent.getLongExtra("com.ZalteVia.extra.TOTAL_BYTES", 0L);
                String toPath = intent.getStringExtra("com.ZalteVia.extra.TO_PATH");
                // Shows only the last path segment. For example, "/data/files/audio/abc.mp3"
                // becomes "abc.mp3". A backslash is tried only when there is no slash, and a path
                // with neither is shown whole.
                String filenameOnly = "";
                if (toPath != null)
                {
                    filenameOnly = toPath;
                    int separatorIndex = filenameOnly.lastIndexOf('/');
                    if (separatorIndex < 0) separatorIndex = filenameOnly.lastIndexOf('\\');
                    if (separatorIndex >= 0) filenameOnly = filenameOnly.substring(separatorIndex + 1);
                }
                // Both byte counts default to 0 when the extras are missing and are cast to int
                // for NotificationCompat's progress range; setProgress takes the maximum first,
                // then the current value.
                Notification notification = getNotificationBuilder()
                        .setContentText(filenameOnly)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();
                // Posting under the foreground notification's id replaces that notification
                // instead of adding a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            else if ("com.ZalteVia.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUrl = intent.getStringExtra("com.ZalteVia.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() <= 0 || !inCurrentCache && !cache.contains(fromUrl)) return;
                // The status is set even for a URL that is not pending, but the count is lowered
                // only for downloads from this cache or still pending here.
                cache.setStatus(fromUrl, CacheItem.Status.CANCELLED);
                if (inCurrentCache || isPending(fromUrl))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUrl);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.ZalteVia.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUrl = intent.getStringExtra("com.ZalteVia.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() <= 0 || !inCurrentCache && !cache.contains(fromUrl)) return;
                // A download error is sent with the downloader's message when it has one, and as
                // the generic error otherwise.
                cache.setStatus(fromUrl, CacheItem.Status.ERROR);
                String errorMessage = intent.getStringExtra("com.ZalteVia.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    broadcastErrorMessage(fromUrl, errorMessage);
                }
                else
                {
                    broadcastError();
                }
                if (inCurrentCache || isPending(fromUrl))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUrl);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads that belong to other cache
     * files. SAVED always announces the download and runs any autoplay intent. SAVED, CANCELLED
     * and ERROR all release pending and foreground bookkeeping, but only for keys still pending
     * here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ZalteVia.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.ZalteVia.extra.KEY");
                if (key == null || key.length() <= 0) return;
                String path = intent.getStringExtra("com.ZalteVia.extra.PATH");
                if (intent.getBooleanExtra("com.ZalteVia.extra.AUTOPLAY", false))
                {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.ZalteVia.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null)
                    {
                        try
                        {
                            autoplayIntent.send();
                        }
                        catch (PendingIntent.CanceledException e)
                        {
                            // it's okay, ignore it
                        }
                    }
                }
                if (isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
                else
                {
                    // Announced even when this service never counted the download, so listeners
                    // learn about it either way.
                    broadcastDownloaded(key, path);
                }
            }
            else if ("com.ZalteVia.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.ZalteVia.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.ZalteVia.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.ZalteVia.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Delegates to contains, while isInCache below delegates to isCached; both return false when
     * no map is open.
     */
    public boolean hasItem(String fromUrl)
    {
        if (cache != null) return cache.contains(fromUrl);
        return false;
    }

    public boolean isInCache(String fromUrl)
    {
        if (cache != null) return cache.isCached(fromUrl);
        return false;
    }

    /**
     * Returns "" rather than null when no map is open; getCacheFileName below does the same.
     */
    public String getCachePath(String cacheKey)
    {
        if (cache != null) return cache.getFilePath(cacheKey);
        return "";
    }

    public String getCacheFileName(String cacheKey)
    {
        if (cache != null) return cache.getFileName(cacheKey);
        return "";
    }

    /**
     * Handles results from AudioCacheSaver and ignores any whose file name is not the current
     * savingFilename. Each matched outcome clears savingFilename and starts the queued load, if
     * any. Only SAVED stamps lastSaveTime, so after a cancel or error the cache still counts as
     * changed and the next saveCurrentCache tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ZalteVia.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.ZalteVia.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    lastSaveTime = System.currentTimeMillis();
                    Intent statusIntent = new Intent();
                    statusIntent.setAction("com.ZalteVia.AudioCache.broadcast.SAVED");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("com.ZalteVia.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(statusIntent);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        // savingFilename is already cleared, so loadFile starts the loader instead
                        // of queuing again. The explicit clear afterwards also covers the case
                        // where loadFile returned early because that name was already loading.
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.ZalteVia.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.ZalteVia.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.ZalteVia.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.ZalteVia.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Used for both cancelled saves and cancelled loads; listeners tell them apart only by the
     * file name.
     */
    void broadcastCancelled(String filename)
    {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.ZalteVia.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.ZalteVia.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Handles results from AudioCacheLoader. A LOADED result either replaces the current map, when
     * the file is still the current one, or takes part in a merge-and-delete. Other outcomes are
     * matched against loadingFilename, except the ones flagged MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ZalteVia.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.ZalteVia.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    if (intent.getBooleanExtra("com.ZalteVia.extra.MERGE_AND_DELETE", false))
                    {
                        // merge the loaded cache into the current one, then drop its file
                        if (filename.equals(currentFilename)) return;
                        // The loaded map is looked up by its own file name, and nothing happens
                        // unless it is registered there.
                        AudioCacheMap newCache = getCache(filename);
                        if (newCache == null) return;
                        newCache.deleteListener = deleteListener;
                        newCache.statusListener = statusListener;
                        if (newCache != cache && cache != null) newCache.mergeFrom(cache);
                        cache = newCache;
                        // The merged map now stands under the current name, while the loaded
                        // file's own entry is removed further down.
                        registerCache(currentFilename, cache);
                        // getFileStreamPath resolves the name inside the app's private files
                        // directory. The delete result is ignored because the not-found flag and
                        // registry removal follow regardless.
                        File destination = getFileStreamPath(filename);
                        final String systemPath = destination.getAbsolutePath();
                        if (destination.exists())
                        {
                            AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.FileDeleteCallback()
                            {
                                @Override
                                public final void onResult(boolean success)
                                {
                                }
                            });
                            deleter.execute(systemPath);
                        }
                        markNotFound(AudioCacheService.this, filename);
                        if (cacheMaps != null) cacheMaps.remove(filename);
                        // Stamped so the next saveCurrentCache writes the merged content under the
                        // current name. loadingFilename is left unchanged in this branch.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                    else
                    {
                        // A normal load is applied only while the file is still the current one; a
                        // result for a file the user has since switched away from is not applied.
                        if (filename.equals(currentFilename))
                        {
                            // Merging here keeps items that were added to the previous map while
                            // the load was running.
                            openCache(filename, true);
                            if (filename.equals(queuedFilename)) queuedFilename = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.ZalteVia.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.ZalteVia.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.ZalteVia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.ZalteVia.extra.FILENAME");
                // For merge-and-delete loads a missing file is only flagged, so wasNotFound
                // reports it from then on, and no error is broadcast.
                if (intent.getBooleanExtra("com.ZalteVia.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.ZalteVia.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.ZalteVia.extra.FILENAME");
                // Errors from merge-and-delete loads are dropped without a broadcast; only errors
                // of the tracked load are reported.
                if (intent.getBooleanExtra("com.ZalteVia.extra.MERGE_AND_DELETE", false)) return;
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.ZalteVia.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalteVia.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a fresh ServiceBinder around this same service, and clients reach the
        // AudioCacheOperations methods through it.
        return new ServiceBinder<>(this);
    }

    /**
     * Prepares everything the other methods rely on: the local broadcast manager, the notification
     * manager and channel, a default map with the status listener attached, and the four
     * receivers. Each receiver is registered only when its field is null. Registering the saver
     * and loader receivers also resets savingFilename and loadingFilename to "".
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Notification channels are needed from Android O on. The id "audio_cache" matches the
            // one used by getNotificationBuilder; the channel has low importance, is hidden on the
            // lock screen, and has no badge, lights or vibration.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map created here is not registered in the static registry, and currentFilename stays
        // "" until a LOAD_CACHE action opens a named cache.
        if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        cache.statusListener = statusListener;
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ZalteVia.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ZalteVia.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ZalteVia.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ZalteVia.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ZalteVia.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ZalteVia.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ZalteVia.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ZalteVia.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            savingFilename = "";
        }
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ZalteVia.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ZalteVia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ZalteVia.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ZalteVia.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ZalteVia.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ZalteVia.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ZalteVia.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered first, so no result arrives during teardown. The save comes after
     * savingFilename has been cleared, so startSaver's duplicate check cannot block it. Listeners
     * are detached last so the map, which may remain in the static registry, no longer calls back
     * into this service.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        if (cache != null)
        {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        // Only the default behaviour runs here; no cache memory is released.
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action and always returns START_NOT_STICKY, so the system does
     * not recreate the service after killing it. START only ensures the service is running, and
     * SET_ITEM does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.ZalteVia.AudioCache.action.START"))
        {
            return START_NOT_STICKY;
        }
        else if (action.equals("com.ZalteVia.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.ZalteVia.extra.FILENAME");
            // An empty name falls back to the current one. With ONLY_IF_CHANGED set and no change
            // since the last save, nothing is saved; without it the save always runs.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) filename = currentFilename;
            if (!intent.getBooleanExtra("com.ZalteVia.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave()) saveFile(filename);
        }
        else if (action.equals("com.ZalteVia.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.ZalteVia.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) filename = currentFilename;
            if (filename == null || filename.length() <= 0) return START_NOT_STICKY;
            // A named load goes through openCache with merge on, so items in the current map are
            // carried into the newly opened one.
            openCache(filename, true);
        }
        else if (action.equals("com.ZalteVia.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.ZalteVia.AudioCache.action.DOWNLOAD"))
        {
            // The result of downloadFile is discarded here; callers learn the outcome only from
            // the broadcasts.
            downloadFile(intent.getStringExtra("com.ZalteVia.extra.FROM_URI"), intent.getBooleanExtra("com.ZalteVia.extra.OVERWRITE", false), intent.getBooleanExtra("com.ZalteVia.extra.AUTOPLAY", false), intent.getParcelableExtra("com.ZalteVia.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.ZalteVia.AudioCache.action.DELETE"))
        {
            // Like downloads, a delete's outcome is reported only through DELETED or ERROR
            // broadcasts, or not at all when deleteFile returns early.
            deleteFile(intent.getStringExtra("com.ZalteVia.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // Only the default behaviour runs here; downloads and saves already started keep running
        // after the task is removed.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes Android call onRebind, rather than onBind, when clients bind again
        // after all have unbound.
        return true;
    }
}

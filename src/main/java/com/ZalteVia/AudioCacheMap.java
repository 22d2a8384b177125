/*
 * Keeps per-URL download state in an access-ordered LinkedHashMap guarded by the object's own
 * lock. Every setter goes through obtain, which adds a missing item at the most recent end and
 * calls trim. trim walks from the least recently used end, removes unpinned items and hands their
 * files to AsyncFileDeleter. Status changes reach statusListener and finished deletions reach
 * deleteListener, neither under the lock. writeTo and readFrom keep the use order, and mergeFrom
 * copies another map's items in.
 */
package com.ZalteVia;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Audio URLs and the files they are cached in, in order of use. The setters make an item that is
 * missing. Past its size the least recently used item that is not pinned goes, and its file is
 * deleted.
 */
public class AudioCacheMap {
    /**
     * With a size of 0, trim keeps only pinned items and the one just added, and there is no
     * delete listener. getDirectory and createFileName read no items, so this shared instance can
     * still compute paths.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface OnItemDeleteListener
    {
        void onItemDeleted(String fromUrl, String path, boolean success);
    }

    /**
     * Public and unguarded; setStatus reads it once into a local, so a change between the null
     * check and the call does no harm.
     */
    public AudioCacheStatusListener statusListener;
    /**
     * Called on the main thread when a deletion started by trim ends; null means nobody is told.
     * readFrom leaves it null.
     */
    public OnItemDeleteListener deleteListener;
    /**
     * The bound trim enforces; pinned items and the newest item can push the map past it.
     */
    private final int size;
    /**
     * The third argument true orders entries by access. get and put move an entry to the end and
     * containsKey does not, so iteration runs from least to most recently used. trim and writeTo
     * depend on that order.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, OnItemDeleteListener deleteListener)
    {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String fromUrl)
    {
        return items.containsKey(fromUrl);
    }

    public synchronized CacheItem getItem(String fromUrl)
    {
        CacheItem item = items.get(fromUrl);
        // An unknown URL gets a fresh detached item and leaves the map unchanged. A known URL
        // returns the stored object itself, so its fields are live, and the get counts as a use.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * True while the URL's download is kept: downloaded items are pinned, and deleting unpins them.
     */
    public synchronized boolean isCached(String fromUrl)
    {
        CacheItem item = items.get(fromUrl);
        return item != null && item.pinned;
    }

    public void setStatus(String fromUrl, CacheItem.Status status)
    {
        boolean changed;
        synchronized (this)
        {
            CacheItem item = items.get(fromUrl);
            // Decided before obtain runs, so a URL not yet stored counts as changed even when the
            // status given is the default READY.
            changed = item == null || item.status != status;
            obtain(fromUrl).status = status;
        }
        AudioCacheStatusListener listener = statusListener;
        // The listener runs after the lock is released, so it may call back into the map.
        if (changed && listener != null) listener.onStatusChanged(fromUrl, status);
    }

    public synchronized void setProgress(String fromUrl, int progress)
    {
        obtain(fromUrl).progress = progress;
    }

    /**
     * Each call takes the lock on its own, so another thread can act between them; the listener
     * already sees the new progress.
     */
    public void setProgressAndStatus(String fromUrl, int progress, CacheItem.Status status)
    {
        setProgress(fromUrl, progress);
        setStatus(fromUrl, status);
    }

    public synchronized void setPinned(String fromUrl, boolean pin)
    {
        obtain(fromUrl).pinned = pin;
    }

    public synchronized void setPath(String fromUrl, String path)
    {
        obtain(fromUrl).path = path;
    }

    public synchronized String getFilePath(String fromUrl)
    {
        CacheItem item = items.get(fromUrl);
        // A missing URL gives an empty string, never null, so getFileName then yields an empty
        // name.
        return item != null ? item.path : "";
    }

    public synchronized String getFileName(String fromUrl)
    {
        return new File(getFilePath(fromUrl)).getName();
    }

    /**
     * The app's cache folder on Android, where java.io.tmpdir points; the map has no Context.
     */
    public String getDirectory()
    {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * The same URL always gets the same path inside getDirectory.
     */
    public String createFileName(String fromUrl)
    {
        // A name-based UUID of the URL's UTF-8 bytes becomes the file name, so no character of the
        // URL reaches the file system.
        return new File(getDirectory(), UUID.nameUUIDFromBytes(fromUrl.getBytes(Charset.forName("UTF-8"))).toString()).getPath();
    }

    /**
     * Copies of the other map's items join this one, and replace those of the same URL.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        LinkedHashMap<String, CacheItem> copy;
        synchronized (other)
        {
            // The other map is copied under its own lock, and that lock is released before this
            // one is taken, so the two locks are never held together.
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet())
            {
                CacheItem from = entry.getValue();
                // A new item for each entry, so later changes to the other map do not reach this
                // one.
                CacheItem item = new CacheItem();
                item.status = from.status;
                item.progress = from.progress;
                item.path = from.path;
                item.pinned = from.pinned;
                // put moves the URL to the most recent end. Merged items bypass setStatus, so
                // statusListener hears nothing of them.
                items.put(entry.getKey(), item);
                // Trimming after each put protects the merged URL but can drop older items of
                // either map when their sum exceeds size.
                trim(entry.getKey());
            }
        }
    }

    /**
     * The file format of a saved cache: the item count, then each item from least to most recently
     * used.
     */
    public synchronized void writeTo(OutputStream stream) throws IOException
    {
        DataOutputStream out = new DataOutputStream(stream);
        // readFrom reads back field for field: the count, then per item URL, path, status name,
        // progress and pinned. writeUTF throws an IOException for strings longer than 65535
        // encoded bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.pinned);
        }
        // Flushed, not closed, because the caller owns the stream; AudioCacheSaver.write closes
        // it.
        out.flush();
    }

    public static AudioCacheMap readFrom(InputStream stream, int size) throws IOException
    {
        DataInputStream in = new DataInputStream(stream);
        AudioCacheMap map = new AudioCacheMap(size, null);
        // A count of zero or less yields an empty map; a stream that ends early throws
        // EOFException.
        for (int count = in.readInt(); count > 0; count--)
        {
            String fromUrl = in.readUTF();
            // Items are added in file order, which restores the use order writeTo saved. obtain
            // trims as it goes, and earlier items already have their paths. So a file with more
            // unpinned items than size loses its oldest ones, and their files are deleted as well.
            CacheItem item = map.obtain(fromUrl);
            item.path = in.readUTF();
            // valueOf throws IllegalArgumentException for a name that is no Status;
            // AudioCacheLoader.read catches it.
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.pinned = in.readBoolean();
        }
        return map;
    }

    /**
     * Callers hold the lock, except readFrom, whose map is still local to it. A new item goes to
     * the most recent end, and trim is given its URL so the new item survives.
     */
    private CacheItem obtain(String fromUrl)
    {
        CacheItem item = items.get(fromUrl);
        if (item == null)
        {
            item = new CacheItem();
            items.put(fromUrl, item);
            trim(fromUrl);
        }
        return item;
    }

    /**
     * Drops least recently used unpinned items, other than the one just added, until the map fits.
     */
    private void trim(String added)
    {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Stops when the map fits or every entry has been seen. If all items but the added one are
        // pinned, the map stays over size: with size 2, pinned a and c plus a new d leave three
        // items.
        while (items.size() > size && iterator.hasNext())
        {
            Map.Entry<String, CacheItem> entry = iterator.next();
            if (entry.getValue().pinned || entry.getKey().equals(added)) continue;
            // Removing through the iterator keeps the iteration valid.
            iterator.remove();
            deleteFile(entry.getKey(), entry.getValue().path);
        }
    }

    private void deleteFile(final String fromUrl, final String path)
    {
        // No deleter starts for an empty path or a missing file, so the delete listener is never
        // called for such items.
        if (path.length() <= 0 || !new File(path).exists()) return;
        new AsyncFileDeleter(new AsyncFileDeleter.FileDeleteCallback()
        {
            @Override
            public final void onResult(boolean success)
            {
                // The listener is read when the deletion ends, not when it starts.
                OnItemDeleteListener listener = deleteListener;
                if (listener != null) listener.onItemDeleted(fromUrl, path, success);
            }
        }).execute(path);
    }
}

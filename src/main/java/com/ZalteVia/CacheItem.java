/*
 * A mutable record of one URL's state; AudioCacheMap sets its fields in place and writes them out
 * one by one.
 */
package com.ZalteVia;

/**
 * One entry of an AudioCacheMap: the state of one audio URL and the file it is cached in.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public int progress;
    /**
     * Starts empty, never null, because writeTo and deleteFile read it without a null check.
     */
    public String path = "";
    public boolean pinned;

    /**
     * An item for a URL that is not in the cache.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}

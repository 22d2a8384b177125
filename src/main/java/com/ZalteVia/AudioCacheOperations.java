/*
 * Calls a bound caller makes after casting ServiceBinder.getService to this type. hasItem is true
 * for any stored URL, but isInCache only for a pinned one, as the test's u1 and u2 show.
 */
package com.ZalteVia;

/**
 * What a caller bound to AudioCacheService can do with its cache.
 */
public interface AudioCacheOperations {
    CacheItem getCacheItem(String fromUrl);
    boolean hasItem(String fromUrl);
    boolean isInCache(String fromUrl);
    String getCachePath(String cacheKey);
    String getCacheFileName(String cacheKey);
    String getCacheDirectory();
    void setPinned(String fromUrl, boolean pin);
    void setStatus(String fromUrl, CacheItem.Status status);
    void setProgress(String fromUrl, int progress);
    void setProgressAndStatus(String fromUrl, int progress, CacheItem.Status status);
    void setStatusListener(AudioCacheStatusListener listener);
}

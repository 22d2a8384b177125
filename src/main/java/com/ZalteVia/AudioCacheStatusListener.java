/*
 * Called by AudioCacheMap.setStatus, after the map's lock is released, when a URL is new or its
 * status differs.
 */
package com.ZalteVia;

public interface AudioCacheStatusListener {
    void onStatusChanged(String fromUrl, CacheItem.Status status);
}

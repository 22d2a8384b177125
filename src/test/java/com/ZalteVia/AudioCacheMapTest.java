/*
 * Tests AudioCacheMap's use order, eviction and copying merge. No item gets a path, so eviction
 * starts no file deletion and no Android thread is needed.
 */
package com.ZalteVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AudioCacheMapTest {
    @Test
    public void useKeepsAnItemAndTheNewestIsNeverDropped()
    {
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setStatus("a", CacheItem.Status.READY);
        map.setStatus("b", CacheItem.Status.READY);
        // get moves a to the end, giving the order b, a. Adding c makes three items in a map of
        // two, and trim drops b, the eldest.
        map.getItem("a");
        map.setStatus("c", CacheItem.Status.READY);
        assertTrue(map.contains("a"));
        assertFalse(map.contains("b"));

        map.setPinned("a", true);
        map.setPinned("c", true);
        // setPinned counts as a use, giving the order a, c, d. a and c are pinned and d is the one
        // just added, so nothing goes and the map holds three items.
        map.setStatus("d", CacheItem.Status.QUEUED);
        assertTrue(map.contains("d"));
        assertTrue(map.contains("a"));
    }

    @Test
    public void mergedItemsReplaceThoseOfTheSameUrlAsCopies()
    {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus("a", CacheItem.Status.ERROR);
        map.setStatus("kept", CacheItem.Status.READY);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setProgressAndStatus("a", 100, CacheItem.Status.DOWNLOADED);
        map.mergeFrom(other);
        // A change to other after the merge must not reach map, since mergeFrom copied the items.
        other.setStatus("a", CacheItem.Status.CANCELLED);

        assertEquals(CacheItem.Status.DOWNLOADED, map.getItem("a").status);
        assertEquals(100, map.getItem("a").progress);
        assertTrue(map.contains("kept"));
    }
}

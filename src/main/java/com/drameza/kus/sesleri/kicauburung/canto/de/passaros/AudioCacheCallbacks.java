package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

/**
 * The callbacks of the audio cache.
 */
public interface AudioCacheCallbacks
{
    /**
     * Told of every change of an entry's status in an AudioCacheMap.
     */
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}

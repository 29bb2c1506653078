package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

/**
 * One entry of an AudioCacheMap: the download status of a URL, its progress, whether its file is
 * downloaded, and the name of that file inside the cache directory.
 */
public class CacheItem
{
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public Status status = Status.READY;

    public int progress;

    public boolean downloaded;

    public String filename = "";

    /**
     * A blank item, READY and not downloaded, for a key that has no entry.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}

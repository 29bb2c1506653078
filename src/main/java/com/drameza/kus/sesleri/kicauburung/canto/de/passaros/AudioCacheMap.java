package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries by key (the URL of the audio). The files live in the cache directory under
 * the filename of their entry. A map is kept in a file of the app's files dir as one JSON object
 * with an object per key.
 */
public class AudioCacheMap
{
    public interface FileDeleteListener
    {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public AudioCacheCallbacks.StatusListener statusListener;

    public FileDeleteListener deleteListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(FileDeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    private CacheItem getOrCreate(String key)
    {
        CacheItem item = items.get(key);
        if(item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * This returns a blank item for a key without an entry.
     */
    public CacheItem getItem(String key)
    {
        CacheItem item = (key != null ? items.get(key) : null);
        return (item != null ? item : CacheItem.empty());
    }

    public boolean hasEntry(String key)
    {
        return key != null && items.containsKey(key);
    }

    public boolean isCached(String key)
    {
        return getItem(key).downloaded;
    }

    public CacheItem.Status getStatus(String key)
    {
        return getItem(key).status;
    }

    /**
     * The entry is created if needed. The statusListener is told only of an actual change.
     */
    public void setStatus(String key, CacheItem.Status status)
    {
        CacheItem item = getOrCreate(key);
        if(item.status != status)
        {
            item.status = status;
            if(statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    }

    public void setProgress(String key, int progress)
    {
        getOrCreate(key).progress = progress;
    }

    public void setDownloaded(String key, boolean downloaded)
    {
        getOrCreate(key).downloaded = downloaded;
    }

    /**
     * A file the entry named before is deleted once the entry names another, and the
     * deleteListener is told the outcome.
     */
    public void setFilename(String key, String filename)
    {
        CacheItem item = getOrCreate(key);
        if(filename.equals(item.filename))
            return;
        String oldPath = getFilePath(key);
        item.filename = filename;
        if(oldPath.length() > 0 && new File(oldPath).exists())
        {
            boolean deleted = new File(oldPath).delete();
            if(deleteListener != null)
                deleteListener.onFileDeleted(key, oldPath, deleted);
        }
    }

    /**
     * The directory of the cached files: "audio" in java.io.tmpdir, which Android sets to the
     * app's cache directory when it starts the app.
     */
    public String getCacheDirectory()
    {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
    }

    /**
     * This returns "" for a key without an entry or a filename.
     */
    public String getFilePath(String key)
    {
        CacheItem item = (key != null ? items.get(key) : null);
        if(item == null || item.filename == null || item.filename.length() == 0)
            return "";
        return new File(getCacheDirectory(), item.filename).getAbsolutePath();
    }

    /**
     * The last segment of the URL behind a hash of the whole URL, made unique among the files of
     * the cache directory and the other entries, e.g. "1a2b3c_song.mp3".
     */
    public String createFilename(String key)
    {
        String name = Uri.parse(key).getLastPathSegment();
        if(name == null || name.length() == 0)
            name = "audio";
        name = Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        String filename = name;
        for(int i = 1; new File(getCacheDirectory(), filename).exists() || isNamedByOther(key, filename); i++)
            filename = i + "_" + name;
        return filename;
    }

    private boolean isNamedByOther(String key, String filename)
    {
        for(Map.Entry<String, CacheItem> entry : items.entrySet())
            if(!entry.getKey().equals(key) && filename.equals(entry.getValue().filename))
                return true;
        return false;
    }

    /**
     * This map takes in the entries of the other map, except where its own entry is cached.
     */
    public void merge(AudioCacheMap other)
    {
        for(Map.Entry<String, CacheItem> entry : other.items.entrySet())
            if(!isCached(entry.getKey()))
                items.put(entry.getKey(), entry.getValue());
    }

    /**
     * Reads the map kept in the named file of the files dir. A missing file gives
     * FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException
    {
        FileInputStream in = context.openFileInput(filename);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            while((count = in.read(buffer)) != -1)
                bytes.write(buffer, 0, count);
        }
        finally
        {
            in.close();
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();
        while(keys.hasNext())
        {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.progress = entry.getInt("progress");
            item.downloaded = entry.getBoolean("downloaded");
            item.filename = entry.getString("filename");
            map.items.put(key, item);
        }
        return map;
    }

    /**
     * Writes the map to the named file of the files dir.
     */
    void write(Context context, String filename) throws IOException, JSONException
    {
        JSONObject json = new JSONObject();
        for(Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("status", item.status.name());
            object.put("progress", item.progress);
            object.put("downloaded", item.downloaded);
            object.put("filename", item.filename);
            json.put(entry.getKey(), object);
        }
        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try
        {
            out.write(json.toString().getBytes("UTF-8"));
        }
        finally
        {
            out.close();
        }
    }
}

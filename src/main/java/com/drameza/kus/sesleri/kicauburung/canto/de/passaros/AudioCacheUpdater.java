package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a download finished for a cache file other than the current one: the entry KEY of the
 * map of AUDIO_CACHE_FILENAME (the registered one, else the one in the file, else a new one) is
 * marked downloaded to PATH, and the map is written to that file. SAVED or ERROR is reported with
 * all the extras of the intent. Started with startForegroundService, it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String PREFIX = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.";

    static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";

    static final String BROADCAST_SAVED = PREFIX + "AudioCacheUpdater.broadcast.SAVED";

    static final String BROADCAST_ERROR = PREFIX + "AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";

    private static final String EXTRA_KEY = PREFIX + "extra.KEY";

    private static final String EXTRA_PATH = PREFIX + "extra.PATH";

    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater()
    {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = BROADCAST_ERROR;
        if(filename != null && filename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0)
            try
            {
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if(map == null)
                    map = (getFileStreamPath(filename).exists()
                            ? AudioCacheMap.read(this, filename) : new AudioCacheMap(null));
                map.setFilename(key, new File(path).getName());
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.write(this, filename);
                result = BROADCAST_SAVED;
            }
            catch (IOException | JSONException | IllegalArgumentException ex)
            {
            }
        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}

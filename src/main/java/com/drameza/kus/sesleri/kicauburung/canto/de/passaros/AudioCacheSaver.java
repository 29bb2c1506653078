package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCache) to that file of the
 * files dir and reports SAVED or ERROR with FILENAME. Started with startForegroundService, it
 * runs in the foreground.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String PREFIX = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.";

    static final String BROADCAST_SAVED = PREFIX + "AudioCacheSaver.broadcast.SAVED";

    static final String BROADCAST_ERROR = PREFIX + "AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver()
    {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(NOTIFICATION_ID, notification(this));
    }

    /**
     * The notification of the cache services started in the foreground, on the channel
     * AudioCacheService creates.
     */
    static Notification notification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = BROADCAST_ERROR;
        if(map != null)
            try
            {
                map.write(this, filename);
                result = BROADCAST_SAVED;
            }
            catch (IOException | JSONException ex)
            {
            }
        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}

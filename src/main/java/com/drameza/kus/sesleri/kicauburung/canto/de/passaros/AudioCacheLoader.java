/*
 * Runs on the IntentService worker thread, one intent at a time; the map read from the file
 * reaches the registry only once it has been fully parsed.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Reads the cache map kept in the file FILENAME of the files dir, registers it under that name
 * with AudioCacheService.registerCache and reports LOADED, FILE_NOT_FOUND or ERROR. The reports
 * carry FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String PREFIX = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.";

    static final String BROADCAST_LOADED = PREFIX + "AudioCacheLoader.broadcast.LOADED";

    static final String BROADCAST_FILE_NOT_FOUND = PREFIX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND";

    static final String BROADCAST_ERROR = PREFIX + "AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // No report is sent for a null intent.
        if(intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // A missing or empty FILENAME is reported as ERROR without touching the files dir.
        if(filename == null || filename.length() == 0)
            result = BROADCAST_ERROR;
        else if(!getFileStreamPath(filename).exists())
            result = BROADCAST_FILE_NOT_FOUND;
        else
            try
            {
                // A malformed entry, such as an unknown status name rejected by valueOf, throws
                // and leaves nothing registered.
                AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
                result = BROADCAST_LOADED;
            }
            catch (IOException | JSONException | IllegalArgumentException ex)
            {
                result = BROADCAST_ERROR;
            }
        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME is echoed even when null, so the listener can tell which load the report
        // belongs to.
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        // The flag is only passed back to the listener and defaults to false; it does not change
        // what this service does.
        resultIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}

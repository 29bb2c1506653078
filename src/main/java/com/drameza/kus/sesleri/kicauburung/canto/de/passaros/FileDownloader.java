/*
 * Cancellation works across two threads. onStartCommand runs on the main thread and records the
 * CANCEL time per key at once, while onHandleIntent works through the queue on the worker thread
 * and checks that time before connecting and again after every read. A download is matched to a
 * cancel by its FROM_URI and TIMESTAMP extras. The helpers result and broadcastError build every
 * report from the download intent, so listeners get its extras back.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's one HTTP download routine. Each intent downloads FROM_URI into TO_PATH on the worker
 * thread, one at a time, and reports DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR
 * as local broadcasts that carry all the extras of the intent. A CANCEL intent is taken on the
 * main thread as it arrives, and cancels the downloads of its key queued before it.
 */
public class FileDownloader extends IntentService
{
    private static final String PREFIX = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.";

    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";

    static final String BROADCAST_DOWNLOADING = PREFIX + "FileDownloader.broadcast.DOWNLOADING";

    static final String BROADCAST_PROGRESS = PREFIX + "FileDownloader.broadcast.PROGRESS";

    static final String BROADCAST_DOWNLOADED = PREFIX + "FileDownloader.broadcast.DOWNLOADED";

    static final String BROADCAST_CANCELLED = PREFIX + "FileDownloader.broadcast.CANCELLED";

    static final String BROADCAST_ERROR = PREFIX + "FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";

    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";

    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";

    private static final String EXTRA_OVERWRITE = PREFIX + "extra.OVERWRITE";

    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";

    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";

    private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";

    private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";

    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * PROGRESS is sent at most twice a second, plus once when the byte count reaches a known
     * total.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * The time of the latest CANCEL by key. A download is cancelled when it was queued at or
     * before that time.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * Set in onCreate; every broadcast goes through it, so reports stay inside the app.
     */
    private LocalBroadcastManager localBroadcast;

    public FileDownloader()
    {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Handled here rather than in onHandleIntent, because the worker is busy with the running
        // download and would only see the CANCEL after it.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            // Without a TIMESTAMP the cancel takes the current time, so it covers every download
            // of the key stamped up to now.
            if(key != null)
                cancelTimes.put(key, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // A CANCEL is queued too, so that the worker stops the service once it is the last intent.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String key, long timestamp)
    {
        Long cancelTime = cancelTimes.get(key);
        // E.g. a CANCEL at 1000 stops downloads stamped 1000 or earlier, but not one stamped 1001;
        // a download sent without a TIMESTAMP counts as 0 and is stopped by any cancel of its key.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcast(String action, Intent download)
    {
        localBroadcast.sendBroadcast(result(action, download));
    }

    private Intent result(String action, Intent download)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all extras lets a listener find FROM_URI, TO_PATH and TIMESTAMP in every report.
        intent.putExtras(download);
        return intent;
    }

    private void broadcastError(Intent download, String message)
    {
        Intent intent = result(BROADCAST_ERROR, download);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        localBroadcast.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A CANCEL only reaches here to keep the queue going; its work was done in onStartCommand.
        if(intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String key = intent.getStringExtra(EXTRA_FROM_URI);
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        if(key == null || key.length() == 0 || path == null || path.length() == 0)
        {
            broadcastError(intent, "Nothing to download");
            return;
        }
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // A download cancelled while it waited in the queue is reported without connecting.
        if(isCancelled(key, timestamp))
        {
            broadcast(BROADCAST_CANCELLED, intent);
            return;
        }
        File file = new File(path);
        // Unless OVERWRITE is set to true, an existing file is never replaced.
        if(!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && file.exists())
        {
            broadcastError(intent, "File exists: " + path);
            return;
        }
        // DOWNLOADING is sent only after the request has passed the checks above.
        broadcast(BROADCAST_DOWNLOADING, intent);
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(key).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if(accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Only 200 counts as success; a 206 or any other code is reported as ERROR with the
            // status line.
            if(code != HttpURLConnection.HTTP_OK)
            {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + key);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if(type != null && unacceptable != null)
            {
                // The parameters are cut off, e.g. "audio/mpeg; charset=UTF-8" is compared as
                // "audio/mpeg", ignoring case.
                String mimeType = type.split(";")[0].trim();
                for(String refused : unacceptable)
                    if(refused.equalsIgnoreCase(mimeType))
                    {
                        broadcastError(intent, "Unacceptable type " + mimeType + ": " + key);
                        return;
                    }
            }
            if(!download(intent, connection, file, key, timestamp))
            {
                // The part already written is removed, so no truncated file is left at TO_PATH.
                file.delete();
                broadcast(BROADCAST_CANCELLED, intent);
                return;
            }
            broadcast(BROADCAST_DOWNLOADED, intent);
        }
        catch (IOException ex)
        {
            // Removes whatever was written before the I/O failure.
            file.delete();
            broadcastError(intent, ex.toString());
        }
        finally
        {
            if(connection != null)
                connection.disconnect();
        }
    }

    /**
     * Copies the body into the file, sending PROGRESS at most every PROGRESS_INTERVAL_MILLIS and
     * when the last byte is in. This returns false once a CANCEL for the download has arrived.
     */
    private boolean download(Intent intent, HttpURLConnection connection, File file, String key,
                             long timestamp) throws IOException
    {
        // -1 when the server sends no length; then bytes never equals total and TOTAL_BYTES is
        // sent as 0.
        long total = connection.getContentLength();
        long bytes = 0;
        long lastProgress = 0;
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            while((count = in.read(buffer)) != -1)
            {
                // Checked after each read and before writing, so the chunk read after a cancel is
                // dropped.
                if(isCancelled(key, timestamp))
                    return false;
                out.write(buffer, 0, count);
                bytes += count;
                long now = System.currentTimeMillis();
                // lastProgress starts at 0, so the first chunk always sends PROGRESS; with a total
                // of 20000 bytes, the chunk that brings bytes to 20000 sends one too.
                if(bytes == total || now - lastProgress >= PROGRESS_INTERVAL_MILLIS)
                {
                    lastProgress = now;
                    Intent progress = result(BROADCAST_PROGRESS, intent);
                    progress.putExtra(EXTRA_PROGRESS_BYTES, bytes);
                    progress.putExtra(EXTRA_TOTAL_BYTES, Math.max(total, 0));
                    localBroadcast.sendBroadcast(progress);
                }
            }
        }
        finally
        {
            // Both streams are closed on every exit, including the early return on cancel.
            out.close();
            in.close();
        }
        return true;
    }
}

/*
 * Keeps an in-memory audio cache map for one named cache file and drives separate worker services
 * for downloading, saving, loading and updating cache files. Commands arrive through
 * onStartCommand or direct calls from bound clients. Results come back as local broadcasts to four
 * inner receivers, which update the held map, the pending set and the download count, then
 * re-broadcast AudioCache events. A static registry keeps maps by file name, so they survive
 * switching files. Saves and loads are tracked by name so stale results are ignored, and
 * activeDownloads decides when the foreground notification is removed and the map saved.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheCallbacks
{
    /**
     * Name of the SharedPreferences file. markNotFound and mergeAndDelete both open it, so they
     * read and write the same flags.
     */
    private static final String PREF_FILENAME = "AudioCacheService";

    /**
     * Prefix of per-file boolean flags. For example, "notfound_" plus the cache file name is set
     * true once a merge-and-delete has consumed that file or found it missing.
     */
    private static final String PREF_NOT_FOUND_PREFIX = "notfound_";

    /**
     * Name of the cache file whose map is held in cache. It is empty until setCurrentFile or
     * loadCache sets it. Downloads are tagged with it, and receivers compare results against it to
     * decide whether they apply to the held map.
     */
    private String currentFile = "";

    /**
     * A name waiting to be loaded. It is loaded and cleared when the saver reports SAVED,
     * CANCELLED or ERROR. loadFile also clears it when it starts loading that same name.
     */
    private String queuedFile = "";

    /**
     * Stamped in milliseconds on every status change of the held map and after each load or merge.
     * hasChangedSinceSave compares it with lastSaveTime.
     */
    private long lastChangeTime;

    /**
     * Stamped only when the saver confirms SAVED for savingFile. A save that is cancelled or fails
     * leaves it unchanged, so the map still counts as changed.
     */
    private long lastSaveTime;

    /**
     * Name of the file a save was last started for. saveCache refuses to start a second save for
     * the same name while it is set. Saver results for any other name are ignored. It is reset to
     * empty on each matching result.
     */
    private String savingFile;

    /**
     * Name of the file a load was last started for. loadFile drops a repeat request for the same
     * name. CANCELLED, FILE_NOT_FOUND and ERROR results act only when they match it.
     */
    private String loadingFile;

    private NotificationManager notificationManager;

    /**
     * Built lazily by getNotificationBuilder and reused. Progress updates therefore change text
     * and progress on one shared builder instead of creating new notifications.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of downloads holding the foreground notification. queueDownload raises it, and each
     * path that ends a download lowers it. Every release clamps it at zero and, on reaching zero,
     * saves if changed and stops the foreground state.
     */
    private int activeDownloads;

    /**
     * Keys of downloads started and not yet finished. isPending checks it so the same key is not
     * queued twice. It is set to null whenever it empties, so null means nothing is pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Map of the current cache file. It is replaced by loadCache and by the merge-and-delete path,
     * and set to null in onDestroy. For that reason the public accessors check it for null.
     */
    AudioCacheMap cache;

    /**
     * Obtained in onCreate and used for every send and every receiver registration. It is
     * therefore not available before onCreate runs.
     */
    LocalBroadcastManager localBroadcast;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Optional extra listener. serviceListener calls it after the STATUS_CHANGE broadcast has been
     * sent. It may stay null.
     */
    private AudioCacheCallbacks.StatusListener statusListener;

    /**
     * Static registry of maps keyed by cache file name, shared by every instance in the process.
     * registerCache creates it lazily as a ConcurrentHashMap. getCache returns null before the
     * first registration.
     */
    private static Map<String, AudioCacheMap> cacheMap;

    /**
     * Gives the service a map before onCreate runs. onCreate keeps this map unless it is null or
     * the shared EMPTY instance, but only onCreate attaches serviceListener to it.
     */
    public AudioCacheService()
    {
        currentFile = "";
        queuedFile = "";
        lastChangeTime = 0;
        lastSaveTime = 0;
        cache = new AudioCacheMap(mapListener);
    }

    /**
     * Reports the outcome of a map's own file deletions. Every map adopted as cache through
     * loadCache or the merge-and-delete path gets this listener.
     */
    private AudioCacheMap.FileDeleteListener mapListener
            = new AudioCacheMap.FileDeleteListener ()
    {
        // A successful deletion sends DELETED with the key and path. A failed one sends ERROR with
        // a localized message that names the path.
        public void onFileDeleted(final String key, final String path, boolean deleted)
        {
            if (deleted)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path) );
        }
    };

    /**
     * Attached to whichever map is held as cache. Each status change stamps lastChangeTime, which
     * makes hasChangedSinceSave true and so lets saveIfChanged write the map later. It then
     * broadcasts the change and forwards it to statusListener.
     */
    private StatusListener serviceListener = new AudioCacheCallbacks.StatusListener()
    {
        public void onStatusChanged(String key, CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum name string, together with the key under the FILE
            // extra.
            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.STATUS", status.name());
            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.FILE", key);
            localBroadcast.sendBroadcast(intent);
            if(statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Registers a map under a cache file name. A null or empty key is ignored, a null map removes
     * the entry, and a new map for an existing key replaces the earlier one.
     */
    public static void registerCache(String key, AudioCacheMap map)
    {
        if(key != null && key.length() > 0)
        {
            if(cacheMap == null)
                cacheMap = new ConcurrentHashMap<>();
            if(cacheMap != null)
            {
                if(map != null)
                    cacheMap.put(key, map);
                else
                    cacheMap.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any registration, or when nothing is registered
     * under the key.
     */
    public static AudioCacheMap getCache(String key)
    {
        if(key != null && key.length() > 0 && cacheMap != null)
            return cacheMap.get(key);
        return null;
    }

    /**
     * Binds the service with the activity that its binding to
     * @param intent Intent
     * @return IBinder
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a binder built around this instance, so clients call the public
        // methods directly rather than through intents.
        return new LocalServiceBinder<AudioCacheService>(this);
    }

    /**
     * Sets up the broadcast manager, the notification channel and the held map, then registers one
     * receiver per worker. Receivers are registered here and unregistered in onDestroy, so they
     * live exactly as long as the service.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 on, a notification needs a channel. "audio_cache" is the same id that
        // getNotificationBuilder uses. The channel is low importance, hidden on the lock screen,
        // and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        if(cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(mapListener);
        // Status changes are broadcast only once serviceListener is attached. The constructor does
        // not attach it.
        cache.statusListener = serviceListener;
        if(downloaderReceiver == null)
        {
            // Listens for all five FileDownloader results: DOWNLOADED, DOWNLOADING, PROGRESS,
            // CANCELLED and ERROR.
            IntentFilter filter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                localBroadcast.registerReceiver(downloaderReceiver, filter);
        }
        if(saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // Starting empty means no save counts as running, so the first saveCache for any
                // real name goes through.
                savingFile = "";
            }
        }
        if(loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                // Likewise, no load counts as running after creation.
                loadingFile = "";
            }
        }
        if(updaterReceiver == null)
        {
            // Listens for AudioCacheUpdater results. The updater is started only for downloads
            // tagged with a cache file other than the current one.
            IntentFilter filter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
                localBroadcast.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Unregisters the receivers first, so no worker result reaches a map that is about to be
     * dropped. It then saves if changed and detaches the listeners. Because the saver receiver is
     * already gone, this instance never sees the result of that last save.
     */
    @Override
    public void onDestroy()
    {
        if(downloaderReceiver != null)
        {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null)
        {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if(loaderReceiver != null)
        {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if(updaterReceiver != null)
        {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after savingFile has been reset to empty, so a save already in flight for the
        // current file cannot block this one.
        saveIfChanged();
        if(cache != null)
        {
            // The map may still be reachable through the static registry, so its listeners are
            // cleared to stop it calling back into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent pIntent, int flags, int startID)
    {
        // The action is read without a null check, so every start intent must carry one.
        String action = pIntent.getAction();

        // START and SET_ITEM only bring the service up. Neither does anything further.
        if(action.equals("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioCache.action.START"))
        {

        }
        else if(action.equals("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioCache.action.SAVE_CACHE"))
        {
            // A missing or empty FILENAME falls back to currentFile. If both are empty, saveCache
            // ignores the request.
            String key = pIntent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.FILENAME");
            if((key == null || key.length() == 0)
                    && currentFile != null && currentFile.length() > 0)
                key = currentFile;
            // With ONLY_IF_CHANGED true, the save runs only when a change is newer than the last
            // confirmed save. When it is absent or false, the save always runs.
            if(!pIntent.getBooleanExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.ONLY_IF_CHANGED", false)
                    || hasChangedSinceSave())
                saveFile(key);
        }
        else if(action.equals("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioCache.action.LOAD_CACHE"))
        {
            String key = pIntent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.FILENAME");
            if((key == null || key.length() == 0)
                    && currentFile != null && currentFile.length() > 0)
                key = currentFile;
            // load cache from storage
            loadFile(key);
        }
        else if(action.equals("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioCache.action.SET_ITEM"))
        {

        }
        else if(action.equals("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioCache.action.DOWNLOAD"))
        {
            // FROM_URI is used as the cache key. OVERWRITE and AUTOPLAY default to false. The
            // optional PendingIntent is forwarded and fired after a successful download when
            // autoplay is set.
            String key = pIntent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.FROM_URI");
            boolean overwrite = pIntent.getBooleanExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.OVERWRITE", false);
            boolean autoplay = pIntent.getBooleanExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.AUTOPLAY", false);
            PendingIntent audioPlayIntent = pIntent.getParcelableExtra(
                    "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.AUTOPLAY_INTENT");
            queueDownload(key, overwrite, autoplay, audioPlayIntent);
        }
        else if(action.equals("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioCache.action.DELETE"))
        {
            // DELETE also uses FROM_URI as the key. The boolean result of deleteCachedFile is
            // dropped.
            String key = pIntent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.FROM_URI");
            deleteCachedFile(key);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start requests are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Unbinds the service
     * @param intent Intent
     * @return boolean
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes later binds arrive through onRebind instead of onBind.
        return true;
    }

    /**
     * These three setters pass straight to the held map. They do nothing once onDestroy has set
     * cache to null.
     */
    public final void setStatus(String key, CacheItem.Status status)
    {
        if(cache != null)
            cache.setStatus(key, status);
    }

    public final void setProgress(String key, int progress)
    {
        if(cache != null)
            cache.setProgress(key, progress);
    }

    public final void setDownloaded(String key, boolean downloaded)
    {
        if(cache != null)
            cache.setDownloaded(key, downloaded);
    }

    /**
     * Switches the held map to another cache file. The same name does nothing, and an empty name
     * is ignored. With no previous file, as in "" to "a", the entries already held are kept and
     * merged. When switching from "a" to "b", the map for "a" is registered and saved, then "b" is
     * loaded fresh or taken from the registry. The name must not be null.
     */
    public final void setCurrentFile(String filename)
    {
        if(filename.length() > 0)
        {
            if(cache != null)
            {
                if(filename.equals(currentFile))
                    return;
                if(currentFile != null && currentFile.length() > 0)
                {
                    // Keeps the outgoing map reachable under its own name after cache is replaced.
                    // The save is started before the switch.
                    registerCache(currentFile, cache);
                    saveFile(currentFile);
                }
                else
                {
                    // With no previous file, useExisting keeps the entries gathered so far instead
                    // of discarding them.
                    loadCache(filename, true);
                    return;
                }
            }
            // Also reached when cache is null, in which case there is nothing to register or save
            // first.
            loadCache(filename, false);
        }
    }

    /**
     * Asks the loader to read another cache file flagged MERGE_AND_DELETE. The LOADED handler then
     * merges it with the held map, adopts it under currentFile, deletes the file and sets its
     * not-found flag. A name already flagged, or equal to currentFile, is skipped. The key must
     * not be null.
     */
    public final void mergeAndDelete(String key)
    {
        if(key.length() > 0)
        {
            if(key.length() > 0)
            {
                boolean notFound = false;
                SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
                if(prefs != null)
                    notFound = prefs.getBoolean(PREF_NOT_FOUND_PREFIX + key, false);
                if(notFound)
                    return;
            }
            if(!key.equals(currentFile))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.FILENAME", key);
                intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Sets the not-found flag for one cache file name, ignoring a null or empty name. apply()
     * writes it asynchronously, and nothing in this class clears it.
     */
    private static void markNotFound(Context context, String filename)
    {
        if(filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putBoolean(PREF_NOT_FOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the current file only when a change is newer than the last confirmed save. With
     * lastChangeTime 5000 and lastSaveTime 4000, a save starts. Once SAVED arrives at 6000, no
     * further save runs until the next change.
     */
    private void saveIfChanged()
    {
        if(hasChangedSinceSave())
        {
            saveCache(currentFile, cache);
        }
    }

    /**
     * A null or empty name, a null map, or a save already running under the same name is ignored.
     * The map is registered so it can be found by name. savingFile is set before starting, so a
     * second call is dropped. Starting a save for a different name replaces savingFile, and the
     * earlier file's result is then ignored.
     */
    private void saveCache(String filename, AudioCacheMap map)
    {
        if(filename != null && filename.length() > 0 && map != null)
            if(!filename.equals(savingFile))
            {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, map);
                intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.FILENAME", filename);
                savingFile = filename;
                // ContextCompat uses startForegroundService on API 26 and later, and plain
                // startService before that.
                ContextCompat.startForegroundService(this, intent);
            }
    }

    private void saveFile(String key)
    {
        saveCache(key, cache);
    }

    /**
     * The comparison is strict, so equal timestamps count as unchanged.
     */
    private boolean hasChangedSinceSave()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Title, icon, category and ongoing state are fixed once. setOnlyAlertOnce stops later
     * progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * If nothing is registered under the key, a new empty map (with useExisting, the map held) is
     * registered at once and the loader is started. The loader's LOADED result calls this method
     * again, and that call then finds the registered map. With useExisting, the map held before
     * the call is passed to merge on the target map. currentFile is set in both cases.
     */
    private void loadCache(String key, boolean useExisting)
    {
        AudioCacheMap map = getCache(key);
        if(map == null)
        {
            // Without useExisting, a fresh empty map stands in until the loader delivers. With it,
            // the entries already held are registered under the new name.
            if(!useExisting || cache == null)
                cache = new AudioCacheMap(mapListener);
            cache.statusListener = serviceListener;
            registerCache(key, cache);
            // LOADED for this key calls loadCache again, and that call finds the map registered
            // here or by the loader.
            loadFile(key);
        }
        else
        {
            map.deleteListener = mapListener;
            map.statusListener = serviceListener;
            // A merge happens only when the registered map differs from the held one. With
            // useExisting false, the held map is dropped without merging.
            if(useExisting && cache != null && map != cache)
                map.merge(cache);
            cache = map;
        }
        currentFile = key;
    }

    /**
     * loadingFile is recorded before the loader starts, so a repeat request for the same name is
     * dropped and results for other names are ignored. Starting a load for a different name
     * replaces loadingFile. A matching queuedFile is cleared, since it is now being loaded.
     */
    final void loadFile(String key)
    {
        if(key != null && key.length() > 0)
            if(!key.equals(loadingFile))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.FILENAME", key);
                loadingFile = key;
                startService(intent);
                if(key.equals(queuedFile))
                    queuedFile = "";
            }
    }

    /**
     * Creates the set on first use. Adding a key that is already present changes nothing.
     */
    private void addPendingDownload(String key)
    {
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Tolerates a null key and a null set, returning false for both.
     */
    final boolean isPending(String key)
    {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * A plain download with no overwrite, no autoplay and no play intent.
     */
    public final boolean downloadFile(String uri)
    {
        return queueDownload(uri, false, false, null);
    }

    /**
     * A key that is already pending returns true at once with no other effect. Otherwise the
     * foreground notification is posted and activeDownloads is raised before any other check. The
     * result is true when the file is already cached on disk or a download was started. It is
     * false for a null cache, an empty key or no network. Where no download is started, the count
     * is released again before returning.
     */
    public final boolean queueDownload(String key, boolean overwrite, boolean autoplay,
                                 PendingIntent audioPlayIntent)
    {
        if(isPending(key))
            return true;
        // The notification is posted and the count raised before any validation. Every early exit
        // below therefore has to release the count again.
        Notification notification = getNotificationBuilder().setContentText("").build();
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
        if(cache != null && key != null && key.length() > 0)
        {
            // A cached entry is trusted only if its file still exists on disk. A missing file
            // falls through and is downloaded again.
            if(!overwrite && cache.isCached(key))
            {
                String path = cache.getFilePath(key);
                // check if it still exists
                if(new File(path).exists())
                {
                    // Marks the entry READY, then tells listeners the download was not needed.
                    cache.setStatus(key, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.FROM_URI", key);
                    intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.TO_PATH", path);
                    localBroadcast.sendBroadcast(intent);
                    // If the count was 0 before this call, it goes 1 then 0, so the map is saved
                    // if changed and the notification removed. If another download was running,
                    // the count goes 2 then 1 and the notification stays.
                    if(--activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return true;
                }
            }
            // When no network is reported, nothing is queued and the count is released at the end.
            if(NetworkUtil.isAvailable())
            {
                cache.setStatus(key, CacheItem.Status.QUEUED);
                // Creates the cache directory if it is absent, so the downloader can write to
                // TO_PATH.
                File file = new File(cache.getCacheDirectory());
                file.mkdirs();
                // A new file name is stored for the key before getFilePath is read for TO_PATH
                // below.
                String filename = cache.createFilename(key);
                cache.setFilename(key, filename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.FROM_URI", key);
                intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.TO_PATH", cache.getFilePath(key));
                intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.AUTOPLAY", autoplay);
                // The request is tagged with the current cache file. FileDownloaderReceiver uses
                // the tag to decide whether the result belongs to the map still held.
                intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.TIMESTAMP", System.currentTimeMillis());
                if(audioPlayIntent != null)
                    intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.AUTOPLAY_INTENT", audioPlayIntent);
                // The downloader always receives OVERWRITE false. The overwrite argument only
                // decides whether the cached-file shortcut above is taken.
                intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.OVERWRITE", false);
                ArrayList<String> types = new ArrayList<String> ();
                types.add("text/html");
                intent.putStringArrayListExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.UNACCEPTABLE_MIME_TYPES", types);
                startService(intent);
                // The key becomes pending only after the start. The raised count stays until a
                // receiver releases it.
                addPendingDownload(key);
                return true;
            }
        }
        if(--activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return false;
    }

    /**
     * Acts only on QUEUED or DOWNLOADING entries; any other status is ignored. The count is not
     * touched here, because it is released when the downloader's CANCELLED result arrives.
     */
    public final void cancelDownload(String key)
    {
        if(cache != null && key != null && key.length() > 0)
        {
            CacheItem.Status status = cache.getStatus(key);
            if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
            {
                Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.FROM_URI", key);
                intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the network is available and the key is cached, even when the path is
     * empty or the file is already missing. Deletion of an existing file runs asynchronously.
     * Success clears the downloaded flag, sets READY and broadcasts DELETED, while failure
     * broadcasts ERROR. A missing file only resets the flags, with no broadcast. It returns false
     * offline or without a cache.
     */
    public final boolean deleteCachedFile(final String key)
    {
        if(cache != null && key != null && key.length() > 0)
        {
            if(NetworkUtil.isAvailable())
            {
                if(cache.isCached(key))
                {
                    final String path = cache.getFilePath(key);
                    if(path != null && path.length() > 0)
                    {
                        // check if file exists
                        if(new File(path).exists())
                        {
                            // delete the file
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                            {
                                public void onComplete(boolean success)
                                {
                                    if(success)
                                    {
                                        cache.setDownloaded(key, false);
                                        cache.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, path);
                                    }
                                    else
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path) );
                                }
                            });
                            task.execute(new String[]{path});
                        }
                        else
                        {
                            cache.setDownloaded(key, false);
                            cache.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Is used to retrieve a cache item from the hash map
     *
     * @param key String
     *
     * @return CacheItem
     */
    public final CacheItem getItem(String key)
    {
        // Once cache is null, an empty item is returned in place of null.
        if(cache != null)
            return cache.getItem(key);
        return CacheItem.empty();
    }

    public final boolean hasEntry(String key)
    {
        if(cache != null)
            return cache.hasEntry(key);
        return false;
    }

    public final boolean isCached(String key)
    {
        if(cache != null)
            return cache.isCached(key);
        return false;
    }

    /**
     * Returns an empty string, not null, after the cache is gone.
     */
    public final String getFilePath(String key)
    {
        if(cache != null)
            return cache.getFilePath(key);
        return "";
    }

    /**
     * A bare error with an empty FILE extra and no message. It is used for saver and loader
     * failures and for download errors that carry no text.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this puts the text in ERROR_MESSAGE and the key in FILE.
     */
    final void broadcastErrorMessage(String key, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.FILE", key);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent after a download is recorded, both for the current file and after AudioCacheUpdater
     * finishes with another file.
     */
    final void broadcastDownloaded(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.FROM_URI", key);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.FROM_URI", key);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Carries the cache file name under FILENAME, for both normal loads and merge-and-delete
     * loads.
     */
    final void broadcastLoaded(String key)
    {
        Intent intent = new Intent();
        intent.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.FILENAME", key);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and loads, not for cancelled downloads.
     */
    final void broadcastCancelled(String key)
    {
        Intent intent = new Intent();
        intent.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.FILENAME", key);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Downloader results are applied only when they are tagged with the current cache file or
     * their key already has an entry in the current map. A cancel or failure of a key still
     * pending here releases its count in any case.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.AUDIO_CACHE_FILENAME");
            // A null tag never counts as current.
            final boolean isCurrent = (filename != null && filename.equals(currentFile));
            if("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.FROM_URI");
                // A DOWNLOADING result is applied only when its key is non-empty and the result is
                // current or the key has an entry in the held map. The key is recorded as pending
                // but the count is not raised, so the clamp at zero keeps a later release from
                // going negative.
                if(key != null && key.length() > 0 && (isCurrent || cache.hasEntry(key)))
                {
                    String path = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.TO_PATH");
                    cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.TO_PATH", path);
                    localBroadcast.sendBroadcast(downloadingIntent);
                }
            }
            if("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.FROM_URI");
                if(key != null && key.length() > 0)
                {
                    // The held map is updated only for a current result or a key it already knows.
                    if(isCurrent || cache.hasEntry(key))
                    {
                        String path = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.TO_PATH");
                        cache.setDownloaded(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.AUTOPLAY",
                                false);
                        if(autoPlay)
                        {
                            PendingIntent audioPlayIntent = intent.getParcelableExtra(
                                    "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.AUTOPLAY_INTENT");
                            if(audioPlayIntent != null)
                                try
                                {
                                    audioPlayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex)
                                {
                                }
                        }
                        // Read before the key is removed from the set. A current result counts as
                        // pending even if its key was never added.
                        boolean wasPending = (isCurrent || isPending(key));
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        if(wasPending)
                        {
                            --activeDownloads;
                            if(activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result tagged with another cache file is handed to AudioCacheUpdater to
                    // record it in that file. Both this branch and the one above run when the key
                    // also has an entry in the held map.
                    if(!isCurrent)
                    {
                        String path = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.TO_PATH");
                        if(filename != null && !filename.isEmpty()
                                && key != null && !key.isEmpty()
                                && path != null && !path.isEmpty())
                        {
                            // All extras of the download result are copied across, then FILENAME,
                            // KEY and PATH are set explicitly.
                            Intent updaterIntent = new Intent(
                                    "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.KEY", key);
                            updaterIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    updaterIntent);
                        }
                    }
                }
            }
            else if("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.FROM_URI");
                if(key != null && key.length() > 0 && (isCurrent || cache.hasEntry(key)))
                {
                    // The byte counts arrive as longs and are cast to int for the progress bar.
                    long progress = intent.getLongExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.TO_PATH");
                    String displayName = "";
                    if(path != null)
                    {
                        // Shows only the last path segment. For example, "/data/cache/abc.mp3"
                        // gives "abc.mp3", and a path with neither '/' nor '\' is shown whole.
                        int idx = path.lastIndexOf('/');
                        if(idx < 0)
                            idx = path.lastIndexOf('\\');
                        displayName = (idx < 0 ? path : path.substring(idx + 1));
                    }
                    Notification notification = getNotificationBuilder().
                            setContentText(displayName).setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.FROM_URI");
                if(key != null && key.length() > 0 && (isCurrent || cache.hasEntry(key) || isPending(key)))
                {
                    // The status is set only where the key belongs to the held map. A key that is
                    // merely pending still has its count released below.
                    if(isCurrent || cache.hasEntry(key))
                        cache.setStatus(key, CacheItem.Status.CANCELLED);
                    boolean wasPending = (isCurrent || isPending(key));
                    if(wasPending)
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.FROM_URI");
                if(key != null && key.length() > 0 && (isCurrent || cache.hasEntry(key) || isPending(key)))
                {
                    // As with cancellation, the status is touched only for keys of the held map,
                    // but a pending key is released either way.
                    if(isCurrent || cache.hasEntry(key))
                        cache.setStatus(key, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.ERROR_MESSAGE");
                    if(message != null && message.length() > 0)
                    {
                        // the message is passed on in the file extra
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.FILE", message);
                        localBroadcast.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();
                    boolean wasPending = (isCurrent || isPending(key));
                    if(wasPending)
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Matches each result against savingFile and ignores any other name. Only SAVED advances
     * lastSaveTime. All three outcomes clear savingFile and then start any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.FILENAME");
                if(filename != null && filename.equals(savingFile))
                {
                    // The timestamp is taken on arrival, so any change stamped before this moment
                    // counts as saved.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.FILENAME", filename);
                    localBroadcast.sendBroadcast(savedIntent);
                    savingFile = "";
                    // load the queued file if any
                    if(queuedFile != null && queuedFile.length() > 0)
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.FILENAME");
                if(filename != null && filename.equals(savingFile))
                {
                    broadcastCancelled(filename);
                    savingFile = "";
                    // load the queued file if any
                    if(queuedFile != null && queuedFile.length() > 0)
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.FILENAME");
                if(filename != null && filename.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";
                    // load the queued file if any
                    if(queuedFile != null && queuedFile.length() > 0)
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED takes one of two paths: a merge-and-delete of another file, or adoption of the
     * current file's map. Non-merge results for a name other than currentFile are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.FILENAME");
                if(filename != null && filename.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.MERGE_AND_DELETE", false);
                    if(mergeAndDelete)
                    {
                        if(filename.length() > 0 && !filename.equals(currentFile))
                        {
                            // A map must be registered under the loaded name by now, or the result
                            // is ignored.
                            AudioCacheMap map = getCache(filename);
                            if(map != null)
                            {
                                map.deleteListener = mapListener;
                                map.statusListener = serviceListener;
                                if(map != cache && cache != null)
                                    map.merge(cache);
                                cache = map;
                                // The merged map now sits in the registry under currentFile, not
                                // under the name it was loaded from.
                                registerCache(currentFile, cache);
                                // delete the file
                                File file = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. That file is deleted asynchronously and its
                                // outcome ignored.
                                final String path = file.getAbsolutePath();
                                if(file.exists())
                                {
                                    FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback()
                                    {
                                        public void onComplete(boolean success)
                                        {
                                        }
                                    });
                                    task.execute(new String[]{path});
                                }
                                // The flag makes later mergeAndDelete calls for this name return
                                // early. Removing the registry entry leaves the map reachable only
                                // under currentFile.
                                markNotFound(AudioCacheService.this, filename);
                                if(cacheMap != null)
                                    cacheMap.remove(filename);
                                // Stamping a change makes the next saveIfChanged write the merged
                                // map.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if(filename.equals(currentFile))
                    {
                        // This second loadCache call finds the registered map, merges the held
                        // entries into it where the maps differ, and adopts it.
                        loadCache(filename, true);
                        if(filename.equals(queuedFile))
                            queuedFile = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // loadingFile is cleared only after adoption, so a repeat loadFile for the
                        // same name stays blocked until then.
                        loadingFile = "";
                    }
                }
            }
            else if("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.FILENAME");
                if(filename != null)
                {
                    if(filename.equals(loadingFile))
                    {
                        broadcastCancelled(filename);
                        loadingFile = "";
                    }
                }
            }
            else if("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.MERGE_AND_DELETE", false);
                // For a merge-and-delete, a missing file only sets the flag. No error is broadcast
                // and loadingFile is left alone.
                if(mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if(filename != null)
                    if(filename.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
            }
            else if("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.MERGE_AND_DELETE", false);
                // Errors during a merge-and-delete are dropped silently. Other errors act only
                // when they match loadingFile.
                if(!mergeAndDelete && filename != null)
                    if(filename.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
            }
        }
    }

    /**
     * Handles results of recording a download in a cache file other than the current one. SAVED
     * fires any autoplay intent and broadcasts DOWNLOADED in every case. CANCELLED and ERROR only
     * release a key that is still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String key = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.KEY");
                if(key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.AUTOPLAY",
                            false);
                    if(autoPlay)
                    {
                        PendingIntent audioPlayIntent = intent.getParcelableExtra(
                                "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.AUTOPLAY_INTENT");
                        if(audioPlayIntent != null)
                            try
                            {
                                audioPlayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex)
                            {
                            }
                    }
                    // The count is lowered only for a key pending here. A key that was never
                    // pending still gets the DOWNLOADED broadcast.
                    if(isPending(key))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // Broadcast before the count is released, in the same order as
                        // FileDownloaderReceiver uses.
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(key, path);
                }
            }
            if("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String key = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.KEY");
                // A key that is not pending holds no count, so there is nothing to release.
                if(key != null && key.length() > 0 && isPending(key))
                {
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String key = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.KEY");
                if(key != null && key.length() > 0 && isPending(key))
                {
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}

/*
 * Runs playlist work on a background worker thread, one queued intent at a time: it loads a
 * playlist from a file, expands the current playlist with tracks taken from string-array
 * resources, and saves it. Each step records a status in a volatile field and also in private
 * shared preferences, so the static helpers can report progress from any context without a service
 * instance. Results go out as local broadcasts carrying the filename, the playlist id or the
 * status name. The loaded or expanded playlist is kept in a static field, and expand and save both
 * act on it, so a load or setCurrentPlaylist call must come first. Cancel requests are handled in
 * onStartCommand before they are queued, and they flag the loader and expander directly.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio151791_PlaylistManager extends IntentService
{
    // Supported intent actions
    static final String ACTION_PREFIX =
        "com.sampleapps.kus.sesleri.kicauburung.canto.de.passaros.Audio151791.PlaylistManager.";
    static final String ACTION_LOAD = "com.sampleapps.kus.sesleri.kicauburung.canto.de.passaros.Audio151791.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.sampleapps.kus.sesleri.kicauburung.canto.de.passaros.Audio151791.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.sampleapps.kus.sesleri.kicauburung.canto.de.passaros.Audio151791.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.sampleapps.kus.sesleri.kicauburung.canto.de.passaros.Audio151791.PlaylistManager.action.CANCEL";

    // Outgoing intents for broadcasters to broadcast
    static final String BROADCAST_PLAYLIST_LOADED = "com.sampleapps.kus.sesleri.kicauburung.canto.de.passaros.Audio151791.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sampleapps.kus.sesleri.kicauburung.canto.de.passaros.Audio151791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.sampleapps.kus.sesleri.kicauburung.canto.de.passaros.Audio151791.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.sampleapps.kus.sesleri.kicauburung.canto.de.passaros.Audio151791.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.sampleapps.kus.sesleri.kicauburung.canto.de.passaros.Audio151791.PlaylistManager.broadcast.ERROR";

    // Extras
    static final String EXTRA_STATUS_DETAIL = "com.sampleapps.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = "com.sampleapps.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.sampleapps.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.sampleapps.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.sampleapps.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.sampleapps.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampleapps.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampleapps.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampleapps.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // The status of the playlist
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a cancel intent and read on the worker thread. Nothing shown
     * resets it, so it stays true for the life of this service instance and also stops later
     * expand intents.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save so the main thread can mark it CANCELLED while
     * the worker is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any single service instance and is what getCurrentPlaylist returns.
     * Expand and save both read it, and a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;

    public Audio151791_PlaylistManager()
    {
        // The string names the worker thread that runs onHandleIntent.
        super("Audio151791_PlaylistManager");
    }

    /**
     * Returns an Intent to load an existing playlist.
     *
     * @param context Required context.
     * @param filename Required name of the file to be loaded.
     *
     * @return an intent object
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null,
                                   context, Audio151791_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Passing 0 disables the age check in loadPlaylist. Without this extra, onHandleIntent
        // would use its one-day default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist from the given file.
     *
     * @param filename Name of the file to be loaded.
     * @param maxAge Maximum allowed age in milliseconds; 0 or less for no limit.
     *
     * @return a playlist object
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        // Returns null when cancelled, failed, stale, missing or unreadable. After a plain cancel
        // the status is left as the caller set it; a failure sets ERROR_LOADING.
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) { return playlist; }

        try
        {
            // The current time is taken before the file is read, and the age is measured against
            // the timestamp that load stores in the loader.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            // Only a failure changes the status here. A cancelled load returns null with the
            // status still LOADING, and onHandleIntent then sets CANCELLED_LOADING.
            if (loader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); }
            if (loader.isCancelled() || loader.hasFailed()) { return playlist; }

            // Worked example: with maxAge 86400000 and a timestamp 90000000 ms before now,
            // timeDiff is 90000000, which exceeds the limit, so the result is STALE. A timestamp
            // later than now gives a negative diff and is also treated as stale.
            long timeDiff = now - loader.timestamp;
            if (maxAge > 0L && (timeDiff < 0L || timeDiff > maxAge))
            {
                // Playlist age is beyond allowed limit
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.toPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before onHandleIntent broadcasts
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e)
        {
            // This catch must stay ahead of the IOException catch, because FileNotFoundException
            // is a subclass of IOException and would otherwise be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns the current status of the service.
     *
     * @return the current status of this service
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        // Returns UNKNOWN when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String statusStr;
        SharedPreferences preferences =
            contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                                                MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS"))
        {
            statusStr = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for a string that is not an enum constant
            // name. setStatus only ever stores name(), which keeps the two in step.
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * This method sets the current playlist.
     *
     * @param playlist a Playlist object (or any child)
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * This is the task to save a playlist.
     *
     * @param playlist a Playlist object (or any child)
     * @param filename name of the file that the playlist is associated with
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // An empty or missing filename or playlist fails before the status moves to SAVING, and
        // the error broadcast carries ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Storing the wrapping loader in the shared field lets a cancel intent reach it. onDestroy
        // skips cancelling it while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) { return; }

        try
        {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            // Receivers get only the filename. The saved playlist stays available through
            // getCurrentPlaylist.
            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * This method sets the status of the Service.
     *
     * @param status enum that indicates the status
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field is updated first so that broadcastError, which reads it, reports this value.
        this.status = status;
        SharedPreferences preferences =
            getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call made right after this step
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * This method broadcasts a message when there is an error.
     *
     * @param filename The file associated with the broadcast
     * @param playlistId Id of the playlist involved in the broadcast
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, which is why every caller sets the error status before
        // calling this method.
        intent.putExtra(EXTRA_STATUS_DETAIL, status.name());
        if (filename != null)
        	{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This method gets the current playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * This method checks if the service is expanding.
     *
     * @param contextWrapper needed for parenting and shared preferences
     *
     * @return true or false
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * This method checks if the playlist is being loaded.
     *
     * @param contextWrapper needed for parenting and shared preferences
     *
     * @return true or false
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here, and isSaving counts it as saving too, so both return
        // true during an expansion.
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * This method checks if the service is saving.
     *
     * @param contextWrapper needed for parenting and shared preferences
     *
     * @return true or false
     */
    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled, so every broadcast path in onHandleIntent and
        // savePlaylist relies on this step.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader still pending or running is marked cancelled, unless a save is in progress,
        // which is left to finish. A running expander is cancelled either way.
        if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && 
            (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The intent can be null when the system restarts the service without redelivering one.
        if (intent == null) { return; }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is missing, the maximum age defaults to 86400000 ms, which is 24 hours.
            // createLoadIntent always sends 0, meaning no limit.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);

            if (filename == null || "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);
            // A cancel from any source wins over the load result. The caller then gets an ERROR
            // broadcast with CANCELLED_LOADING, and neither PLAYLIST_LOADED nor
            // PLAYLIST_NOT_LOADED is sent.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return; // skip broadcasts
            }

            // A null playlist without a cancel means the status is STALE, NOT_FOUND or
            // ERROR_LOADING, and that value is sent as the status detail.
            if (playlist == null)
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS_DETAIL, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            else
            {
                if (playlist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the broadcast so that receivers
                    // calling getCurrentPlaylist get the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            String filename = null;
            Playlist expandedPlaylist = null;

            // The expansion only takes place on the current playlist.
            Playlist basePlaylist = currentPlaylist;

            // An expand with no loaded playlist fails at once, and its error broadcast carries
            // neither a filename nor an id.
            if (basePlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = basePlaylist.id;

            Resources resources = null;
            // Each of the four ids must name a string-array resource. With the default 0,
            // getStringArray throws Resources.NotFoundException.
            final int filesResId =
                intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId =
                intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId =
                intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId =
                intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename turns off saving. A missing filename with the save flag set
            // still reaches savePlaylist, which then reports ERROR_SAVING.
            boolean saveAfterExpanding =
                (("".equals(filename)) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false));

            // This check runs before any resources are read, so a cancel that has already arrived
            // skips the expansion entirely.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                return;
            }
            else if (basePlaylist != null)
            {
                resources = getResources();
                if (resources != null)
                {
                    // The new expander keeps the id and title of the current playlist, and the
                    // lines that follow copy its remaining metadata, so the expanded playlist
                    // differs only in its tracks.
                    expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                    if (expander != null)
                    {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions =
                            resources.getStringArray(descriptionsResId);
                        final String[] trackTypes =
                            resources.getStringArray(trackTypesResId);
                        expander.description = basePlaylist.description;
                        expander.artwork =
                        	basePlaylist.artwork;
                        expander.genre =
                        	basePlaylist.genre;
                        expander.source =
                        	basePlaylist.source;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel that lands during expand() is detected here, and the method returns without
            // broadcasting the result.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return; // Skip broadcasts
            }

            if (expandedPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is notified first, then the static playlist is replaced and
                // EXPANDED is broadcast.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                if (saveAfterExpanding)
                {
                    // Saving moves the status from EXPANDED through SAVING to SAVED or
                    // ERROR_SAVING, and it sends a second broadcast of its own.
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else if (expandedPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            // savePlaylist sets SAVING again, or sets ERROR_SAVING if no playlist has been loaded
            // or the filename is missing.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // A cancel is acted on here on the main thread, as soon as it arrives. If it waited in
            // the queue, it would only run after the work it is meant to stop.
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // stopSelf with no start id stops the service whatever is still queued, which
                // leads to onDestroy.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, so a cancel intent also reaches its
        // empty branch there.
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs playlist work on IntentService's background thread. It loads a saved playlist from a file,
 * expands the current playlist from four string-array resources, or saves it, chosen by the intent
 * action, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both
 * in a volatile field and in private SharedPreferences, so other components can poll it through
 * the static readers without binding to the service. The static currentPlaylist links the actions:
 * LOAD and EXPAND replace it, and EXPAND and SAVE read it, so a LOAD must succeed first. CANCEL is
 * caught on the main thread in onStartCommand and flags the loader and expander that the worker
 * thread checks.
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

public class Audio151805_PlaylistManager extends IntentService
{
    /**
     * Extra keys are this prefix plus ".extra." and a name; action and broadcast names come from
     * INTENT_ACTION_PREFIX instead.
     */
    private static final String EXTRA_PREFIX = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager";

    private static final String INTENT_ACTION_PREFIX =
            "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151805.PlaylistManager.";

    private static final String INTENT_BROADCAST_PREFIX =
            INTENT_ACTION_PREFIX + "broadcast.";

    public static final String INTENT_BROADCAST_ERROR =
            INTENT_BROADCAST_PREFIX + "ERROR";

    public static final String INTENT_BROADCAST_PLAYLIST_LOADED =
            INTENT_BROADCAST_PREFIX + "PLAYLIST_LOADED";

    public static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED =
            INTENT_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String INTENT_BROADCAST_PLAYLIST_EXPANDED =
            INTENT_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String INTENT_BROADCAST_PLAYLIST_SAVED =
            INTENT_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static final String INTENT_ACTION_LOAD =
            INTENT_ACTION_PREFIX + "action.LOAD";

    public static final String INTENT_ACTION_EXPAND =
            INTENT_ACTION_PREFIX + "action.EXPAND";

    public static final String INTENT_ACTION_SAVE =
            INTENT_ACTION_PREFIX + "action.SAVE";

    public static final String INTENT_ACTION_CANCEL =
            INTENT_ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + ".extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + ".extra.STATUS";

    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + ".extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + ".extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the preferences file holding the status; the status is stored under STATUS_PREF as
     * the enum constant's name.
     */
    private static final String STATUS_PREFS_NAME =
            "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151805.PlaylistManager";

    private static final String STATUS_PREF = "STATUS";

    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives the service instance that set it and is shared by every intent
     * handled in this process; LOAD and EXPAND replace it only on success.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these objects on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private volatile boolean cancelled;

    /**
     * The in-memory copy of the persisted status; broadcastError and the not-loaded broadcast send
     * whatever it holds.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio151805_PlaylistManager()
    {
        super("Audio151805_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when the preferences or the key are absent; a stored string that is not a
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context
                .getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_PREF))
        {
            status = PlaylistStatus.valueOf(
                    prefs.getString(STATUS_PREF,
                            PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);

        final boolean isLoadingOrExpanding =
                status == PlaylistStatus.LOADING ||
                        status == PlaylistStatus.EXPANDING;

        return isLoadingOrExpanding;
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);

        final boolean isSavingOrExpanding =
                status == PlaylistStatus.SAVING ||
                        status == PlaylistStatus.EXPANDING;

        return isSavingOrExpanding;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every broadcast goes through this instance, so results reach only receivers registered
        // in this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // IntentService can deliver a null intent, for example after the system restarts the
        // service.
        if (intent == null) return;

        final String action =
                intent.getAction();

        if (INTENT_ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // With no extra the limit is 86400000 ms, which is 24 × 60 × 60 × 1000, one day;
            // buildLoadIntent passes 0, which turns the age check off.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);

            // A null filename leaves EXTRA_FILENAME out of the error broadcast, but an empty one
            // is still sent as "".
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // On failure this returns null and leaves the reason in status: STALE, NOT_FOUND or
            // ERROR_LOADING. It stays LOADING if the loader was cancelled.
            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Checked after loading finishes, so a cancel that arrives during the load overwrites
            // whatever status loadPlaylist set.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null)
            {
                if (playlist != null)
                {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set only on success; when loading fails, the previous playlist stays current
                    // for later EXPAND or SAVE actions.
                    currentPlaylist = playlist;

                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcaster.sendBroadcast(loadedIntent);
                }
            }
            else
            {
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Receivers read this to tell a STALE or NOT_FOUND file from an ERROR_LOADING, or
                // a cancelled load that left LOADING.
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(notLoadedIntent);
            }
        }
        else if (INTENT_ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            Playlist expandedPlaylist = null;

            // Expansion always starts from the last loaded or expanded playlist, not from a file
            // named in this intent.
            playlist = currentPlaylist;

            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = playlist.id;

            // All four ids must be supplied; a missing one reads as 0, and getStringArray cannot
            // resolve 0 and throws Resources.NotFoundException.
            final int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

            final int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

            final int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

            final int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Only an empty filename turns saving off here. With a null filename and the flag
            // true, the value is true and savePlaylist later reports ERROR_SAVING.
            final boolean saveAfterExpanding =
                    !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Stops before any resources are read if a CANCEL arrived while this intent was
            // waiting in the queue.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null)
            {
                final Resources resources = getResources();

                if (resources != null)
                {
                    // Stored in the field before expand runs so that onStartCommand or onDestroy
                    // can cancel it mid-expansion.
                    expander = new Playlist.PlaylistExpander(playlist.id,
                            playlist.title);

                    if (expander != null)
                    {
                        final String[] files =
                            resources.getStringArray(filesResId);

                        final String[] titles =
                            resources.getStringArray(titlesResId);

                        final String[] descriptions =
                            resources.getStringArray(descriptionsResId);

                        final String[] trackTypes =
                            resources.getStringArray(trackTypesResId);

                        // Carries the source playlist's settings, mode, options and extras over so
                        // the expanded playlist keeps them.
                        expander.settings = playlist.settings;
                        expander.mode = playlist.mode;
                        expander.options = playlist.options;
                        expander.extras = playlist.extras;

                        expandedPlaylist = expander
                            .expand(files, titles,
                                    descriptions, trackTypes)
                            .build();
                    }
                }
            }

            // The main thread may cancel during expand; even a fully built result is then dropped
            // and currentPlaylist is left as it was.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null)
            {
                // EXPANDED is persisted before AudioService is told and before the broadcast, so
                // anyone who reacts and polls the status sees it.
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null)
                {
                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // After this, a later SAVE writes the expanded playlist rather than the one
                    // that was loaded.
                    currentPlaylist = expandedPlaylist;

                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    broadcaster.sendBroadcast(expandedIntent);
                }

                // Runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED before
                // PLAYLIST_SAVED or the save error.
                if (saveAfterExpanding)
                {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else
            {
                // Reached when getResources returned null or the expander built nothing.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (INTENT_ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // With no current playlist or no filename, savePlaylist sets ERROR_SAVING and
            // broadcasts an error.
            savePlaylist(currentPlaylist, filename);
        }
        else if (INTENT_ACTION_CANCEL.equals(action))
        {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread when startService is called, before the intent joins the queue, so a
     * CANCEL can interrupt work in progress instead of waiting its turn. super still queues the
     * CANCEL intent, which onHandleIntent ignores.
     */
    @Override
    public int onStartCommand(final Intent intent,
        final int flags, final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (INTENT_ACTION_CANCEL.equals(action))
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

                // Asks the service to stop; onDestroy then repeats the cancellation for any loader
                // or expander still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader field holds the saving loader, so it is not marked cancelled
        // and the write is not cut off.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null &&
                (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null &&
            (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist playlist = null;

        // Kept in the field so a CANCEL can set its state while load runs on this thread.
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // The age is measured from the time loading started. With the default limit of
                // 86400000 and a timestamp 90000000 ms before startTime, the age exceeds the limit
                // and the result is STALE with null. A limit of 0 or less skips the check.
                final long startTime =
                        System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    final long ageMillisecs = startTime - loader.timestamp;

                    // a saved playlist that is too old (or dated in the future) is not used
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // Converted only after the age check passes; FRESH is set before AudioService
                    // is notified.
                    playlist = loader.toPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (loader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); }
            }
            catch (final FileNotFoundException x)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException x)
            {
                x.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // Each failed check reports ERROR_SAVING with the filename, if present, in the error
        // broadcast.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the loading loader with one that wraps the playlist for writing; the status is
        // already SAVING, so onDestroy leaves it alone.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null)
        {
            try
            {
                loader.save(this, filename);

                // Reached only if save did not throw; any IOException skips the success broadcast.
                setStatus(PlaylistStatus.SAVED);

                final Intent savedIntent = new Intent();
                savedIntent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                savedIntent.putExtra(EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(savedIntent);
            }
            catch (final IOException x)
            {
                x.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so the new status is on disk before this returns and readStatus
     * in another component sees it at once; it runs on the worker thread, not the UI thread.
     */
    private void setStatus(final PlaylistStatus st)
    {
        status = st;

        final SharedPreferences prefs =
                getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);

        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(STATUS_PREF, st.name());

                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the failure status first; filename and
     * playlist id are added only when not null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(INTENT_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Replaces the shared playlist that EXPAND and SAVE read next, without sending any broadcast
     * or changing the status.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix()
    {
        return INTENT_ACTION_PREFIX;
    }

    /**
     * Builds an explicit LOAD intent for this service with a max age of 0, so a saved playlist of
     * any age is accepted; the caller still has to pass it to startService.
     */
    static Intent buildLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(INTENT_ACTION_LOAD,
                null, context, Audio151805_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. A load reads a JSON file through a
 * PlaylistLoader, rejects it when older than a maximum age, and on success stores it in a static
 * current playlist that later requests share. An expand builds a new playlist from four resource
 * string arrays plus that current playlist's metadata, and can save the result. A save writes the
 * current playlist to a file. Every status change is kept in a field and persisted to shared
 * preferences so static queries can report progress, while cancel requests are caught in
 * onStartCommand and checked by the worker after each step.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio151804_PlaylistManager extends IntentService {

    /**
     * Serves both as the shared preferences file name and as the prefix of every action and
     * broadcast string, so changing it changes both and the value of getActionPrefix.
     */
    private static final String PREFS_NAME = "com.sampleapps.kus.sesleri.kicauburung.canto.de.passaros.Audio151804.PlaylistManager";

    private static final String ACTION_LOAD = PREFS_NAME + ".action.LOAD";
    static final String ACTION_EXPAND = PREFS_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE = PREFS_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = PREFS_NAME + ".broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = PREFS_NAME + ".broadcast.ERROR";

    /**
     * Extras use their own prefix, not PREFS_NAME. The package-visible ones are the keys a caller
     * must fill in to build an ACTION_EXPAND intent, which has no factory method here.
     */
    static final String EXTRA_FILENAME = "com.sampleapps.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.sampleapps.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.sampleapps.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.sampleapps.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.sampleapps.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.sampleapps.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampleapps.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampleapps.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampleapps.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, the default maximum playlist age for a load.
     */
    private static final long MILLISECS_IN_DAY = 86400000L;

    /**
     * The playlist most recently loaded or expanded
     */
    private static Playlist currentPlaylist = null;

    /**
     * The processing status of this playlist.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * the Loader used for the most recent load from or save to a file on the device
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * a non-null Expander if the playlist is currently being expanded using resources defined in the application
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * True if processing has been cancelled.
     */
    private volatile boolean cancelled;


    /**
     * Local broadcaster used to report results
     */
    private LocalBroadcastManager localBroadcaster;

    /**
     * IntentService needs a name for its worker thread, and the public no-argument constructor
     * lets the system create the service.
     */
    public Audio151804_PlaylistManager() {
        super("Audio151804_PlaylistManager");
    }

    /**
     * Creates the intent that starts this service to load a playlist from a file. Responses are sent as local
     * broadcasts.
     *
     * @param context     the context used to create the intent
     * @param jsonFile    the filepath to the file from which the playlist will be loaded
     */
    static Intent createLoadIntent(Context context, String jsonFile) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio151804_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, jsonFile);
        // An explicit 0 overrides the 24 hour default in onHandleIntent, and loadPlaylist skips
        // the age check whenever maxAge is not positive.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // no age limit
        return i;
    }

    /**
     * Loads a playlist from a file and records the resulting status. Returns null if the file is stale, could not
     * be read, or loading was cancelled.
     */
    private Playlist loadPlaylist(String jsonFile, long maxAge) {

        Playlist returnValue = null;

        // Stored in the field before loading starts so that a cancel arriving through
        // onStartCommand or onDestroy can set this loader's state while load runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long timestamp = System.currentTimeMillis();
                // May end early if another thread sets the loader's state to CANCELLED during the
                // call.
                loader.load(this, jsonFile);

                // A cancelled load returns without setting a status; the caller then checks the cancel flags.
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return returnValue; // cancelled or error
                }

                // Age is measured from the time captured before loading, minus the loader's
                // timestamp. With maxAge 86,400,000 and a file stamped 90,000,000 ms earlier, age
                // exceeds maxAge and the result is STALE. A negative age, meaning a timestamp in
                // the future, is also stale.
                long age = timestamp - loader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                returnValue = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService receives the playlist here, but currentPlaylist is set only later,
                // by onHandleIntent.
                AudioService.onPlaylistLoaded(returnValue);

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return returnValue;
    }

    /**
     * Returns the last status stored in the shared preferences, or UNKNOWN if none was stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the persisted value rather than the field, so callers need only a context, not a
        // service instance. The stored string must be a PlaylistStatus constant name, or valueOf
        // throws.
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                currentStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return currentStatus;
    }

    /**
     * Every action and broadcast string starts with this prefix, so a receiver can match all of
     * them by it.
     */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * main work in saving. Errors are reported as an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String jsonFileName) {
        // Rejects the request before touching the loader. When the filename is null, the error
        // broadcast carries no filename extra.
        if (playlist == null || jsonFileName == null || "".equals(jsonFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(jsonFileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with one wrapping this playlist. onDestroy deliberately leaves
        // it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, jsonFileName);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, jsonFileName);
                localBroadcaster.sendBroadcast(broadcastIntent);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(jsonFileName, null);
            }
        }
    }

    /**
     * Sets the field and writes the preferences with commit, which blocks until written. A
     * getStatus call made right after therefore sees the new value, and the wait falls on the
     * worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the status current at the time of the call, so each caller sets the failure status
     * first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(errorIntent);
        return;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * All three checks read the persisted status, which keeps its last value until the next
     * setStatus, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == getStatus(context);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // local broadcaster for communicating with Activities
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Pending or running loads and expansions are cancelled when the service is destroyed, but
        // a running save is left to finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so a bad request still
                // moves the status through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String jsonFile = intent.getStringExtra(EXTRA_FILENAME);
                // max age defaults to 24 hours
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_DAY);

                if (jsonFile == null || "".equals(jsonFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(jsonFile, null);
                    return;
                }

                Playlist returnValue = loadPlaylist(jsonFile, maxAge);
                // Cancellation is checked after the load returns and overrides its result. The
                // outcome goes out as an error broadcast with CANCELLED_LOADING, not as
                // NOT_LOADED.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(jsonFile, null);
                    return;
                }

                // Null here means stale, not found or a read error. The status extra tells the
                // receiver which one.
                if (returnValue == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, jsonFile);
                    localBroadcaster.sendBroadcast(broadcastIntent);
                } else {
                    if (returnValue != null) {

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on success, so after a failed load
                        // any earlier playlist stays available to expand and save.
                        currentPlaylist = returnValue;
                        broadcastIntent.putExtra(EXTRA_FILENAME, jsonFile);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, returnValue.id);
                        localBroadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so that a setCurrentPlaylist call during this run does not
                // change which playlist is expanded.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String returnedPlaylistID = playlist.id;
                // Missing ids default to 0, which is not a valid resource id, so getStringArray
                // below would throw. Callers must supply all four.
                int fileRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titleRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String savePlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A save happens only when the flag is true and the filename is not empty. A null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(savePlaylistFileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandTarget = null;
                Resources resources;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if ((resources = getResources()) != null) {
                    // Kept in the field so a cancel can reach it. It starts with the current
                    // playlist's id and title, and the other metadata is copied below, so the
                    // expanded playlist keeps the same identity.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        // expand the playlist using the resources
                        String[] playlistUrls = resources.getStringArray(fileRes);
                        String[] playlistTitles = resources.getStringArray(titleRes);
                        String[] playlistDescs = resources.getStringArray(descRes);
                        String[] playlistTypes = resources.getStringArray(typesRes);
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.category = playlist.category;
                        expander.imageUrl = playlist.imageUrl;
                        // The four arrays go in the order files, titles, descriptions, types,
                        // which matches the extras read above.
                        expandTarget = expander.expand(playlistUrls, playlistTitles, playlistDescs, playlistTypes).build();
                    }
                }

                // A cancel that arrives during expansion is checked before the result is
                // published.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, returnedPlaylistID);
                    return;
                }

                if (expandTarget != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is given the expanded playlist, expandTarget.
                    AudioService.onPlaylistExpanded(expandTarget);

                    if (expandTarget != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes the shared one, so a later ACTION_SAVE
                        // writes the expanded version.
                        currentPlaylist = expandTarget;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandTarget.id);
                        localBroadcaster.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(expandTarget, savePlaylistFileName);
                    }

                } else {
                    // Reached when getResources returned null, or when the expander produced no
                    // playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, returnedPlaylistID);
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. If nothing has been loaded or expanded, the
                // null check in savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            // The cancel intent is still queued by super.onStartCommand, so it arrives here after
            // its real work is done and is ignored.
            if (ACTION_CANCEL.equals(action)) {
                // cancel is handled in onStartCommand
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This is for canceling any activity.
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so these
                // flags take effect while the worker is busy with an earlier request. stopSelf
                // then asks the service to stop.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}

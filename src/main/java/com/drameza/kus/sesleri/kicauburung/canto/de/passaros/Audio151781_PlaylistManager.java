/*
 * Runs playlist work on a background worker: loading a saved playlist, expanding the current
 * playlist from string-array resources, and saving it to a file. Each command arrives as an intent
 * whose action picks the branch in onHandleIntent, and the outcome is reported as a local
 * broadcast carrying the filename, playlist id or status name. The static currentPlaylist links
 * the steps: a successful load sets it, an expand reads it as the source and replaces it with the
 * result, and a save writes it out. Progress is kept in a volatile field and in SharedPreferences
 * via setStatus, so the static readStatus helpers work from any context. A cancel intent is caught
 * in onStartCommand on the main thread, which flags the running loader or expander and stops the
 * service.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Playlist.PlaylistExpander;
import com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService it queues incoming intents and handles them one at a time on a single worker
 * thread, so a load, expand and save never run at the same time inside one instance.
 */
public class Audio151781_PlaylistManager extends IntentService {

    /**
     * Both the action names and the broadcast names are built from this prefix, and
     * getActionPrefix exposes it to other code.
     */
    private static final String ACTION_PREFIX = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151781.PlaylistManager.";

    /**
     * Names the SharedPreferences file where setStatus stores the status name under the key
     * "STATUS" and readStatus reads it back.
     */
    public static final String PREFERENCE_KEY = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151781.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Package-private, unlike the other actions, so intents for it can be built elsewhere in the
     * package.
     */
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * These keys appear both in incoming command intents and in outgoing broadcasts; FILENAME and
     * STATUS are used in both directions.
     */
    private static final String EXTRA_PREFIX = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.";

    public static final String FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * When this extra is absent the load branch uses 86400000 ms (one day); a value of zero or
     * less turns off the staleness check in load.
     */
    public static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String STATUS = EXTRA_PREFIX + "STATUS";

    public static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * This and the next three extras hold string-array resource ids for the expand branch, read
     * with a default of 0.
     */
    public static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    public static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    public static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    public static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    public static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by onStartCommand on the main thread and read by the worker between steps.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance and is reachable through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced for every load and every save, so a cancel from onStartCommand or onDestroy marks
     * whichever read or write is current.
     */
    private volatile PlaylistLoader loader;

    private volatile PlaylistExpander expander;

    private LocalBroadcastManager localBroadcastManager;

    public Audio151781_PlaylistManager() {
        // The name passed here names the worker thread.
        super("Audio151781_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio151781_PlaylistManager.class);
        loadIntent.putExtra(FILENAME, playlistFilename);
        // A max age of 0 disables the staleness test, so the saved playlist is accepted whatever
        // its timestamp.
        loadIntent.putExtra(MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null when the read is cancelled, fails, is stale, is not found or throws. A cancel
     * sets no status here, so the caller's LOADING remains.
     */
    private Playlist load(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // A fresh loader is stored in the field before reading so a concurrent cancel can mark
        // this particular read.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long dateMillis = loader.timestamp;	// Number of milliseconds after the epoch (Jan 1, 1970)
                    // For example, a start of 1,000,000 and a timestamp of 900,000 give 100,000 ms
                    // elapsed, which is fresh under the one-day default; a negative result means
                    // the file's timestamp is later than now.
                    long elapsed = startTime - dateMillis;

                    // Both checks only apply when maxAgeMillis is positive; otherwise any
                    // successful read is accepted.
                    if (maxAgeMillis > 0 && (elapsed < 0 || elapsed > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // publishes it and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        if ((sharedPref != null) && (sharedPref.contains("STATUS"))) {
            // valueOf throws IllegalArgumentException if the stored string is not a constant name;
            // setStatus only writes names taken from the enum.
            currentStatus = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return currentStatus;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted value, so it answers without a running service instance.
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled through its loader; an expansion is cancelled in
        // every case.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent configIntent) {

        if (configIntent != null) {
            final String configAction = configIntent.getAction();

            if (ACTION_LOAD.equals(configAction)) {
                // LOADING is persisted first so readers see it for the whole read.
                setStatus(PlaylistStatus.LOADING);

                String filename = configIntent.getStringExtra(FILENAME);
                long maxAgeMillis = configIntent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = load(filename, maxAgeMillis);

                    // The cancel checks come before the null-playlist check, because a cancelled
                    // read also returns null but leaves the status at LOADING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if ((loader != null) && loader.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        } else if ((expander != null) && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        } else if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only when a load succeeds; failed or
                                // stale loads keep the previous value.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(FILENAME, filename);
                                broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS here is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(STATUS, status.name());
                            broadcastIntent.putExtra(FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }

                } else {

                    // A missing or empty filename fails without trying a read.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(configAction)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a source from an earlier load or setCurrentPlaylist; without one
                // the else branch reports ERROR_EXPANDING with no playlist id.
                Playlist sourcePlaylist = currentPlaylist;
                String playlistId = null;
                Playlist playlist = null;

                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    int files_res_id = configIntent.getIntExtra(FILES_RES_ID, 0);
                    int titles_res_id = configIntent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptions_res_id = configIntent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = configIntent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = configIntent.getStringExtra(FILENAME);
                    // A missing filename passes the empty-string test; savePlaylist then rejects
                    // it and reports ERROR_SAVING.
                    boolean savePlaylist = (!"".equals(filename)) &&
                            configIntent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        // Returns early so neither the later cancel check nor the success path
                        // sends a second broadcast.
                        return;

                    } else {
                        if (sourcePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                                if (expander != null) {
                                    // Each of the four ids must name a string-array resource.
                                    String[] files = resources.getStringArray(files_res_id);
                                    String[] titles = resources.getStringArray(titles_res_id);
                                    String[] descriptions = resources.getStringArray(descriptions_res_id);
                                    String[] track_types = resources.getStringArray(track_types_res_id);
                                    // The expander constructor takes only the id and title, so the
                                    // remaining metadata is copied over from the source.
                                    expander.description = sourcePlaylist.description;
                                    expander.category = sourcePlaylist.category;
                                    expander.author = sourcePlaylist.author;
                                    expander.copyright = sourcePlaylist.copyright;
                                    playlist = expander.expand(files, titles,
                                            descriptions, track_types).build();
                                }
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even when a playlist was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, not the source one.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source, so a following SAVE
                            // writes the expanded version.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving happens after the expanded broadcast, moving the status on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(configAction)) {

                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds at this moment; a null playlist ends in
                // ERROR_SAVING inside savePlaylist.
                Playlist playlist = currentPlaylist;
                String filename = configIntent.getStringExtra(FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(configAction)) {

                //	Cancellation is handled in onStartCommand.
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // Every rejected input and every IOException falls through to the single ERROR_SAVING
        // report at the end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field so onStartCommand can mark it; onDestroy leaves it alone
            // while the status is SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    // Returning here skips the error tail below.
                    return;

                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, so a cancel takes effect
        // immediately instead of waiting behind the intent being handled.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {

            cancelled = true;

            if (loader != null) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stops the service once the cancel has been flagged.
            stopSelf();
        }

        // The cancel intent is still passed to the superclass and so reaches onHandleIntent, whose
        // cancel branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first because broadcastError and the not-loaded broadcast read it
        // right after this call.
        status = newStatus;
        SharedPreferences sharedPref = getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
            if (sharedPrefEditor != null) {
                sharedPrefEditor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the persisted status is already in place when
                // the broadcast that follows is sent.
                sharedPrefEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status last set through setStatus, so callers must update the status before
        // calling this.
        broadcastIntent.putExtra(STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}

/*
 * Runs playlist work on a background worker as an IntentService. LOAD reads a saved playlist and
 * checks its age. EXPAND fills the shared current playlist with tracks from four string-array
 * resources. SAVE writes the current playlist to a file. Each outcome is kept as a PlaylistStatus
 * in a volatile field and in private shared preferences, so the static is* helpers can check
 * progress from other components, and local broadcasts carry the filename, playlist id or status.
 * The static currentPlaylist links the steps: a successful load or expand replaces it, and expand
 * and save read it, so expand needs a prior load or setCurrentPlaylist.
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
 * Intents are handled one at a time on a single worker thread. The loader, expander, cancelled and
 * status fields are written there and read on the main thread in onStartCommand and onDestroy,
 * which is why they are volatile.
 */
public class Audio151788_PlaylistManager extends IntentService {

    /**
     * Loader used to retrieve or save a playlist.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Expander used to expand a playlist after it is retrieved.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Reference to the current Playlist object.
     */
    static private Playlist currentPlaylist = null;

    /**
     * Status of the cancel request.
     */
    private volatile boolean cancelled;


    /**
     * Current status of the playlist.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate, which the service lifecycle runs before any onHandleIntent, so every send
     * below finds it non-null.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Creates an intent that loads the playlist from the given file,
     * whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component means only this service receives the intent, and the action
        // routes it to the LOAD branch of onHandleIntent.
        Intent newIntent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audio151788_PlaylistManager.class
        );
        newIntent.putExtra(Audio151788_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. An absent extra is
        // different: onHandleIntent treats it as one day.
        newIntent.putExtra(Audio151788_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return newIntent;
    }

    /**
     * Reads the file through a new loader stored in the field, so a cancel from onStartCommand can
     * reach it. Returns the playlist only when the load neither failed nor was cancelled and the
     * data is fresh enough. Otherwise it returns null and leaves a status saying why. A loader
     * cancelled without failing sets no status here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist output = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so the age is measured from the moment the load began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageInMillisecs = now - loader.timestamp;
                    // Example: with the default limit of 86,400,000 ms and a timestamp two days
                    // old, the age is 172,800,000 ms, so the status becomes STALE and null is
                    // returned. A timestamp in the future gives a negative age and is also treated
                    // as stale.
                    if (maxAgeInMillisecs > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAgeInMillisecs)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        output = loader.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // The audio service is told before onHandleIntent checks for cancellation,
                        // so it can receive a playlist that the LOAD branch then reports as
                        // cancelled.
                        AudioService.onPlaylistLoaded(output);
                    }
                } else if (loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return output;
    }

    /**
     * Reads the last status stored in the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus output = PlaylistStatus.UNKNOWN;
        // The preferences file is named after the action prefix without its trailing dot, the same
        // name setStatus writes to. The two must stay in step.
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf('.')), MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            // setStatus stores status.name(), which valueOf maps back to the same constant. If no
            // status was ever stored, UNKNOWN is returned.
            output = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return output;
    }



    /**
     * Also used, minus its final dot, as the name of the shared-preferences file, so changing it
     * loses the stored status.
     */
    static public String getActionPrefix() {
        return "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151788.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE act on, without a prior LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise the playlist is wrapped in a new loader for writing, and success ends
     * in SAVED plus a PLAYLIST_SAVED broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader in the field, so onDestroy sees this writer and, while
            // the status is SAVING, leaves it running.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the in-memory and persisted status equal. commit writes synchronously, so readStatus
     * elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf('.')), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads this.status at send time, so callers must set the error status first. A null filename
     * or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        // Send a message to anyone who is listening indicating that
        // an error occurred.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        // An expand in progress also counts as loading.
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        // EXPANDING is reported here too, since an expand can finish with a save.
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    /**
     * Each action is the prefix plus "action." or "broadcast.", and receivers must build the same
     * strings to match.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action." + "LOAD";
    static final String ACTION_EXPAND = getActionPrefix() + "action." + "EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action." + "SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action." + "CANCEL";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast." + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast." + "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast." + "PLAYLIST_NOT_LOADED";

    // Defines a notification that is sent when the playlist has been saved.  This
    // is a convenience notification that doesn't require you to monitor the
    // save status in shared preferences.
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast." + "PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = getActionPrefix() + "broadcast." + "ERROR";
    /**
     * Names of the extras that can be set on the intents.
     */
    private static final String EXTRA_STATUS = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.STATUS";
    /**
     * Extra names are fixed literals that do not use getActionPrefix, so receivers must match them
     * exactly.
     */
    static final String EXTRA_FILENAME = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_TITLES_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_FILES_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_STATUS = "STATUS";

    public Audio151788_PlaylistManager() {
        super("Audio151788_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the caller's thread before the intent is queued, so a CANCEL reaches work
        // already running on the worker thread instead of waiting behind it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (loader != null) {
                    // Marks the loader cancelled, which loadPlaylist and the LOAD branch then see
                    // through isCancelled().
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // After stopSelf, onDestroy cancels any loader or expander that is still pending
                // or running.
                this.stopSelf();
            }
        }

        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancel the loader unless the playlist is being saved.
        if (this.status != PlaylistStatus.SAVING &&
                this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status.
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so isLoading is true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,24*60*60*1000); // Defaults to 1 Day in Milliseconds
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist receivedPlaylist = loadPlaylist(filename, maxAgeInMillisecs);
                    // Cancellation beats any result: even a loaded playlist is dropped and
                    // reported as CANCELLED_LOADING. The expander test also catches an earlier
                    // expand's cancel, because the field outlives that intent.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (receivedPlaylist != null) {
                        if (receivedPlaylist != null) {
                            // Send a message to anyone who is listening indicating the
                            // playlist was retrieved.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load that was not cancelled replaces the shared
                            // current playlist.
                            currentPlaylist = receivedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, receivedPlaylist.id);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else  {
                        // Send a message to anyone who is listening indicating the
                        // playlist was not retrieved.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers learn the reason from loadPlaylist's status, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on whatever the last load, expand or setCurrentPlaylist left in the shared
                // field.
                Playlist receivedPlaylist = currentPlaylist;
                if (receivedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Kept before receivedPlaylist is replaced or set to null, so later error
                    // broadcasts can still name the playlist.
                    final String receivedPlaylistId = receivedPlaylist.id;

                    // Retrieve the resources used to expand the playlist
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Retrieve the filename used to save the playlist after the expander completes
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra set to true and a non-empty filename. A null filename
                    // passes this test, and savePlaylist later rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Check the cancelled status before expanding
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, receivedPlaylist.id);
                        receivedPlaylist = null;
                        return;
                    } else if (receivedPlaylist != null) {
                        // Expand the tracks from the resource arrays
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the expansion, so a CANCEL from
                            // onStartCommand can reach it while expand runs.
                            this.expander = new Playlist.PlaylistExpander(receivedPlaylist.id, receivedPlaylist.title);
                            if (this.expander != null) {
                                String   [] titles = resources.getStringArray(titlesResId);
                                String   [] files = resources.getStringArray(filesResId);
                                String   [] descriptions = resources.getStringArray(descriptionsResId);
                                String   [] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copy the playlist details to the expander.
                                this.expander.creator = receivedPlaylist.creator;
                                this.expander.info = receivedPlaylist.info;
                                this.expander.annotation = receivedPlaylist.annotation;
                                this.expander.image = receivedPlaylist.image;

                                // expand takes the files first, then titles, descriptions and
                                // track types. build() gives the expanded playlist, which replaces
                                // receivedPlaylist.
                                receivedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                receivedPlaylist = null;
                            }
                        } else {
                            receivedPlaylist = null;
                        }
                    }

                    // Checked after expand returns, so a cancel during expansion discards the
                    // result and leaves currentPlaylist unchanged.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, receivedPlaylistId);
                    } else if (receivedPlaylist != null) {
                        // Steps run in this order: status EXPANDED, audio service notified, shared
                        // playlist replaced and broadcast, then the optional save moves the status
                        // on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the local audio service about the expansion
                        AudioService.onPlaylistExpanded(receivedPlaylist);

                        if (receivedPlaylist != null) {
                            // Send a message to anyone who is listening indicating the
                            // playlist was expanded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = receivedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, receivedPlaylist.id);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(receivedPlaylist, filename);
                        }
                    } else  {
                        // Reached when no resources or expander were available or the expander
                        // produced nothing.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, receivedPlaylistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets the status again: SAVING, or ERROR_SAVING at once if there is
                // no current playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

}

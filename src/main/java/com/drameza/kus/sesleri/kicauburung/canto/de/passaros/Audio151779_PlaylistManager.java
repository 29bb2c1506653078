/*
 * An IntentService that loads, expands and saves the shared playlist on its worker thread, taking
 * one action intent at a time and reporting each outcome through local broadcasts. Each step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so the
 * static readStatus and is* helpers can check progress from any context. A successful load or
 * expand stores its result in a static field, which later EXPAND and SAVE intents read, so a load
 * (or setCurrentPlaylist) normally comes first. Cancel intents are acted on in onStartCommand on
 * the main thread, which flags the running loader or expander while the worker is still busy.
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

public class Audio151779_PlaylistManager extends IntentService {

    public static final String PREF_FILE_NAME = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151779.PlaylistManager";

    public static final String ACTION_LOAD = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151779.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151779.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151779.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151779.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151779.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151779.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151779.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151779.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.STATUS";

    static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance. Only a successful load, a successful expand
     * or setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last value passed to updateStatus; broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing in this class resets it, so it stays set for the rest of this instance.
     */
    private volatile boolean cancelled;

    /**
     * Every ACTION_ constant starts with this prefix; the EXTRA_ constants do not.
     */
    public static String getActionPrefix() {
        return PREF_FILE_NAME + ".";
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist. Without this extra, onHandleIntent
     * would use its one-day default.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio151779_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus e = readStatus(context);
        return e == PlaylistStatus.LOADING || e == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus e = readStatus(context);
        return e == PlaylistStatus.SAVING || e == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status was ever written. A stored value must be the name of a
     * PlaylistStatus constant, because valueOf throws on any other string.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            return PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return unknown;
    }

    public Audio151779_PlaylistManager() {
        super("Audio151779_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader created for saving is not cancelled while the status is SAVING, so a save can
        // finish during teardown.
        if (this.status != PlaylistStatus.SAVING && this.loadTask != null
                && (this.loadTask.isPending() || this.loadTask.isRunning())) {
            this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expandTask != null && (this.expandTask.isPending() || this.expandTask.isRunning())) {
            this.expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is one day. It applies only when the intent carries no max-age
                // extra.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist loaded = loadPlaylist(fileName, maxAgeMillis);
                    Intent broadcast;
                    // The cancel checks come before the null check, so a cancelled load reports
                    // CANCELLED_LOADING through BROADCAST_ERROR rather than PLAYLIST_NOT_LOADED. A
                    // cancelled expander left over from an earlier expand in this instance also
                    // counts.
                    if (this.cancelled || (this.loadTask != null && this.loadTask.isCancelled())
                            || (this.expandTask != null && this.expandTask.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    } else if (loaded == null) {
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra(EXTRA_STATUS, this.status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        this.broadcastManager.sendBroadcast(broadcast);
                        return;
                    } else {
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = loaded;
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                        return;
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The EXPANDING status is written before any check, so isExpanding reports true
                // while the resource arrays are read.
                updateStatus(PlaylistStatus.EXPANDING);
                // Work on a snapshot, the static playlist may be replaced meanwhile
                Playlist original = currentPlaylist;
                if (original == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = original.id;
                boolean saveAfterExpanding = false;
                Playlist playlist = null;
                // A missing extra gives 0, and Resources.getStringArray throws for an unknown id.
                // Callers must therefore pass all four array ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes the empty-string test, so saving can still be requested;
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = true;
                }
                if (this.cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field before it runs, so onStartCommand or
                        // onDestroy can cancel it while expand is in progress.
                        this.expandTask = new Playlist.PlaylistExpander(original.id, original.title);
                        if (this.expandTask != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = this.expandTask;
                            // Only the id and title go through the constructor. The remaining
                            // metadata is copied from the original here so the expanded playlist
                            // keeps it.
                            playlistExpander.author = original.author;
                            playlistExpander.category = original.category;
                            playlistExpander.description = original.description;
                            playlistExpander.imageUrl = original.imageUrl;
                            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked again after expand, because a cancel can arrive from the
                // main thread while expand is running.
                if (this.expandTask != null && this.expandTask.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, not the one it was built from.
                    AudioService.onPlaylistExpanded(playlist);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                    // The save runs only after the EXPANDED broadcast. It goes through
                    // savePlaylist, which overwrites the status with SAVING and then SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, saveFileName);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // This saves whatever playlist is current. If there is none, savePlaylist sets
                // ERROR_SAVING and broadcasts an error.
                updateStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread even while onHandleIntent is busy on the worker,
        // so cancelling here takes effect at once. The cancel intent is still passed to super and
        // queued, and onHandleIntent then ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loadTask != null) {
                this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expandTask != null) {
                this.expandTask.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Invalid input (a null playlist or a null or empty name) gives ERROR_SAVING and an error
     * broadcast with no playlist id.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // The saving loader is kept in loadTask. This is why onDestroy checks for SAVING before it
        // cancels loadTask.
        this.loadTask = new Playlist.PlaylistLoader(playlist);
        if (this.loadTask != null) {
            Intent intent;
            try {
                this.loadTask.save(this, fileName);
                updateStatus(PlaylistStatus.SAVED);
                intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra(EXTRA_FILENAME, fileName);
                this.broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                intent = new Intent();
                intent.setAction(BROADCAST_ERROR);
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra(EXTRA_STATUS, this.status.name());
                intent.putExtra(EXTRA_FILENAME, fileName);
                this.broadcastManager.sendBroadcast(intent);
            }
        }
    }

    /**
     * Returns null on cancel, open failure, a stale or future-dated file, a missing file or an I/O
     * error. All but a cancel set their own status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.loadTask = new Playlist.PlaylistLoader();
        if (this.loadTask != null) {
            try {
                // The clock is read before the load starts, so the time the load takes does not
                // count toward the file's age.
                long currentTimeMillis = System.currentTimeMillis();
                this.loadTask.load(this, fileName);
                if (this.loadTask.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
                if (this.loadTask.isCancelled() || this.loadTask.hasFailed()) {
                    return null;
                }
                // Worked example: a timestamp three hours before the clock reading gives an age of
                // 10800000 ms. That is within a one-day limit of 86400000, so the file is FRESH. A
                // timestamp ahead of the clock gives a negative age, so the file is STALE.
                currentTimeMillis -= this.loadTask.timestamp;
                // A positive maximum age rejects files that are too old or dated in the future
                if (maxAgeMillis <= 0 || (currentTimeMillis >= 0 && currentTimeMillis <= maxAgeMillis)) {
                    // AudioService is told about the playlist here, before onHandleIntent checks
                    // for cancellation or sends any broadcast.
                    playlist = this.loadTask.toPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * commit() writes synchronously, so readStatus in another component sees the new status as
     * soon as this method returns.
     */
    private void updateStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(PREF_STATUS, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is always included; the file name and playlist id are added only when they are
     * not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets other code set the playlist that a later EXPAND or SAVE intent will use without loading
     * a file first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}

/*
 * Runs playlist loading, expansion and saving as queued background work, driven by LOAD, EXPAND,
 * SAVE and CANCEL intents, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in a private SharedPreferences file, so the static
 * helpers can read the state from any context. A loaded or expanded playlist is kept in a static
 * field; EXPAND and SAVE both work on whatever that field holds, so a LOAD or setCurrentPlaylist
 * must come first. CANCEL is acted on in onStartCommand on the main thread, where it flags
 * whichever loader or expander is running.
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

public class Audio151796_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; written only after a successful load or
     * expansion, and read by EXPAND, SAVE and outside callers.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Latest status written by writeStatus; broadcastError and PLAYLIST_NOT_LOADED report its
     * name.
     */
    private volatile PlaylistStatus status;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class clears it, so once set it stays true for this instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on each load, save or expand, so a cancel reaches the object doing the current
     * work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio151796_PlaylistManager() {
        super("Audio151796_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns UNKNOWN when the file has no STATUS key; a stored string that is not a constant name
     * would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxt) {
        PlaylistStatus r = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxt.getSharedPreferences("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151796.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            r = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return r;
    }

    static boolean isExpanding(ContextWrapper ctxt) {
        return (readStatus(ctxt) == PlaylistStatus.EXPANDING);
    }

    /**
     * An EXPAND that saves afterwards ends in SAVED or ERROR_SAVING, so this turns false once the
     * save finishes.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctxt) {
        PlaylistStatus status = readStatus(ctxt);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
        PlaylistStatus status = readStatus(ctxt);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Action and broadcast names share this prefix, for example the prefix plus "action.LOAD" or
     * "broadcast.ERROR".
     */
    public static String getActionPrefix() {
        return "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151796.PlaylistManager.";
    }

    // Extra keys use a prefix without the "Audio151796" part
    static String getExtraPrefix() {
        return "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.";
    }

    private static String getBroadcastPrefix() {
        return getActionPrefix() + "broadcast.";
    }

    /**
     * Sets the maximum age to 0, which turns off the staleness check in loadPlaylist; the one-day
     * default applies only to LOAD intents built without this extra.
     */
    static Intent createLoadIntent(Context ctxt, String filename) {
        Intent i = new Intent(getActionPrefix() + "action.LOAD",
                null, ctxt, Audio151796_PlaylistManager.class);
        i.putExtra(getExtraPrefix() + "FILENAME", filename);
        i.putExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 0L);
        return i;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is left alone while SAVING, because during a save it holds the playlist being
     * written rather than a load.
     */
    @Override
    public void onDestroy() {
        if ((this.status != PlaylistStatus.SAVING) &&
                (this.loader != null) && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                writeStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
                // 86400000 ms is 24 hours, so a file saved more than a day ago counts as stale
                // unless the caller passes a different value.
                long max_age_millisecs = intent.getLongExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 86400000L);
                if ((filename != null) && !("".equals(filename))) {
                    Playlist pl = loadPlaylist(filename, max_age_millisecs);
                    // Cancellation is checked only after loadPlaylist returns, so a cancelled load
                    // reports CANCELLED_LOADING even if a playlist was built.
                    if (!this.cancelled && (((loader == null) || !loader.isCancelled()) &&
                            ((expander == null) || !expander.isCancelled()))) {
                        if (pl != null) {
                            if (pl != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getBroadcastPrefix() + "PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so receivers can fetch the playlist
                                // with getCurrentPlaylist when they handle PLAYLIST_LOADED.
                                setCurrentPlaylist(pl);
                                broadcastIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
                                broadcastIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", pl.id);
                                this.broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Reached when loadPlaylist returned null; STATUS then carries what it
                            // wrote, such as STALE, NOT_FOUND or ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getBroadcastPrefix() + "PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(getExtraPrefix() + "STATUS", this.status.name());
                            broadcastIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename fails at once, without creating a loader.
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);
                Playlist pl = getCurrentPlaylist();
                if (pl != null) {
                    String pl_id = pl.id;
                    // Each resource id defaults to 0, which is not a valid resource, so the caller
                    // must supply all four arrays.
                    int filesResId = intent.getIntExtra(getExtraPrefix() + "FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(getExtraPrefix() + "TITLES_RES_ID", 0);
                    int descrResId = intent.getIntExtra(getExtraPrefix() + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(getExtraPrefix() + "TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
                    // An empty filename disables saving; a null filename still reads the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename)) ? false :
                            intent.getBooleanExtra(getExtraPrefix() + "SAVE_AFTER_EXPANDING", false);
                    // Catches a cancel that arrived before expansion started.
                    if (this.cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        pl = null;
                        return;
                    } else if (pl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            this.expander = new Playlist.PlaylistExpander(pl.id,
                                    pl.title);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descrResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copies playback state into the expander so the expanded playlist
                                // keeps the current track, repeat, shuffle and position.
                                this.expander.currentIndex = pl.currentIndex;
                                this.expander.repeat = pl.repeat;
                                this.expander.shuffle = pl.shuffle;
                                this.expander.position = pl.position;
                                pl = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                pl = null;
                            }
                        } else {
                            pl = null;
                        }
                    }
                    // A cancel during expand shows here as a cancelled expander, and the built
                    // playlist is discarded.
                    if ((this.expander == null) || !this.expander.isCancelled()) {
                        if (pl != null) {
                            writeStatus(PlaylistStatus.EXPANDED);
                            // AudioService is notified before receivers hear PLAYLIST_EXPANDED and
                            // before any save.
                            AudioService.onPlaylistExpanded(pl);
                            if (pl != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getBroadcastPrefix() + "PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(pl);
                                broadcastIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", pl.id);
                                this.broadcaster.sendBroadcast(broadcastIntent);
                            }
                            // The save moves the status on to SAVING and then SAVED or
                            // ERROR_SAVING, so EXPANDED is not left as the stored state.
                            if (saveAfterExpanding) {
                                savePlaylist(pl, filename);
                            }
                        } else {
                            writeStatus(PlaylistStatus.ERROR_EXPANDING);
                            // Uses pl_id, captured before expansion, because pl is null on this
                            // path.
                            broadcastError(null, pl_id);
                        }
                    } else {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl_id);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                writeStatus(PlaylistStatus.SAVING);
                // With no current playlist or no filename, savePlaylist reports ERROR_SAVING
                // instead of saving.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(getExtraPrefix() + "FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeds and the file is fresh; otherwise it returns
     * null after writing a status, or writes nothing when the loader was cancelled, leaving
     * LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist pl = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before the load so the time spent reading the file is not counted toward
                // its age.
                long curtime = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long file_age = curtime - loader.timestamp;
                    // With max age 86400000 and a timestamp 90000000 ms old, file_age exceeds the
                    // limit and the result is STALE; a negative age, meaning a timestamp in the
                    // future, is also stale, and a max age of 0 skips the check.
                    if ((max_age_millisecs > 0) && ((file_age < 0) || (file_age > max_age_millisecs))) {
                        writeStatus(PlaylistStatus.STALE);
                    } else {
                        pl = loader.toPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    }
                } else if (this.loader.hasFailed()) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Any IO failure other than a missing file becomes ERROR_LOADING.
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    private void savePlaylist(Playlist pl, String filename) {
        if ((pl == null) || (filename == null) || "".equals(filename)) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        writeStatus(PlaylistStatus.SAVING);
        // The playlist is wrapped in a loader for writing; assigning it to this.loader lets a
        // CANCEL reach it, while onDestroy skips it during SAVING.
        this.loader = new Playlist.PlaylistLoader(pl);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            // SAVED and PLAYLIST_SAVED are reached only when save returns without an IOException.
            writeStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getBroadcastPrefix() + "PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
            this.broadcaster.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the stored status is current before any broadcast that
     * follows.
     */
    private void writeStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151796.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }

    }

    /**
     * STATUS is taken from the field, so callers write the status before calling this; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getBroadcastPrefix() + "ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(getExtraPrefix() + "STATUS", this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Runs on the main thread while onHandleIntent may be busy on the worker, which is how a
     * cancel can interrupt work in progress. The CANCEL intent still goes to super and is queued,
     * where onHandleIntent ignores it, and stopSelf leads to onDestroy, which cancels again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

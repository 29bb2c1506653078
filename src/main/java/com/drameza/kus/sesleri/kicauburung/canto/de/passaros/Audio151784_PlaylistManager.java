/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. After every step it records a status in shared
 * preferences, so the static query methods can read it from any component. The loaded playlist
 * lives in a static field shared by the actions: LOAD fills it, EXPAND reads it and replaces it
 * with the expanded result, and SAVE writes it to a file. AudioService is told about each loaded
 * or expanded playlist before the matching broadcast goes out. A CANCEL request is intercepted in
 * onStartCommand on the main thread, so it can flag the loader and expander that the worker thread
 * is using at that moment.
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

public class Audio151784_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each short-lived service instance; LOAD and EXPAND replace it, while
     * EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because the worker thread assigns these and onStartCommand and onDestroy read them
     * on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL request; nothing here resets it, so it stays true for the rest of this
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
     * broadcast read it so they carry the status that was just set.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcaster;

    public Audio151784_PlaylistManager() {
        super("Audio151784_PlaylistManager");
    }

    /**
     * Sets the max age to 0, which turns off the staleness check in loadPlaylist (it only checks
     * when the max age is above 0); without this extra, the handler's default of 86400000 ms (one
     * day) would apply.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151784.PlaylistManager.action.LOAD", null, context, Audio151784_PlaylistManager.class);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, each with its own status. If the
     * loader reports cancelled, it returns null and leaves the status as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist currentPlaylist = null;
        PlaylistStatus failStatus;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so age is measured from the start of loading;
                // e.g. timestamp 1000, now 5000 and max age 3000 give an age of 4000, which is
                // more than 3000, so the result is STALE. A timestamp later than now gives a
                // negative age, which is also STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() &&
                    !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMillis > 0 &&
                        (age < 0  ||  age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    currentPlaylist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the new playlist here, before onHandleIntent stores it
                    // and sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(currentPlaylist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                failStatus = PlaylistStatus.NOT_FOUND;
                setStatus(failStatus);
            } catch (IOException e) {
                e.printStackTrace();
                failStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(failStatus);
            }
        }
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component
     * and with no service running; it returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151784.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null &&
            prefs.contains("STATUS")) {
            currentStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return currentStatus;
    }

    /**
     * Every action and broadcast string in this class starts with this prefix.
     */
    public static String getActionPrefix() {
        return "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151784.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist pl) {
        loadedPlaylist = pl;
    }

    /**
     * Callers set SAVING beforehand or not; either way this ends in SAVED with a PLAYLIST_SAVED
     * broadcast, or in ERROR_SAVING with an error broadcast that includes the filename when there
     * is one. Saving goes through a new loader assigned to the shared field, and onDestroy skips
     * cancelling that loader while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null ||
            filename == null ||
            "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151784.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.FILENAME", filename);
                    localBroadcaster.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns already sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151784.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are added only when they are non-null; the status extra
     * always comes from the current field.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151784.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio151784_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both the load and expand checks and the save and expand checks read the persisted status, so
     * they reflect the last step recorded by any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = Audio151784_PlaylistManager.getStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING ||
        currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = Audio151784_PlaylistManager.getStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING ||
        currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it has to exist before the first intent is
        // handled.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so a save in progress is not marked cancelled
        // when the service stops; a pending or running loader or expander is cancelled in any
        // other state.
        if (status != PlaylistStatus.SAVING &&
            loader != null &&
            (loader.isPending() ||
             loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
            (expander.isPending() ||
             expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override 
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            String extraFilename;
            long maxAgeMillis;
            Playlist playlist;
            if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151784.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                extraFilename = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.FILENAME");
                // When the extra is missing, the max age defaults to one day.
                maxAgeMillis = intent.getLongExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (extraFilename == null ||
                    "".equals(extraFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(extraFilename, null);
                    return;
                }
                playlist = loadPlaylist(extraFilename, maxAgeMillis);
                // Cancellation is checked before success, so a playlist that finished loading is
                // still reported as CANCELLED_LOADING if any of the three cancel signals is set.
                if (cancelled ||
                    (loader != null &&
                     loader.isCancelled()) ||
                    (expander != null &&
                     expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(extraFilename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151784.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // The static playlist is updated before the broadcast is sent, so a
                        // receiver that calls getLoadedPlaylist sees the new playlist.
                        loadedPlaylist = playlist;
                        broadcast.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.FILENAME", extraFilename);
                        broadcast.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        localBroadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // Reached when loading returned nothing and nothing was cancelled; the STATUS
                    // extra then carries whatever loadPlaylist set, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent loadError = new Intent();
                    loadError.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    loadError.addCategory("android.intent.category.DEFAULT");
                    loadError.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.STATUS", status.name());
                    loadError.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.FILENAME", extraFilename);
                    localBroadcaster.sendBroadcast(loadError);
                }
            } else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151784.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by an earlier LOAD or EXPAND; with none, it
                // ends at once in ERROR_EXPANDING.
                playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;
                    Playlist newPlaylist = null;
                    int filesResId = intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    extraFilename = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off; a null filename keeps the flag from the
                    // extra, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(extraFilename) ? false : intent.getBooleanExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // This check catches a cancel that arrived before expansion started; a cancel
                    // during expansion is caught through the expander below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources rsrc = getResources();
                        if (rsrc != null) {
                            // The expander starts from the old playlist's id and name and copies
                            // its title, author, description and artwork. expand then takes the
                            // four resource arrays in parallel, and build yields the new playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] fileArray = rsrc.getStringArray(filesResId);
                                String[] titleArray = rsrc.getStringArray(titlesResId);
                                String[] descriptionArray = rsrc.getStringArray(descriptionsResId);
                                String[] trackTypeArray = rsrc.getStringArray(trackTypesResId);
                                expander.title = playlist.title;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                newPlaylist = expander.expand(fileArray, titleArray, descriptionArray, trackTypeArray).build();
                            }
                        }
                    }
                    // A cancelled expansion is checked first, so it never replaces the loaded
                    // playlist even if it produced a result.
                    if (expander != null &&
                        expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151784.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            loadedPlaylist = newPlaylist;
                            broadcast.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            localBroadcaster.sendBroadcast(broadcast);
                        }
                        // Saving comes after the EXPANDED broadcast, so the status goes on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, extraFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151784.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static playlist; if nothing has been loaded, savePlaylist receives
                // null and reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.FILENAME"));
            } else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151784.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null &&
            "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151784.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

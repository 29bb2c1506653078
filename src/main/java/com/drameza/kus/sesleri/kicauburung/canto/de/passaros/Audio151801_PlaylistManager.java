/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a status both in a volatile
 * field and in private shared preferences, so other components can poll readStatus, isLoading,
 * isSaving or isExpanding without binding to the service. A loaded or expanded playlist is kept in
 * a process-wide static field, and expand and save read from it, so they only have input after a
 * load or setSharedPlaylist has filled it. Cancel intents are intercepted in onStartCommand on the
 * main thread, which sets flags that the worker checks after loading or expanding.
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

public class Audio151801_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151801.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Extra keys use a different prefix from the action and broadcast names, so receivers must use
     * these constants and not build keys from getActionPrefix.
     */
    public static final String EXTRA_PREFIX = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Names the private preferences file that holds the single STATUS entry, which the static
     * query helpers read and setStatus writes.
     */
    private static final String PREF_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151801.PlaylistManager";
    private static final String PREF_STATUS_KEY = "STATUS";
    /**
     * Holds the most recently loaded or expanded playlist for the whole process; it is written by
     * the worker thread and by setSharedPlaylist.
     */
    private static Playlist sharedPlaylist;
    /**
     * The loader, expander and cancelled fields are volatile because onStartCommand and onDestroy
     * touch them on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
     * its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audio151801_PlaylistManager() {
        // The simple class name becomes the name of the IntentService worker thread.
        super(Audio151801_PlaylistManager.class.getSimpleName());
    }

    /**
     * Passing a max age of 0 turns off the age check in loadPlaylist, whereas a load intent
     * without this extra falls back to a one-day limit in onHandleIntent.
     */
    static Intent newLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(Audio151801_PlaylistManager.ACTION_LOAD, null, context, Audio151801_PlaylistManager.class);
        intent.putExtra(Audio151801_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Audio151801_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null for a missing file, a read error, a cancelled read or a stale file, setting the
     * matching status on every path except cancellation; only a successful load is passed to
     * AudioService and marked FRESH.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return playlist;
        }
        try {
            // The clock is read before the file is read, so the time the read takes is not counted
            // in the playlist's age.
            final long currentTimeMillis = System.currentTimeMillis();
            this.loader.load(this, fileName);
            // A cancelled read returns null without a status change, so the status stays
            // whatever the caller set, normally LOADING.
            if (this.loader.hasFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                return playlist;
            }
            // With maxAgeMillis 86400000 and a stored timestamp 90000000 ms before now, age is
            // 90000000, which is over the limit, so the result is STALE; a timestamp 1000 ms in
            // the future gives age -1000 and is also STALE.
            final long age = currentTimeMillis - this.loader.timestamp;
            // a positive maximum age rejects playlists that are too old or dated in the future
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = this.loader.toPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException ex) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been written yet; valueOf throws IllegalArgumentException
     * if the stored text is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (!sharedPreferences.contains(PREF_STATUS_KEY)) {
                return playlistStatus;
            }
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setSharedPlaylist(final Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name ends as ERROR_SAVING with an error broadcast,
     * and fileName may be null in that broadcast. The loader field is replaced with one that wraps
     * the playlist, which lets a cancel arriving in onStartCommand reach it.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, fileName);
            // SAVED is committed before the broadcast goes out, so a receiver that calls
            // readStatus on receipt already sees SAVED.
            this.setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction(Audio151801_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra(Audio151801_PlaylistManager.EXTRA_FILENAME, fileName);
            this.broadcastManager.sendBroadcast(intent);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }
    }

    /**
     * The field is set first and then persisted; commit writes synchronously, so the stored status
     * is in place before any broadcast that the caller sends next.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(PREF_STATUS_KEY, status.name());
                edit.commit();
            }
        }
    }

    /**
     * The file name and playlist id extras are added only when non-null. The status extra is read
     * from the field, so callers must call setStatus before this method.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Audio151801_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(Audio151801_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(Audio151801_PlaylistManager.EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(Audio151801_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return Audio151801_PlaylistManager.sharedPlaylist;
    }

    /**
     * All three queries read the persisted status, so they work from any ContextWrapper even when
     * this service is not running.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as saving, whether or not the expand request asked for a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager; IntentService calls onCreate
        // before it delivers any intent, so the manager exists by the time onHandleIntent runs.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is not marked cancelled here, because the status check skips it
        // while a save is in progress.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio151801_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is stored before the read starts, so isLoading returns true while the
                // file is being read.
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(Audio151801_PlaylistManager.EXTRA_FILENAME);
                // Without the extra, the maximum age is one day (86400000 ms).
                final long maxAgeMillis = intent.getLongExtra(Audio151801_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                    // Any of three signals reports the load as cancelled: the service-wide flag
                    // set in onStartCommand, a cancelled loader, or a cancelled expander.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio151801_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // The shared reference is replaced before the broadcast is sent, so
                            // receivers that call getSharedPlaylist get the new playlist.
                            Audio151801_PlaylistManager.sharedPlaylist = playlist;
                            broadcastIntent.putExtra(Audio151801_PlaylistManager.EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(Audio151801_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    }
                    // The status extra lets a receiver tell NOT_FOUND, STALE and ERROR_LOADING
                    // apart; a FRESH load never reaches this point.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio151801_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra(Audio151801_PlaylistManager.EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(Audio151801_PlaylistManager.EXTRA_FILENAME, fileName);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                else {
                    // Reached when the load intent has a null or empty file name.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
            }
            else if (Audio151801_PlaylistManager.ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works only on an already shared playlist; without one it reports
                // ERROR_EXPANDING with neither a file name nor an id.
                final Playlist sharedPlaylist = Audio151801_PlaylistManager.sharedPlaylist;
                if (sharedPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                final String playlistId = sharedPlaylist.id;
                boolean saveAfterExpanding = false;
                // Each resource id defaults to 0, and Resources.getStringArray throws
                // NotFoundException for an id that does not exist, so callers must supply all four
                // ids.
                final int filesResId = intent.getIntExtra(Audio151801_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(Audio151801_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(Audio151801_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(Audio151801_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(Audio151801_PlaylistManager.EXTRA_FILENAME);
                Playlist expandedPlaylist = null;
                // A null file name passes this check, so saveAfterExpanding may still be true;
                // savePlaylist then rejects the null name with ERROR_SAVING.
                if (!"".equals(fileName)) {
                    saveAfterExpanding = intent.getBooleanExtra(Audio151801_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, sharedPlaylist.id);
                    return;
                }
                else {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander is seeded with the shared playlist's id, title and metadata
                        // so that the expanded playlist keeps them; expand takes the four resource
                        // arrays.
                        this.expander = new Playlist.PlaylistExpander(sharedPlaylist.id, sharedPlaylist.title);
                        if (this.expander != null) {
                            this.expander.description = sharedPlaylist.description;
                            this.expander.category = sharedPlaylist.category;
                            this.expander.author = sharedPlaylist.author;
                            this.expander.language = sharedPlaylist.language;
                            expandedPlaylist = this.expander.expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)).build();
                        }
                    }
                }
                // Catches a cancel that onStartCommand delivered while expand was running on the
                // worker thread.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist. The shared
                    // reference is switched to the expanded one just below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio151801_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        Audio151801_PlaylistManager.sharedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(Audio151801_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs only after the EXPANDED broadcast, so listeners get that
                    // broadcast first and then SAVED or an error.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expandedPlaylist, fileName);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
            else if (Audio151801_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is currently shared; if none is shared, savePlaylist
                // reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio151801_PlaylistManager.sharedPlaylist, intent.getStringExtra(Audio151801_PlaylistManager.EXTRA_FILENAME));
            }
            else if (Audio151801_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while an earlier intent is still being handled on the worker. The CANCEL intent
        // itself is still passed on, and onHandleIntent ignores it.
        if (intent != null && Audio151801_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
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

/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * Intent at a time. The outcome of each Intent is sent to local listeners as a broadcast. Every
 * step records a PlaylistStatus both in the volatile field and in SharedPreferences, so the static
 * isLoadingOrExpanding-style helpers can query it without a service instance. A loaded or expanded
 * playlist becomes the static currentPlaylist, which later EXPAND and SAVE requests use as their
 * input, so a LOAD must succeed before they can do anything. CANCEL is handled early in
 * onStartCommand on the main thread, which flags the in-flight loader or expander while the worker
 * is still busy.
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

public class Audio151814_PlaylistManager extends IntentService {
    //commands
    public static final String ACTION_LOAD = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151814.PlaylistManager.action.LOAD";
    public static final String EXTRA_FILENAME = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String ACTION_SAVE = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151814.PlaylistManager.action.SAVE";

    /**
     * Needs the four *_RES_ID extras naming string-array resources, plus an optional
     * EXTRA_FILENAME and EXTRA_SAVE_AFTER_EXPANDING to write the result afterwards.
     */
    public static final String ACTION_EXPAND = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151814.PlaylistManager.action.EXPAND";
    public static final String EXTRA_FILES_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_CANCEL = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151814.PlaylistManager.action.CANCEL";

    // broadcast notifications
    public static final String BROADCAST_PLAYLIST_LOADED = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151814.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151814.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151814.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151814.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_PLAYLIST_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.STATUS";

    /**
     * Static, so it outlives each service instance and is shared with setCurrent and getCurrent;
     * replaced only after a successful load or expansion.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy and broadcastError read it;
     * setStatus also persists it under KEY_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never cleared here, so once a CANCEL arrives every later LOAD
     * or EXPAND handled by this same instance reports a cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Volatile so that onStartCommand and onDestroy on the main thread see the object the worker
     * thread is using, and can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Null until onCreate runs; every broadcast in this class goes through it.
     */
    private LocalBroadcastManager broadcasts;
    private static final String KEY_STATUS = "STATUS";
    private static final String PREFS_NAME = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151814.PlaylistManager";

    public Audio151814_PlaylistManager() {
        super("Audio151814_PlaylistManager");
    }
    /**
     * A max age of 0 turns off the staleness check in load, so a file of any age loads; a LOAD
     * Intent without this extra gets the one-day default instead.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent action = new Intent(ACTION_LOAD, null, context, Audio151814_PlaylistManager.class);
        action.putExtra(EXTRA_FILENAME, filename);
        action.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return action;
    }

    // load playlist from file
    private Playlist load(String filename, long maxAgeMillis) {
        // Reads the file through a new PlaylistLoader and returns the playlist, or null when it is
        // missing, stale, failed or cancelled. Each null case except cancellation records a
        // distinct status that onHandleIntent puts into its NOT_LOADED broadcast.
        Playlist p = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the file is read, so the time spent loading does not
                // count toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled or failed while opening, p stays null. A cancel leaves
                // the status set by the caller, LOADING, as it is.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // The check applies only when maxAgeMillis > 0. A negative age means the timestamp
                    // is later than now. With the one-day default of 86400000, a file written 25
                    // hours ago has age 90000000 and is rejected as STALE.
                    if ((maxAgeMillis > 0) && (age < 0 || age > maxAgeMillis)) {
                        // negative age or exceeds max allowed
                        // do not load
                        setStatus(PlaylistStatus.STALE);
                        p = null;
                    } else {
                        p = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the new playlist here, before onHandleIntent
                        // stores it as currentPlaylist and broadcasts success.
                        AudioService.onPlaylistLoaded(p);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                p = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                p = null;
            }
        }
        return p;
    }
    /**
     * Reads the last status written by setStatus in any instance; returns UNKNOWN when nothing has
     * been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        String statusName = PlaylistStatus.UNKNOWN.name();
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(KEY_STATUS)) {
                statusName = settings.getString(KEY_STATUS, statusName);
                // valueOf throws IllegalArgumentException if the stored string names no
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }
    /**
     * Returns PREFS_NAME followed by a dot, which matches the leading part of every ACTION_ and
     * BROADCAST_ string in this class.
     */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    static void setCurrent(Playlist p) {
        Audio151814_PlaylistManager.currentPlaylist = p;
    }
    /**
     * Writes the playlist to the named file. Success broadcasts PLAYLIST_SAVED with the filename;
     * a null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast.
     */
    private void save(Playlist playlist, String filename) {
        IOException ioe = null;

        // A placeholder exception marks bad input, so the failure path at the end handles it the
        // same way as a real write error.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            ioe = new IOException();
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Storing the loader in the field lets onDestroy see it, but onDestroy leaves it alone
            // while the status is SAVING so a write is not interrupted.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);

                    // successfully saved
                    setStatus(PlaylistStatus.SAVED);

                    // broadcast success
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    broadcasts.sendBroadcast(broadcast);
                } catch (IOException e) {
                    ioe = e;
                    e.printStackTrace();
                }
            }
        }
        // The status is set before broadcastError, because that method copies the current status
        // into EXTRA_STATUS.
        if (ioe != null) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first so broadcasts on this thread see the new value even before the
     * preference write completes.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                // commit writes synchronously, so a readStatus call made after this returns
                // already sees the new status.
                editor.commit();
            }
        }
    }


    /**
     * Always carries EXTRA_STATUS from the current field; the filename and playlist ID extras are
     * added only when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcasts.sendBroadcast(broadcast);
    }
    static Playlist getCurrent() {
        return currentPlaylist;
    }



    /**
     * These three checks read the persisted status, so they reflect the last status written by any
     * instance, even after that instance has been destroyed.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }



    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before any Intent is handled, since every branch of onHandleIntent may
        // broadcast.
        broadcasts = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked cancelled unless a save is in
        // progress.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // one day by default
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist p = load(filename, maxAgeMillis);
                    // Any of the three cancel signals wins over the load result, so a playlist
                    // read in full is still discarded if CANCEL arrived meanwhile.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                        if (p != null) {
                            if (p != null) {
                                // successfully loaded
                                // broadcast success
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist becomes current only here, after the cancel check,
                                // so a cancelled load never replaces the previous playlist.
                                currentPlaylist = p;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                                broadcasts.sendBroadcast(broadcast);
                            }
                        } else {
                            // broadcast error
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcasts.sendBroadcast(broadcast);
                        }
                    } else {
                        // The status is set to CANCELLED_LOADING before broadcastError so that the
                        // error broadcast reports the cancellation.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Reached for a null or empty filename; broadcastError then omits
                    // EXTRA_FILENAME when it is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The source is read once into a local so that a concurrent setCurrent cannot
                // change it part way through the expansion.
                final Playlist src = currentPlaylist;
                if (src != null) {
                    String playlistId = src.id;
                    // A missing extra defaults to 0, which names no resource, and getStringArray
                    // throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    Playlist p;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so with the flag set save is called
                    // and reports ERROR_SAVING.
                    boolean save = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Checks for a cancel before any resources are read; this path returns without
                    // reaching the status checks below.
                    if (cancelled) {
                        p = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, src.id);
                        return;
                    } else if (src != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(src.id, src.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descsResId);
                                String[] trackTypes = res.getStringArray(trackTypeResId);

                                // The expanded playlist keeps the source's folder, file path, name
                                // and format, so a later save writes it in the same format.
                                expander.folderPath = src.folderPath;
                                expander.filePath = src.filePath;
                                expander.fileName = src.fileName;
                                expander.format = src.format;

                                p = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                p = null;
                            }
                        } else {
                            p = null;
                        }
                    } else {
                        p = null;
                    }
                    // Cancellation is tested before the result, so an expansion cancelled late
                    // reports CANCELLED_EXPANDING even if it built a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // EXPANDED is recorded and AudioService notified first; the saved file
                        // then holds the expanded playlist, and the save overwrites the status
                        // with SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(p);

                        if (p != null) {
                            // successfully expanded
                            // broadcast success
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcasts.sendBroadcast(broadcast);
                        }
                        if (save) {
                            save(p, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    // Reached when no playlist has been loaded yet; the error carries neither a
                    // filename nor a playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist, so it writes whatever the last successful load or
                // expansion produced.
                setStatus(PlaylistStatus.SAVING);
                save(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here: onStartCommand has already set the cancelled flag
                // and aborted any loading, expanding or saving in progress
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handle cancel requests with the highest priority
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread as soon as the Intent arrives, before it is queued, so the
            // cancel can reach a loader or expander the worker thread is still using.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop; onDestroy then checks the loader and expander again.
                stopSelf();
            }
        }
        // The CANCEL Intent is still queued here and reaches onHandleIntent, where its branch does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}

/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND builds a larger playlist from four string-array
 * resources, SAVE writes the held playlist, and CANCEL stops work in progress. Each step writes a
 * PlaylistStatus both to a field and to private SharedPreferences, so the static helpers such as
 * getStatus and isLoadingOrExpanding can read progress from any context. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. The last loaded or expanded
 * playlist is held in a static field that EXPAND and SAVE read. A LOAD, or a call to
 * setLoadedPlaylist, must therefore come before EXPAND or SAVE, or they report an error.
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

public class Audio151811_PlaylistManager extends IntentService
{
    /**
     * Last value written by persistStatus; volatile because onDestroy and broadcastError read it
     * on different threads from the worker that writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand when a CANCEL intent arrives; LOAD and EXPAND in onHandleIntent check
     * it to report a cancelled outcome.
     */
    private volatile boolean cancelled;
    /**
     * The loader and expander in use are kept in fields so onStartCommand and onDestroy, on the
     * main thread, can mark them cancelled while the worker thread is running them.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Assigned in onCreate; every broadcast path in this class goes through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared across service instances; replaced after a successful LOAD or EXPAND
     * or by setLoadedPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;


    public Audio151811_PlaylistManager()
    {
        // The name passed to IntentService names its worker thread.
        super("Audio151811_PlaylistManager");
    }


    /**
     * Puts a max age of 0, which loadPlaylist treats as no age limit, so the file is used however
     * old it is; an intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null,
            context, Audio151811_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or marked failed. Only
     * the exception, stale and failed paths change the persisted status. A cancelled loader
     * leaves it at LOADING for the caller to resolve.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        
        if (playlistFile != null)
        {
            try
            {
                // The time is taken before load, so the age is measured from when loading began. A
                // file stamped later than that gives a negative age and counts as stale.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                
                // A loader cancelled during load matches neither branch, so nothing is persisted
                // here and onHandleIntent's cancel check reports it.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
                {
                    // Example with the default limit: a timestamp 90000000 ms before now gives
                    // millisecs 90000000, which is above 86400000, so the file is STALE.
                    long millisecs = now - playlistFile.timestamp;

                    //if the playlist file is too old...
                    if (maxAgeMillisecs > 0L)
                    {
                        if (millisecs < 0L || millisecs > maxAgeMillisecs)
                        {
                            persistStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    
                    // AudioService is told of the playlist here, before onHandleIntent sends the
                    // loaded broadcast.
                    playlist = playlistFile.toPlaylist(this);
                    persistStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (playlistFile.hasFailed()) { persistStatus(PlaylistStatus.ERROR_LOADING); }
            }
            catch (FileNotFoundException e)
            {
                persistStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                persistStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Reads the persisted value rather than the instance field, so it works without a running
     * service and returns whatever state the last run left. A missing key gives UNKNOWN, and
     * valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_KEY_STATUS))
        {
            String statusName = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }


    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }


    /**
     * Lets other code supply the playlist that EXPAND and SAVE will use without a LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }


    /**
     * A null playlist, a null or empty filename, or an IOException from save all end in
     * ERROR_SAVING and an error broadcast. Only a successful save returns early, after persisting
     * SAVED and sending the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // When called after EXPAND, this moves the status from EXPANDED to SAVING. While
            // SAVING, onDestroy does not cancel playlistFile.
            persistStatus(PlaylistStatus.SAVING);
            // Replacing playlistFile means a CANCEL arriving now marks this saving loader as
            // cancelled.
            playlistFile = new Playlist.PlaylistLoader(playlist);

            if (playlistFile == null)
            {
                return;
            }

            try
            {
                playlistFile.save(this, filename);
                persistStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        persistStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * The field is updated first so broadcastError can send the name. commit writes synchronously,
     * so a getStatus call made right after this returns already sees the new value.
     */
    private void persistStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null)
            {
                edit.putString(PREF_KEY_STATUS, status.name());
                edit.commit();
            }
        }
    }


    /**
     * Sends the status from the field, so callers persist the outcome first. Filename and playlist
     * id are added only when non-null, so receivers must handle either extra being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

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


    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }


    /**
     * These helpers all read the persisted value through getStatus, so they reflect the last state
     * written even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    

    /**
     * SAVING and EXPANDING both count here because an EXPAND with the save extra moves straight
     * from one to the other.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any intent is handled, since every result path broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    

    @Override
    public void onDestroy()
    {
        //leave a running save alone, but stop any other file work and expanding
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistFile != null)
            {
                if (playlistFile.isPending() || playlistFile.isRunning())
                {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Unlike the loader, the expander is cancelled whatever the status.
        if (playlistExpander != null)
        {
            if (playlistExpander.isPending() || playlistExpander.isRunning())
            {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }


    /**
     * IntentService delivers intents here one at a time, so LOAD, EXPAND and SAVE never overlap
     * within this service. Each branch except CANCEL ends with one broadcast, plus the save's own
     * broadcast when EXPAND saves afterwards.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action))
            {
                // Persisted before the filename check, so isLoadingOrExpanding reports busy for
                // the whole load.
                persistStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day, while createLoadIntent always sends 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                
                if (filename == null || "".equals(filename))
                {
                    //broadcast error not loaded
                    persistStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Returns null on any failure; the status it persisted tells which failure
                // occurred.
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                //loading was cancelled
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    persistStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                //file loaded - broadcast it
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored so that a later EXPAND or SAVE works on this playlist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    return;
                }

                //broadcast error not loaded
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Persisted before the source check, so isExpanding turns true even if this branch
                // then fails.
                persistStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = loadedPlaylist;
                String playlistId = null;

                if (sourcePlaylist != null)
                {
                    playlistId = sourcePlaylist.id;
                }
                else
                {
                    persistStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // A missing resource id extra defaults to 0; getStringArray then throws
                // Resources.NotFoundException, which propagates out of onHandleIntent.
                int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test; savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean save = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Resources resources;
                Playlist playlist = null;
                
                //expand in this thread!
                if (cancelled)
                {
                    persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }
                else if (sourcePlaylist != null && (resources = getResources()) != null)
                {
                    playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                    
                    if (playlistExpander != null)
                    {
                        String[] expandedItemsUrls = resources.getStringArray(filesResourceId);
                        String[] expandedItemsTitles = resources.getStringArray(titlesResourceId);
                        String[] expandedItemsDescriptions = resources.getStringArray(descriptionsResourceId);
                        String[] expandedItemsTrackTypes = resources.getStringArray(trackTypesResourceId);
                        
                        Playlist.PlaylistExpander expander = playlistExpander;
                        expander.imageUrl = sourcePlaylist.imageUrl;
                        expander.label = sourcePlaylist.label;
                        expander.name = sourcePlaylist.name;
                        expander.description = sourcePlaylist.description;
                        playlist = expander.
                            expand(expandedItemsUrls, expandedItemsTitles, expandedItemsDescriptions, expandedItemsTrackTypes).
                            build();
                    }
                }

                // Checked after building, so a CANCEL that arrived during expansion wins over a
                // built playlist.
                if (playlistExpander != null && playlistExpander.isCancelled())
                {
                    //didn't expand!
                    persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (playlist != null)
                {
                    // AudioService hears of the expanded playlist before the broadcast. Replacing
                    // loadedPlaylist means a later SAVE writes the expanded version.
                    persistStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (save)
                    {
                        // savePlaylist then moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING, so EXPANDED does not remain the persisted status.
                        savePlaylist(playlist, filename);
                    }

                    return;
                }
                else
                {
                    // Reached when no playlist was built, for example when getResources returned
                    // null.
                    persistStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // A null loadedPlaylist or a null or empty filename ends in ERROR_SAVING inside
                // savePlaylist.
                persistStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                //nothing to do in onHandleIntent().
                //onStartCommand() has already set the cancelled flag
            }
        }
    }


    /**
     * Runs on the main thread as each intent arrives, before it is queued, which lets CANCEL reach
     * a LOAD or EXPAND the worker is busy with. The CANCEL intent still goes to super, so it is
     * queued and later ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (playlistFile != null)
                {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Key under which persistStatus stores the enum name and getStatus reads it back.
     */
    final static String PREF_KEY_STATUS = "STATUS";

    /**
     * One day: 24 × 60 × 60 × 1000 = 86400000 ms, used when a LOAD intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

    final static String PLAYLIST_MANAGER_PREFERENCES = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151811.PlaylistManager";

    /**
     * Returned by getActionPrefix; each ACTION and BROADCAST constant below starts with it.
     */
    final static String ACTION_PREFIX = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151811.PlaylistManager.";

    final static String ACTION_LOAD = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151811.PlaylistManager.action.LOAD";
    final static String ACTION_EXPAND = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151811.PlaylistManager.action.EXPAND";
    final static String ACTION_SAVE = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151811.PlaylistManager.action.SAVE";
    final static String ACTION_CANCEL = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151811.PlaylistManager.action.CANCEL";

    final static String BROADCAST_ERROR = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151811.PlaylistManager.broadcast.ERROR";
    final static String BROADCAST_PLAYLIST_LOADED = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151811.PlaylistManager.broadcast.PLAYLIST_LOADED";
    final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    final static String BROADCAST_PLAYLIST_EXPANDED = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151811.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    final static String BROADCAST_PLAYLIST_SAVED = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151811.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys use their own prefix, which does not start with ACTION_PREFIX.
     */
    final static String EXTRA_FILENAME = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.FILENAME";
    final static String EXTRA_FILES_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final static String EXTRA_SAVE_AFTER_EXPANDING = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    final static String EXTRA_MAX_AGE_MILLISECS = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS";
    final static String EXTRA_PLAYLIST_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.PLAYLIST_ID";
    final static String EXTRA_STATUS = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.STATUS";
}

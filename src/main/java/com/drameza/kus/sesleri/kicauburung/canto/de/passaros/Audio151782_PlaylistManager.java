/*
 * Runs playlist jobs one at a time on a background worker thread: loading a playlist from a JSON
 * file, expanding the current playlist with tracks read from string-array resources, and saving it
 * back to a file. Each job reports its outcome through local broadcasts and records a status both
 * in a field and in private shared preferences, so the static query methods can read the status
 * from any context. The static currentPlaylist is set by a successful load or expand, or by
 * setCurrentPlaylist, and EXPAND and SAVE act on it. A cancel intent is handled on the main thread
 * in onStartCommand by setting volatile flags that the worker checks after each job step.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio151782_PlaylistManager extends IntentService {

	/**
	 * Besides building the action names, this prefix with its trailing dot removed is the name of
	 * the preferences file that holds the status.
	 */
	public static String getPrefix() {
		return "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151782.PlaylistManager.";
	}
	
    /**
     * Incoming actions; ACTION_LOAD, for example, is the prefix followed by "action.LOAD".
     */
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * Outgoing actions, sent only through the local broadcast manager, so only receivers in this
     * process get them.
     */
    public static final String ACTION_ERROR = getPrefix() + "broadcast.ERROR";
    public static final String ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys are literal strings and do not start with getPrefix().
     */
    public static final String EXTRA_FILENAME = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_STATUS = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Assigned in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent; nothing in this class clears it, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Static so the playlist outlives the service instance, which is destroyed once its intent
     * queue is empty.
     */
    private static Playlist currentPlaylist;

    public Audio151782_PlaylistManager() {
		super("Audio151782_PlaylistManager");
	}

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
     * age limit is above zero.
     */
    static Intent createLoadIntent(Context context, String jsonFileName) {
    	Intent result = new Intent(ACTION_LOAD, null, context, Audio151782_PlaylistManager.class);
    	result.putExtra(EXTRA_FILENAME, jsonFileName);
    	result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return result;    	
    }
    
    /**
     * Returns null when the loader is cancelled or still pending, leaving the status at LOADING in
     * those cases. It also returns null when the data is stale (STALE), missing (NOT_FOUND) or
     * unreadable (ERROR_LOADING). Example: a limit of 86,400,000 ms and a timestamp two days old
     * give an age of 172,800,000 ms, which exceeds the limit and yields STALE. A timestamp in the
     * future gives a negative age and is also treated as stale.
     */
    private Playlist loadPlaylist(String jsonFileName, long maxAgeInMilliseconds) {
        Playlist result = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
        	try {
				// Captured before the load starts, so the file's timestamp is compared against the
				// time the load began.
				long dateNow = System.currentTimeMillis();
				loadTask.load(this, jsonFileName);
		    	if (loadTask.isCancelled()) {
		    		return result;
		    	}
				if (loadTask.isPending()) {
		    		return result;
		    	}
	    		long ageInMilliseconds = dateNow - loadTask.timestamp;
	    		if ((maxAgeInMilliseconds > 0) && ((ageInMilliseconds < 0) || (ageInMilliseconds > maxAgeInMilliseconds))) {
	    			setStatus(PlaylistStatus.STALE);
	    			return null;
	    		}
				result = loadTask.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// The audio service gets the playlist before the caller publishes it in
				// currentPlaylist and broadcasts it.
				AudioService.onPlaylistLoaded(result);
	        } catch (FileNotFoundException e) {
	            setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
				e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return result;
    }    
    
	/**
	 * Reads the persisted status rather than the instance field, so it works from any context and
	 * after the service has been destroyed. It returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// the preferences file is named after the prefix without its trailing dot
		SharedPreferences preferences = wrapper.getSharedPreferences(getPrefix().substring(0, getPrefix().length()-1), Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS"))
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	/**
	 * Sets the playlist that later EXPAND and SAVE intents act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
    }

	/**
	 * A null playlist or a null or empty file name fails at once with ERROR_SAVING and an error
	 * broadcast. Otherwise the playlist is wrapped in a loader, which is kept in loadTask, and
	 * written to the file. Success broadcasts SAVED with the file name.
	 */
	private void savePlaylist(Playlist playlist, String jsonFileName) {
        if ((playlist == null) || (jsonFileName == null) || "".equals(jsonFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(jsonFileName, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        loadTask = new Playlist.PlaylistLoader(playlist);
        if (loadTask == null)
        	return;
        try {
			loadTask.save(this, jsonFileName);
			setStatus(PlaylistStatus.SAVED);
			Intent result = new Intent();
			result.setAction(Audio151782_PlaylistManager.ACTION_PLAYLIST_SAVED);
			result.addCategory(Intent.CATEGORY_DEFAULT);
			result.putExtra(Audio151782_PlaylistManager.EXTRA_FILENAME, jsonFileName);
			broadcaster.sendBroadcast(result);
		} catch (IOException e) {
			e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(jsonFileName, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so getStatus callers see the new value before any broadcast
	 * that follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = this.getSharedPreferences(getPrefix().substring(0, getPrefix().length()-1), Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}		
	}

	/**
	 * The current status travels with the error, letting receivers tell one failure from another.
	 * The file name and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String jsonFileName, String playlistId) {
		Intent result = new Intent();
		result.setAction(ACTION_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, status.name());
		if (jsonFileName != null)
			result.putExtra(EXTRA_FILENAME, jsonFileName);
		if (playlistId != null)
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(result);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * This check and the two after it read the persisted status through getStatus, not the status
     * field.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
    	return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    	PlaylistStatus status = getStatus(wrapper);
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    	PlaylistStatus status = getStatus(wrapper);
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }    
	
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, because saving also runs through
        // loadTask and stopping it would interrupt the write.
        if (status != PlaylistStatus.SAVING) {
            if ((loadTask != null)
                    && (loadTask.isPending() || loadTask.isRunning())) {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expandTask != null)
                && (expandTask.isPending() || expandTask.isRunning()) ) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The platform may deliver a null intent to onHandleIntent, and such a call does nothing.
        if (intent == null)
        	return;
        
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String jsonFileName = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the limit is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms, which
            // fits in an int and is widened to long.
            long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
            if ((jsonFileName == null) || "".equals(jsonFileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(jsonFileName, null);
                return;
            }
            Playlist loadedPlaylist = loadPlaylist(jsonFileName, maxAgeInMilliseconds);
            // A cancel request from onStartCommand can arrive during the load, so it is checked
            // afterwards. If any of the three flags is set, the result is CANCELLED_LOADING and an
            // error broadcast, not PLAYLIST_NOT_LOADED.
            if (cancelled
                    || ((loadTask != null) && loadTask.isCancelled())
                    || ((expandTask != null) && expandTask.isCancelled())
                    ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(jsonFileName, null);
                return;
            }
            if (loadedPlaylist != null) {
                if (loadedPlaylist != null) {
                	Intent result = new Intent();
                	result.setAction(Audio151782_PlaylistManager.ACTION_PLAYLIST_LOADED);
                	result.addCategory(Intent.CATEGORY_DEFAULT);
                	// Stored before the broadcast is sent, so receivers calling getCurrentPlaylist
                	// get the new playlist.
                	currentPlaylist = loadedPlaylist;
                	result.putExtra(Audio151782_PlaylistManager.EXTRA_FILENAME, jsonFileName);
                	result.putExtra(Audio151782_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                	broadcaster.sendBroadcast(result);
                }
                return;
            } else {
            	// The status extra tells why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING,
            	// or LOADING if the loader was still pending.
            	Intent result = new Intent();
            	result.setAction(Audio151782_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
            	result.addCategory(Intent.CATEGORY_DEFAULT);
            	result.putExtra(Audio151782_PlaylistManager.EXTRA_STATUS, status.name());
            	result.putExtra(Audio151782_PlaylistManager.EXTRA_FILENAME, jsonFileName);
            	broadcaster.sendBroadcast(result);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Copied to a local so that a later change to the static field does not affect this
            // expansion.
            Playlist originalPlaylist = currentPlaylist;
            if (originalPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = originalPlaylist.id;
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String jsonFileName = intent.getStringExtra(EXTRA_FILENAME);
            // Saving happens only when the flag is true and the file name is not empty. With a
            // null file name and the flag true, the save is attempted and savePlaylist rejects it
            // with ERROR_SAVING.
            boolean saveAfterExpanding = "".equals(jsonFileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            if (cancelled) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, originalPlaylist.id);
            	return;
            } else if (originalPlaylist != null) {
            	Resources res = this.getResources();
            	if (res != null) {
		            // The expander starts from the original id, title and metadata, then adds
		            // tracks from four string arrays read from the given resource ids.
		            expandTask = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
		            if (expandTask != null) {
		            	String files[] = res.getStringArray(filesResId);
		            	String titles[] = res.getStringArray(titlesResId);
		            	String descriptions[] = res.getStringArray(descriptionsResId);
		            	String trackTypes[] = res.getStringArray(trackTypesResId);
		            	expandTask.description = originalPlaylist.description;
		            	expandTask.image = originalPlaylist.image;
		            	expandTask.author = originalPlaylist.author;
		            	expandTask.extras = originalPlaylist.extras;
		            	expandedPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).build();
		            }
            	}
            }
            // Cancellation during expansion is checked only after expand() returns, and it
            // discards the result.
            if ((expandTask != null) && expandTask.isCancelled()) {
	            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, playlistId);
	            return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The service is given the expanded playlist, before currentPlaylist is replaced
                // below.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                	Intent result = new Intent();
                	result.setAction(Audio151782_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                	result.addCategory(Intent.CATEGORY_DEFAULT);
                	currentPlaylist = expandedPlaylist;
                	result.putExtra(Audio151782_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                	broadcaster.sendBroadcast(result);
                }
            	// Runs after the EXPANDED broadcast, so the status moves on from EXPANDED to
            	// SAVING and then to SAVED or ERROR_SAVING.
            	if (saveAfterExpanding)
            		savePlaylist(expandedPlaylist, jsonFileName);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        } else if (ACTION_SAVE.equals(action)) {
            // Saves currentPlaylist, so a load, an expand or setCurrentPlaylist must come first;
            // otherwise the save ends with ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getCurrentPlaylist();
            String jsonFileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, jsonFileName);
            return;
        } else if (ACTION_CANCEL.equals(action)) {
        	// cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent joins the worker queue, so a cancel takes effect
     * while an earlier job is still running. The cancel intent is still passed to super, and
     * onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
        
}

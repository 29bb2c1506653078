/*
 * Background service that loads, expands and saves a playlist, one request at a time on its worker
 * thread. It publishes results through local broadcasts and a process-wide static playlist. LOAD
 * reads a file through PlaylistLoader and rejects it when it is older than the allowed age. EXPAND
 * builds a playlist from the shared one plus four string-array resources and may then save it;
 * SAVE writes the shared playlist to a file. Each step's status is kept in a field and also
 * committed to SharedPreferences, so the static helpers can read it from any ContextWrapper.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Playlist.PlaylistExpander;
import com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Playlist.PlaylistLoader;

public class Audio151778_PlaylistManager extends IntentService {

	/**
	 * Holds the playlist most recently produced by LOAD or EXPAND. EXPAND and SAVE read it, so
	 * without one they end in ERROR_EXPANDING or ERROR_SAVING.
	 */
	private static Playlist sharedPlaylist;
	static final String PREFS_NAME = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151778.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	/**
	 * 24 * 60 * 60 * 1000. A LOAD uses this as its max file age when the intent carries no age
	 * extra.
	 */
	private static final long DAY_MILLISECS = 86400000L;
	static final String ACTION_LOAD = PREFS_NAME + ".action.LOAD";
	static final String ACTION_EXPAND = PREFS_NAME + ".action.EXPAND";
	static final String ACTION_SAVE = PREFS_NAME + ".action.SAVE";
	static final String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";
	/**
	 * The volatile fields are read and written from both the main thread (onStartCommand,
	 * onDestroy) and the worker thread (onHandleIntent).
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a CANCEL intent.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	public static final String BROADCAST_PLAYLIST_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFS_NAME + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PREFS_NAME + ".broadcast.ERROR";
	
	public static final String EXTRA_STATUS = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_FILENAME = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PREFIX = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public Audio151778_PlaylistManager()
	{
		super(Audio151778_PlaylistManager.class.getSimpleName()); 
	}
	
	/**
	 * Every ACTION_* and BROADCAST_* name here starts with this string, so a receiver can match
	 * them by prefix.
	 */
	public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }    
    
	/**
	 * Reads the persisted status rather than the field, so callers without the service instance
	 * see the last value setStatus committed. A missing key gives UNKNOWN. The stored string
	 * always comes from an enum name, which valueOf maps back.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) 
	{
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREFS_KEY_STATUS)) {
        	status = PlaylistStatus.valueOf(sp.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
    	return status;
    }
	
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
	
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The field and the preferences are updated together. commit() writes synchronously, so the
	 * status is stored before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = super.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * IntentService handles queued intents one at a time, so a CANCEL waiting in the queue would
	 * only run after the current job. Handling it here, on arrival, flags the running loader or
	 * expander mid-job. The intent still goes to super and later reaches onHandleIntent, which
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
				    loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
    @Override
    public void onDestroy() {
    	// A save that is under way is left to finish; only a pending or running load is cancelled.
    	if (status != PlaylistStatus.SAVING && loader != null) {
    		if (loader.isPending() || loader.isRunning()) {
    			loader.state = PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	if (expander != null) {
    		if (expander.isPending() || expander.isRunning()) {
    			expander.cancel();
    		}
    	}
        super.onDestroy();
    }
    
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }    
	
	static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) 
	{
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio151778_PlaylistManager.class);		
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}	
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECS);
				// A null or empty name fails at once with ERROR_LOADING, and no loader is created.
				if (filename == null || "".equals(filename)) 
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
				
				// Cancellation is checked before the result, so a cancelled load reports
				// CANCELLED_LOADING even when a playlist came back.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) 
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} 
				else if (playlist == null) 
				{
					// The status carried here is STALE, NOT_FOUND or ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} 
				else if (playlist != null) 
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before the broadcast goes out, so a receiver that
					// calls getSharedPlaylist gets this one.
					setSharedPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);				
				Playlist playlist = null;
				final Playlist sharedPlaylist = getSharedPlaylist();
				String playlistId = null;
				if (sharedPlaylist != null) {
					playlistId = sharedPlaylist.id;
					// Each of these ids must name a string-array resource. getStringArray throws
					// Resources.NotFoundException for an id that names none.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename leaves it on when the
					// flag is set, and savePlaylist then ends with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A CANCEL that arrived before this point stops the job before any resources
					// are read.
					if (cancelled) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} 
					else if (sharedPlaylist != null) 
					{
						Resources res = super.getResources();
						if (res != null) 
						{
						    // The playlist metadata is copied from the shared playlist; expand
						    // then works with the four arrays.
						    expander = new PlaylistExpander(sharedPlaylist.id, sharedPlaylist.title);
						    if (expander != null) 
						    {
							    String[] files = res.getStringArray(filesResId);
							    String[] titles = res.getStringArray(titlesResId);
							    String[] descriptions = res.getStringArray(descriptionsResId);
							    String[] trackTypes = res.getStringArray(trackTypesResId);
							    expander.description = sharedPlaylist.description;
							    expander.artwork = sharedPlaylist.artwork;
							    expander.category = sharedPlaylist.category;
							    expander.source = sharedPlaylist.source;
							    Playlist expandedPlaylist = expander.expand(
							    	files, titles, descriptions, trackTypes).build();
						
							    playlist = expandedPlaylist;
						    }
						}
					}
					// A cancel during expand is detected after it returns, and it overrides any
					// result.
					if (expander != null && expander.isCancelled()) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} 
					else if (playlist != null) 
					{
						setStatus(PlaylistStatus.EXPANDED);
						// This receives the expanded playlist, which becomes shared just below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) 
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setSharedPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);							
						}
						// Saving runs after EXPANDED is set and broadcast, on the same thread, so
						// its own SAVED or ERROR_SAVING status replaces EXPANDED.
						if (saveAfterExpanding) 
						{
							savePlaylist(playlist, filename);
						}
					} 
					else 
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} 
				else {
					// With no shared playlist there is nothing to expand, so the error broadcast
					// carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} 
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The playlist written is whatever is shared when this intent is handled, so a
				// LOAD or EXPAND queued ahead of it decides the content.
				Playlist playlist = getSharedPlaylist();
				savePlaylist(playlist, filename);
			} 
			else if (ACTION_CANCEL.equals(action)) 
			{
				// handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns a playlist only when the load succeeds and the file is fresh enough. Every other
	 * outcome returns null, and the status field holds the reason, except after a cancel, where
	 * the status stays LOADING. Example with the one-day default: a file saved 30 hours earlier
	 * has age 108000000 > 86400000 and is STALE. A future timestamp gives a negative age, which is
	 * STALE unless the max age is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) 
	{
		long timeNow = System.currentTimeMillis();
		// The loader goes into the field before loading, so onStartCommand and onDestroy can
		// cancel it while load runs.
		loader = new PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try 
			{
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) 
				{
					long fileAge = timeNow - loader.timestamp;
					if (maxAgeInMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeInMillis)) 
					{
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// shares and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} 
					else { setStatus(PlaylistStatus.STALE); return null; } 
				}
				else if (loader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); }
			} catch (java.io.FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND);
			} catch (java.io.IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING);}
		}
		return playlist;
	}
	
	/**
	 * Saves only with a non-null playlist and a non-empty filename. Any other input, or an
	 * IOException from save, falls through to ERROR_SAVING and an error broadcast with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so a later CANCEL sets this loader's state to
			// CANCELLED, while onDestroy leaves it alone as long as the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				} catch (java.io.IOException e) { e.printStackTrace();}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The status extra is the field's current value, so callers set the failure status first. The
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
}

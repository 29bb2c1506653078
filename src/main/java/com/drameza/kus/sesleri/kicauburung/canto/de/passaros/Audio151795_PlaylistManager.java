/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Progress is kept in two
 * places: a volatile field that feeds the status extra of broadcasts, and a shared-preference
 * entry that the static helpers read from other components. A loaded or expanded playlist is held
 * in a static field, so EXPAND and SAVE act on whatever the last LOAD, EXPAND or
 * setCurrentPlaylist left there. Cancel intents are intercepted in onStartCommand on the main
 * thread, which flags the running loader or expander, and onHandleIntent checks those flags after
 * the work returns.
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

public class Audio151795_PlaylistManager extends IntentService 
{
	private final static String ACTION_PREFIX = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151795.PlaylistManager.";
	/**
	 * Extra keys use a different prefix from the action names, so receivers should use these
	 * constants rather than rebuild the strings.
	 */
	private final static String EXTRA_PREFIX = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.";
	/**
	 * Preference file holding the single "STATUS" key written by setStatus and read by getStatus.
	 */
	private final static String PREFS_NAME = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151795.PlaylistManager";
	
	public final static String ACTION_LOAD 		= ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND 	= ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_SAVE 		= ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_CANCEL 	= ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered inside this app's process
	 * get them.
	 */
	public final static String ACTION_BROADCAST_ERROR 			= ACTION_PREFIX + "broadcast.ERROR";
	public final static String ACTION_BROADCAST_PLAYLIST_LOADED 			= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String ACTION_BROADCAST_PLAYLIST_NOT_LOADED 		= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String ACTION_BROADCAST_PLAYLIST_SAVED 			= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public final static String ACTION_BROADCAST_PLAYLIST_EXPANDED 			= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * When absent, onHandleIntent uses one day (86400000 ms); 0 or less accepts a file of any age.
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * String-array resource ids read with getStringArray during EXPAND; each defaults to 0 when
	 * missing.
	 */
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when EXTRA_FILENAME is the empty string.
	 */
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Assigned in onCreate; every broadcast path dereferences it, so none may run before onCreate.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager = null;
	/**
	 * Static, so it outlives each service instance while the process lives and is shared with the
	 * static accessors.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Last value passed to setStatus; broadcastError and the NOT_LOADED broadcast copy its name
	 * into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread; nothing in this
	 * class sets it back to false.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Held in fields so that onStartCommand and onDestroy, on the main thread, can cancel the work
	 * the worker thread is doing.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * Name given to the IntentService worker thread.
	 */
	public Audio151795_PlaylistManager() {
		super("Audio151795_PlaylistManager");
	}

	/**
	 * Creates an intent that can be passed to startService() to load
	 * a playlist, regardless of its age.
	 * @param filename The full name of the file to load, including the path.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent loadIntent = new Intent(Audio151795_PlaylistManager.ACTION_LOAD, null, context, Audio151795_PlaylistManager.class);
		loadIntent.putExtra(Audio151795_PlaylistManager.EXTRA_FILENAME, filename);
		// loadPlaylist tests the age only when maxAgeMillis > 0, so 0L skips the check that the
		// one-day default would otherwise apply.
		loadIntent.putExtra(Audio151795_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}

	/**
	 * Loads the playlist file specified by filename.
	 * @param maxAgeMillis The maximum age of the file; 0 or less accepts any age.
	 * @return The loaded playlist, or null if it is stale, missing, unreadable
	 * or loading was stopped.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus failStatus = PlaylistStatus.UNKNOWN;
		// A new loader replaces the field on each call, so a cancel always targets the current
		// load.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before load() so a slow read does not count toward the file's age.
				final long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				// The loader may have been marked CANCELLED by onStartCommand or onDestroy while
				// load() ran.
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				// A cancelled load returns without touching status; onHandleIntent then records
				// CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
		    		// Loading was stopped; nothing more to do here.
					return null;
				}
				
				final long filecreated_at = loader.timestamp;
				final long fileagemillis = now - filecreated_at;

				// Example: now = 1,000,000 and timestamp = 400,000 give an age of 600,000, which
				// passes a one-day limit; a timestamp later than now gives a negative age and is
				// also STALE.
				if (maxAgeMillis > 0 && (fileagemillis < 0 || fileagemillis > maxAgeMillis)) {
					failStatus = PlaylistStatus.STALE;
				} else {
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist here, before onHandleIntent stores it in
					// currentPlaylist and sends the LOADED broadcast.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND and, unlike other I/O errors, without a
				// stack trace.
				failStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				failStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			// Reached only for a stale file or a caught exception; playlist is still null.
			setStatus(failStatus);
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted value, so any component can call it without the service running; valueOf
	 * throws IllegalArgumentException if the stored text matches no enum constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(Audio151795_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
						prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Lets other code seed the playlist that EXPAND and SAVE operate on.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		// setStatus must come before broadcastError, because broadcastError copies the status
		// field into EXTRA_STATUS.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Stored in the shared field while status is SAVING, which makes onDestroy leave it alone.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent savedIntent = new Intent();
			savedIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(savedIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the status of the playlist manager that will be returned
	 * by the getStatus() method.
	 * @param aStatus
	 */
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		final SharedPreferences prefs = getSharedPreferences(
				Audio151795_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", aStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_FILENAME and EXTRA_PLAYLIST_ID are added only when non-null, so receivers must allow
	 * for either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(errorIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks read the persisted status, which keeps its last value even after the service
	 * instance that wrote it has stopped.
	 */
	static boolean isExpanding(final ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// During a save the loader holds the playlist being written, so it is not marked cancelled
		// here.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load playlist.
				setStatus(PlaylistStatus.LOADING);

				// LOADING is recorded before the filename is checked, so an empty name briefly
				// shows LOADING before ERROR_LOADING.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Checked after loadPlaylist returns, so a cancel arriving after a successful
					// load still ends in CANCELLED_LOADING and no LOADED broadcast, although
					// AudioService has already been handed the playlist.
					if (cancelled || (loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (playlist != null) {
						// Broadcast loaded intent.
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Stored before broadcasting so a receiver that calls
							// getCurrentPlaylist sees the new playlist.
							currentPlaylist = playlist;
							
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// Broadcast not loaded intent.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					// Broadcast error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Local copy, so a setCurrentPlaylist call from another thread cannot swap the
				// playlist mid-expansion.
				final Playlist currentPlaylist = Audio151795_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					final String currentPlaylistId = currentPlaylist.id;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Only an empty name turns saving off here; a null name still reaches
					// savePlaylist, which rejects it with ERROR_SAVING.
					if ("".equals(filename)) {
						saveAfter = false;
					}
					
					Playlist expanded = null;
					
					// Only a cancel received before expansion starts is caught here; one arriving
					// during expand() is caught by the isCancelled check below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, 
									currentPlaylist.title);
							if (expander != null) {
								// getStringArray throws Resources.NotFoundException for an id that
								// does not exist, including the default 0.
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// id and title go through the constructor; these four fields are
								// copied so the expanded playlist keeps the current metadata.
								expander.source = currentPlaylist.source;
								expander.author = currentPlaylist.author;
								expander.description = currentPlaylist.description;
								expander.language = currentPlaylist.language;
								expanded = expander
										.expand(filenames, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					}
					
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the expanded playlist; the static field is
						// replaced only afterwards.
						AudioService.onPlaylistExpanded(expanded);
						
						// Broadcast expanded intent.
						if (expanded != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Replaced before the broadcast so receivers reading
							// getCurrentPlaylist get the expanded playlist.
							Audio151795_PlaylistManager.currentPlaylist = expanded;
							
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						
						if (saveAfter) {
							// savePlaylist moves status from EXPANDED through SAVING to SAVED or
							// ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					} else {
						// Reached when getResources() returned null or the built playlist is null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					// No LOAD, EXPAND or setCurrentPlaylist has stored a playlist yet.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save playlist.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Uses the static playlist; if none is set, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here; cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Queue the intent for onHandleIntent().
		return super.onStartCommand(intent, flags, startId);
	}
}

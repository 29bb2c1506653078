/*
 * Runs playlist work on one background worker thread. An intent names an action, onHandleIntent
 * sends it to loading, expanding or saving, and each outcome goes out as a local broadcast. Every
 * step records a PlaylistStatus both in a volatile field and in private shared preferences, so
 * other components can read the last status through the static helpers without a service instance.
 * The loaded or expanded playlist is kept in a static field that all callers share. Cancellation
 * arrives through onStartCommand, which sees each intent as it arrives, sets a flag and cancels
 * the active loader or expander.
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
 * Loads, expands and saves playlists in the background via the actions {@link #ACTION_LOAD},
 * {@link #ACTION_EXPAND}, {@link #ACTION_SAVE} and {@link #ACTION_CANCEL}. Results are sent as
 * local broadcasts, and the last {@link PlaylistStatus} is kept in shared preferences.
 * 
 * @see Playlist
 */
public class Audio151789_PlaylistManager extends IntentService {
	
	/**
	 * Action and broadcast names are built from this prefix, while extras use EXTRA_PREFIX below,
	 * so the two prefixes differ.
	 */
	private static final String ACTION_PREFIX = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151789.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.";
	private static final String SAVED_PREFERENCES_NAME = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151789.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so the playlist outlives each service instance and is shared through
	 * getCurrentPlaylist and setCurrentPlaylist; this class replaces it only after a successful
	 * load or expansion.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	
	/**
	 * Set by a cancel intent and never reset in this class, so later intents handled by the same
	 * instance still see it as true.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Mirrors the value that setStatus writes to preferences; broadcasts take their EXTRA_STATUS
	 * from it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;
	
	public Audio151789_PlaylistManager () {
		super("Audio151789_PlaylistManager");
	}
	
	public static String getActionPrefix () {
		return ACTION_PREFIX;
	}
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String PLAYLIST_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String CONTENT_LOADED = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String CONTENT_NOT_LOADED = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String CONTENT_SAVED = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String CONTENT_LOAD_ERROR = PLAYLIST_BROADCAST_PREFIX + "ERROR";
	static final String CONTENT_EXPANDED = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISEC = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID"; 
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING"; 
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID"; 
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID"; 
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID"; 
	
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Create an Intent that starts loading the Playlist stored in the given file.
	 * 
	 * @param context Used to create the Intent.
	 * @param filename Name of the playlist file to load.
	 * @return Intent
	 */
	static Intent createLoadIntent (Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist is
		// accepted whatever its timestamp.
		Intent parms = new Intent(Audio151789_PlaylistManager.ACTION_LOAD, null, context, Audio151789_PlaylistManager.class);
		parms.putExtra(Audio151789_PlaylistManager.EXTRA_FILENAME, filename);
		parms.putExtra(Audio151789_PlaylistManager.EXTRA_MAX_AGE_MILLISEC, 0L);
		return parms;
	}

	/**
	 * Returns the parsed playlist, or null when loading failed, was cancelled, found no file or
	 * found a stale one; the reason is left in status for the caller to broadcast.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillisec) {

		// Load from the given file
		Playlist ret = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// Returns null. A failure sets ERROR_LOADING; a cancel sets no status, so it stays
				// LOADING. The caller then checks cancellation itself.
				if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistLoader.isCancelled()||playlistLoader.hasFailed()) return ret;
				long distance = now - playlistLoader.timestamp;
				// Example: with maxAge 86400000 and a timestamp 90000000 ms before now, distance
				// exceeds the limit, so the result is STALE. A negative distance, meaning a
				// timestamp after now, is also STALE, and maxAge 0 skips the check.
				if ((maxAgeMillisec > 0L) && ((distance < 0L) || (distance > maxAgeMillisec))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				ret = playlistLoader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told here, before the caller stores the playlist in
				// currentPlaylist and broadcasts it.
				AudioService.onPlaylistLoaded(ret);
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return ret;
	}
	
	/**
	 * Reads the status that setStatus persisted, so it works from any context without a running
	 * service, and returns UNKNOWN if nothing was stored. valueOf throws if the stored text
	 * matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SAVED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				ret = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ret;
	}
	
	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist (Playlist pl) {
		currentPlaylist = pl;
	}

	static boolean isExpanding (ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Like the two helpers beside it, this reads the persisted status, so the result may describe
	 * a service instance that has already stopped.
	 */
	static boolean isLoadingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, so the results stay inside the
		// app process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone so the file write can finish. Otherwise a pending or
		// running load is marked cancelled, and an active expander is cancelled whatever the
		// status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning()||playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
        super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Extract values from extras, call loadPlaylist, and broadcast results.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra defaults to one day (86400000 ms); createLoadIntent
				// always sends 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC, 86400000L);
				if ((filename != null) && !"".equals(filename)) {
					Playlist newList = loadPlaylist(filename, maxAge);
					// Don't broadcast the result after cancel() was called.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						// CANCELLED_LOADING overwrites any status that loadPlaylist set, so
						// listeners see the cancel and not the failure behind it.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (newList != null) {
						if (newList != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(CONTENT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending, so receivers that call getCurrentPlaylist
							// already get the new list.
							currentPlaylist = newList;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newList.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(CONTENT_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// A null or empty filename skips loading entirely and is reported as
					// ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the playlist kept from the last load or expansion; without
				// one there is nothing to extend.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					boolean save = false;
					Playlist newList = null;
					// Each of the four resource-id extras must name a string array; a missing
					// extra reads as 0, which getStringArray cannot resolve.
					final int resId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this test, so save can be true with no filename;
					// savePlaylist then ends in ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander takes the old playlist's id, title, details, source,
							// category and options, so the expanded list keeps the same id in its
							// broadcast.
							playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (playlistExpander != null) {
								String media[] = res.getStringArray(resId);
								String titles[] = res.getStringArray(titlesResId);
								String descriptions[] = res.getStringArray(descriptionsResId);
								String types[] = res.getStringArray(trackTypesResId);
								playlistExpander.details = oldPlaylist.details;
								playlistExpander.source = oldPlaylist.source;
								playlistExpander.category = oldPlaylist.category;
								playlistExpander.options = oldPlaylist.options;
								newList = playlistExpander.expand(media, titles, descriptions, types).build();
							}
						}
					}
					
					// Cancellation is checked first, so it wins even if build returned a list.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					}
					else if (newList == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the new playlist. currentPlaylist is replaced only afterwards.
						AudioService.onPlaylistExpanded(newList);
						if (newList != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(CONTENT_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newList;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newList.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						
						// Save the expanded playlist if requested.
						if (save) {
							// Runs on the same worker thread after the expanded broadcast, so
							// CONTENT_EXPANDED always comes before CONTENT_SAVED or the save
							// error.
							savePlaylist(newList, filename);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This local copy hides the static field of the same name; it is read through the
				// getter at the moment the intent is handled.
				Playlist currentPlaylist = Audio151789_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Already handled in onStartCommand().
			}
		}
	}
	
	/*
	 * Save a Playlist object to a filename.
	 */
	private void savePlaylist (Playlist currentPlaylist, String filename) {
		// A null playlist, or a null or empty filename, ends in ERROR_SAVING with an error
		// broadcast.
		if (currentPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This reuses the loader field, so a cancel intent also marks this saver; onDestroy
			// leaves it alone while status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(currentPlaylist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(CONTENT_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit() writes synchronously on the calling thread, so once this returns, getStatus from
	 * another component sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(SAVED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Load, expand and save failures all share CONTENT_LOAD_ERROR. Receivers tell them apart by
	 * EXTRA_STATUS, and the filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(CONTENT_LOAD_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	    	final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	
	        	if (playlistLoader != null) {
	        		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if (playlistExpander != null) {
	        		playlistExpander.cancel();
	        	}
	        	
	        	// stopSelf() without a start id stops the service, which leads to onDestroy and
	        	// its own cancellation of a running loader or expander.
	        	stopSelf();
	        }
    	}
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Loads, expands and saves playlists on the IntentService worker thread, one request at a time.
 * Each outcome goes out as a local broadcast. Progress is kept in a volatile field and also
 * written to shared preferences, so other components can read it through the static status
 * helpers. A load reads a file through a loader, turns it down if it is older than a max age, and
 * on success becomes the shared current playlist. An expand builds a fuller playlist from that
 * current playlist plus four resource string arrays, replaces it, and can then save it. Cancel
 * intents are handled in onStartCommand on the main thread, which sets flags that the worker
 * checks between steps.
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

public class Audio151780_PlaylistManager extends IntentService
{
	/**
	 * The common leading part of every action and broadcast name in this class, returned by
	 * getActionPrefix.
	 */
	public static final String ACTION_PREFIX = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151780.PlaylistManager.";
	private static final String ACTION_LOAD = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151780.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151780.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151780.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151780.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151780.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151780.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151780.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151780.PlaylistManager.broadcast.ERROR";
	static final String EXTRA_FILENAME = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.STATUS";
	private static final String PREFS_NAME = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151780.PlaylistManager";
	private static final String STATUS_PREFS_KEY = "STATUS";
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * and replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives any one service instance and is shared with the static accessors; it
	 * is replaced on each successful load or expand.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set by a cancel intent in onStartCommand and read by the worker before and after its long
	 * steps.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; broadcasts put this value in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio151780_PlaylistManager() {
		super("Audio151780_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, since loadPlaylist compares ages only when
	 * maxAge is above zero.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, c, Audio151780_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns the playlist, or null with the reason left in status; the caller then tells
	 * cancellation apart from failure by checking the flags.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		try {
			long time = System.currentTimeMillis();
			loader.load(this, filename);
			// On cancel the status is left as LOADING, on failure it is ERROR_LOADING. No broadcast
			// is sent here. onHandleIntent checks the cancel flags next.
			if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed()) return null;
			// Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms before time, age
			// exceeds maxAge and the result is STALE. A negative age, from a timestamp later than
			// now, is also STALE.
			long age = time - loader.timestamp;
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent stores the result in currentPlaylist.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored text names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREFS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Counts EXPANDING as loading as well.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Null or empty input ends in ERROR_SAVING. Otherwise the playlist is wrapped in a new loader,
	 * which replaces the service's loader field for the rest of the save.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(p);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			//issue saved broadcast
			Intent playlistReady = new Intent();
			playlistReady.setAction(BROADCAST_PLAYLIST_SAVED);
			playlistReady.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReady.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(playlistReady);
			return;

		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}

	/**
	 * The field is set first so broadcastError picks up the new value. commit writes
	 * synchronously, so getStatus in another component sees the change once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString(STATUS_PREFS_KEY, status.name());
		editor.commit();
	}

	/**
	 * Callers set the status before calling, because the current status is what goes into
	 * EXTRA_STATUS.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) error.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(error);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast in onHandleIntent and savePlaylist depends on it,
		// and onCreate runs before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so a save in progress is not cut short. Any other
		// pending or running loader is marked CANCELLED by setting its state directly.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent i) {
		if (i == null) return;
		final String action = i.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = i.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, the max age is 60000 × 1440 = 86,400,000 ms, one day.
				final long maxAge = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60000*1440);
				if (filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAge);
					// Checked after the load returns, so a cancel that arrived while loading still
					// wins over any result.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// The status sent here is whatever loadPlaylist set: STALE, NOT_FOUND or
					// ERROR_LOADING.
					if (p == null) {
						Intent playlistNotReady = new Intent();
						playlistNotReady.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotReady.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotReady.putExtra(EXTRA_STATUS, status.name());
						playlistNotReady.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(playlistNotReady);
						return;
					}

					//issue playlist ready broadcast
					if (p != null) {
						Intent playlistReady = new Intent();
						playlistReady.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistReady.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so a receiver calling getCurrentPlaylist
						// gets the new playlist.
						currentPlaylist = p;
						playlistReady.putExtra(EXTRA_FILENAME, filename);
						playlistReady.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
						broadcaster.sendBroadcast(playlistReady);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from the current playlist, so a successful load or
				// setCurrentPlaylist must come first.
				Playlist p = currentPlaylist;
				if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				//for error handling
				String playlistId = p.id;
				// A missing extra gives 0, and getStringArray throws Resources.NotFoundException
				// for an id that does not exist.
				final int filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = i.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty check, because "".equals(null) is false. If
				// saving was asked for, savePlaylist then turns it down with ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && i.getBooleanExtra
						(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				} else {
					Resources r = getResources();
					if (r != null) {
						// The expander takes its id, title and metadata from the current playlist,
						// then fills tracks from four arrays read index by index.
						expander = new Playlist.PlaylistExpander(p.id, p.title);
						if (expander != null) {
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);
							expander.coverArtPath = p.coverArtPath;
							expander.trackDir = p.trackDir;
							expander.description = p.description;
							expander.author = p.author;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during expand discards any result, even a finished one.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist before currentPlaylist is replaced
					// and the broadcast is sent.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					//issue playlist expanded broadcast
					if (expandedPlaylist != null) {
						Intent playlistReady = new Intent();
						playlistReady.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistReady.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						playlistReady.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
						broadcaster.sendBroadcast(playlistReady);
					}
					// When chained, the status goes EXPANDED, then SAVING, then SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Set here and again inside savePlaylist, so callers of isSavingOrExpanding see
				// SAVING as soon as handling starts.
				setStatus(PlaylistStatus.SAVING);
				final Playlist p = currentPlaylist;
				final String filename = i.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so it can reach a request that the worker is in the middle
		// of. The cancel intent still goes to super and is queued, but onHandleIntent does nothing
		// with it. stopSelf without an id stops the service whatever starts are still queued,
		// which leads to onDestroy.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}

/*
 * An IntentService that loads, expands and saves a single shared playlist in response to LOAD,
 * EXPAND, SAVE and CANCEL action intents, and reports each outcome through local broadcasts.
 * onStartCommand runs first for every intent and handles CANCEL at once by flagging the running
 * loader or expander. onHandleIntent then processes the queued intents one at a time on the
 * service's worker thread. Every step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static isLoading, isSaving and isExpanding checks can read progress
 * from other components. The static loadedPlaylist holds the result of a load or expansion and is
 * what EXPAND and SAVE operate on.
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

public class Audio151787_PlaylistManager extends IntentService {
	/**
	 * Obtained in onCreate; every loaded, saved, expanded, not-loaded and error broadcast goes
	 * through it, so receivers must register with the LocalBroadcastManager rather than the global
	 * context.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread; setStatus keeps it equal to the value persisted under "STATUS".
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives this service instance; EXPAND reads it as its source and SAVE writes
	 * it out, so both fail when nothing has been loaded or set.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Replaced by every load and save; onStartCommand and onDestroy change its state from the main
	 * thread while the worker thread is using it, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand and checked in onHandleIntent's LOAD and
	 * EXPAND branches.
	 */
	private volatile boolean cancelled;
	
	public Audio151787_PlaylistManager() {
		super("Audio151787_PlaylistManager");
	}
	
	/**
	 * Puts a max age of 0 into the intent, so a load started this way accepts the file however old
	 * its timestamp is.
	 */
	static Intent buildLoadIntent(final Context context, final String filename) {
		Intent result = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151787.PlaylistManager.action.LOAD", null,
				context, Audio151787_PlaylistManager.class);
		result.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.FILENAME", filename);
		result.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}
	
	/** Loads a playlist from the filename provided.\n
	 * If the specified parameter maxage_millisecs is greater than zero, the loaded playlist, if any,
	 * will be considered valid only in the case the {@link Playlist Playlist}'s last
	 * check timestamp is not older than now minus maxage_millisecs milliseconds (otherwise
	 * <code>null</code> is returned).\n
	 * Otherwise (maxage_millisecs is set to zero or negative), the loaded {@link Playlist Playlist}
	 * will be considered valid whatever its age.
	 * 
	 * @param filename the path of the playlist file to load.
	 * @param maxage_millisecs maximum age in milliseconds of the {@link Playlist Playlist}'s last check;
	 * if more it is considered out of date.
	 * @return the loaded <code>Playlist</code>, or <code>null</code> if it was not possible to
	 * load or in case it was loaded but it is considered out of date because of its age being
	 * greater than the specified maxage_millisecs.
	 */
	private Playlist loadPlaylist(final String filename, final long maxage_millisecs) {
		Playlist loadPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load() runs, so the time spent reading the file does not count
				// towards the playlist's age.
				final long loadStartTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null; only a failed one sets ERROR_LOADING.
				// onHandleIntent then decides what to report from the cancellation flags.
				if (loader.hasFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed()) {
					loadPlaylist = null;
				}
				else {
					// Example: maxage 86400000 and a timestamp 90000000 ms before loadStartTime
					// gives an age of 90000000, which is over the limit, so STALE is set and null
					// returned. A timestamp later than loadStartTime gives a negative age, which
					// is also treated as stale whenever maxage is positive.
					final long loadedPlaylistAge = loadStartTime - loader.timestamp;
					if (maxage_millisecs > 0 && (loadedPlaylistAge < 0
							|| loadedPlaylistAge > maxage_millisecs)) {
						loadPlaylist = null;
						this.setStatus(PlaylistStatus.STALE);
					}
					else {
						loadPlaylist = loader.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// stores it in loadedPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(loadPlaylist);
					}
				}
			}
			catch (FileNotFoundException fnfExc) {
				loadPlaylist = null;
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioExc) {
				loadPlaylist = null;
				ioExc.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadPlaylist;
	}
	
	/**
	 * Reads the status that setStatus persisted, returning UNKNOWN when nothing has been stored
	 * yet; it can therefore be called from any component with a context, even when the service is
	 * not running.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextReference) {
		final String statusKey = "STATUS";
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = contextReference.getSharedPreferences(
			"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151787.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(statusKey)) {
				final String statusName = sharedPrefs.getString(statusKey,
						PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	public static String getActionPrefix () {
		return "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151787.PlaylistManager.";
	}
	
	/**
	 * Lets other code install a playlist that a later EXPAND or SAVE intent will then use.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	private void savePlaylist(
		final Playlist playlist, final String filename) {
		// A null playlist, such as a SAVE received before any load, or a null or empty filename is
		// reported as ERROR_SAVING without touching any file.
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		else {
			this.setStatus(PlaylistStatus.SAVING);
			// The wrapping loader becomes the current loader. onDestroy skips cancelling it while
			// the status is SAVING, so a save is left to run to completion.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					// The PLAYLIST_SAVED broadcast is sent only after save() has returned without
					// throwing, and it carries the filename but no playlist id.
					final Intent intentPlaylistSaved = new Intent();
					intentPlaylistSaved.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151787.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
					intentPlaylistSaved.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.FILENAME", filename);
					this.broadcastManager.sendBroadcast(intentPlaylistSaved);
				}
				catch (IOException ioExc) {
					ioExc.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Updates the field and the shared preferences together; the static status readers depend on
	 * the persisted copy.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		final SharedPreferences sharedPrefs = this.getSharedPreferences(
			"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151787.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
			final SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so when setStatus returns, a readStatus call from
				// another thread already sees the new value.
				prefsEditor.commit();
			}
        }
	}
	
	/**
	 * The status extra is taken from the current field value, so callers must call setStatus with
	 * the error status before broadcasting.
	 */
	private void broadcastError(final String filename, final String id) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151787.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			errorIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			errorIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		this.broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper contextReference) {
		return Audio151787_PlaylistManager.readStatus(contextReference) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(final ContextWrapper contextReference) {
		final PlaylistStatus status = readStatus(contextReference);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as saving, since an expansion can end with a save when
	 * SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSaving(final ContextWrapper contextReference) {
		final PlaylistStatus status = readStatus(contextReference);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// When the service is destroyed mid-load or mid-expansion, the running work is marked
		// cancelled. A loader in use for a save is not cancelled while the status is SAVING.
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151787.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.FILENAME");
				// A LOAD intent without this extra gets a default limit of 86400000 ms (24 hours);
				// the intent from buildLoadIntent sets it to 0, which disables the age check.
				final long maxage_millisecs = intent.getLongExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else {
					Playlist playlist = this.loadPlaylist(filename, maxage_millisecs);
					// A cancellation takes priority over the load result: the service-wide flag, a
					// cancelled loader and a cancelled expander each turn the outcome into
					// CANCELLED_LOADING, even if a playlist was returned.
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (((this.loader != null) && (this.loader.isCancelled()))) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (((this.expander != null) && (this.expander.isCancelled()))) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (playlist == null) {
						// The status extra carries STALE, NOT_FOUND or ERROR_LOADING.
						final Intent intentPlaylistNotLoaded = new Intent();
						intentPlaylistNotLoaded.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						intentPlaylistNotLoaded.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.STATUS", this.status.name());
						intentPlaylistNotLoaded.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.FILENAME", filename);
						this.broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
					}
					else {
						if (playlist != null) {
							final Intent intentPlaylistLoaded = new Intent();
							intentPlaylistLoaded.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151787.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so a receiver that calls
							// getLoadedPlaylist sees the new playlist.
							Audio151787_PlaylistManager.loadedPlaylist = playlist;
							intentPlaylistLoaded.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.FILENAME", filename);
							intentPlaylistLoaded.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
							this.broadcastManager.sendBroadcast(intentPlaylistLoaded);
						}
					}
				}
			}
			else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151787.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a previously loaded or set playlist. If there is none, the outer
				// else reports ERROR_EXPANDING with neither a filename nor an id.
				Playlist previousPlaylist = Audio151787_PlaylistManager.loadedPlaylist;
				if (previousPlaylist != null) {
					String previousPlaylistId = previousPlaylist.id;
					Playlist playlist = null;
					// When an extra is missing, its resource id stays 0. 0 is never a valid
					// resource id, so getStringArray would throw Resources.NotFoundException, and
					// that exception is not caught here.
					final int filesResourceId = intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResourceId = intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionResourceId = intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResourceId = intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.FILENAME");
					// An empty filename turns off saving after the expansion. A null filename does
					// not, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							"".equals(filename) ? false : intent.getBooleanExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Checked before any resources are read, so an expansion cancelled while
					// queued does no work.
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, previousPlaylist.id);
						return;
					}
					else if (previousPlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(previousPlaylist.id, previousPlaylist.title);
							if (this.expander != null) {
								final String[] fileNames = resources.getStringArray(filesResourceId);
								final String[] tracksTitles = resources.getStringArray(titlesResourceId);
								final String[] tracksDescriptions = resources.getStringArray(descriptionResourceId);
								final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								// carry the previous playlist's properties over to the expander
								this.expander.description = previousPlaylist.description;
								this.expander.language = previousPlaylist.language;
								this.expander.category = previousPlaylist.category;
								this.expander.created = previousPlaylist.created;
								playlist = this.expander.expand(
									fileNames, tracksTitles, tracksDescriptions, trackTypes).build();
							}
						}
					}
					
					// The expander can also be cancelled while expand() is running, by CANCEL or
					// by onDestroy, so this check runs again after the expansion.
					if (((this.expander != null) && (this.expander.isCancelled()))) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, previousPlaylistId);
					}
					else if (playlist == null) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, previousPlaylistId);
					}
					else {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before loadedPlaylist is replaced and before
						// the PLAYLIST_EXPANDED broadcast is sent.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							final Intent intentPlaylistExpanded = new Intent();
							intentPlaylistExpanded.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151787.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							Audio151787_PlaylistManager.loadedPlaylist = playlist;
							intentPlaylistExpanded.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
							this.broadcastManager.sendBroadcast(intentPlaylistExpanded);
						}
						
						// Runs after loadedPlaylist has been replaced, so it is the expanded
						// playlist that gets written to the filename from the intent.
						if (saveAfterExpanding) {
							this.savePlaylist(playlist, filename);
						}
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151787.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// SAVE always writes whatever loadedPlaylist currently holds; the intent supplies
				// only the target filename.
				final Playlist playlist = Audio151787_PlaylistManager.loadedPlaylist;
				final String filename = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.PlaylistManager.extra.FILENAME");
				this.savePlaylist(playlist, filename);
			}
			else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151787.PlaylistManager.action.CANCEL".equals(action)) {
				// nothing to do here: the cancelled flag is set in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		
		if (intent != null) {
			action = intent.getAction();
			// onStartCommand runs on the main thread as soon as an intent arrives, whereas
			// onHandleIntent handles it only after the earlier queued intents, so cancellation has
			// to happen here to reach the work that is already running.
			if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Audio151787.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					this.expander.cancel();
				}
				
				// Stopping the service also leads to onDestroy, which cancels the loader and
				// expander again if they are still pending or running.
				this.stopSelf();
			}
		}
		
		// Every intent, CANCEL included, is still passed on so the IntentService queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}

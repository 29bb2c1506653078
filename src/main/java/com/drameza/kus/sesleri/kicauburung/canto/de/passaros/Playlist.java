/*
 * Keeps a playlist as public String fields plus a track list, and uses reflection over the String
 * fields for copying and for reading and writing JSON. A new String field therefore joins copies
 * and the saved file under its own name with no other change. PlaylistLoader moves its state from
 * PENDING to RUNNING, then to FINISHED or FAILED, and keeps a CANCELLED set by another thread.
 * PlaylistExpander fills its tracks from parallel arrays and build() hands out a separate
 * Playlist.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title and metadata (each manager carries its own set of attributes over
 * when expanding) and its tracks. Saved as one JSON document in the app's files dir.
 */
public class Playlist {
	public String id;
	public String title;
	public String description;
	public String annotation;
	public String artwork;
	public String author;
	public String category;
	public String copyright;
	public String coverArtPath;
	public String created;
	public String creator;
	public String currentIndex;
	public String details;
	public String extras;
	public String fileName;
	public String filePath;
	public String folderPath;
	public String format;
	public String genre;
	public String homepage;
	public String image;
	public String imageUrl;
	public String info;
	public String label;
	public String language;
	public String link;
	public String mode;
	public String name;
	public String options;
	public String position;
	public String repeat;
	public String settings;
	public String shuffle;
	public String source;
	public String trackDir;
	public String version;
	/**
	 * Starts empty, so load can add tracks straight to a new Playlist without creating the list
	 * first.
	 */
	public List<AudioItem> tracks = new ArrayList<AudioItem>();

	public Playlist() {
	}

	/** The String fields above: the id, title and metadata. */
	private static List<Field> metadataFields() {
		List<Field> fields = new ArrayList<Field>();
		// Only fields declared on Playlist itself are listed, even when the object is a subclass,
		// so an expander's own fields are not included. Reflection gives no fixed order, which is
		// harmless here because JSON object keys are unordered.
		for (Field field : Playlist.class.getDeclaredFields()) {
			// Any non-static String field counts. tracks is skipped here and handled separately by
			// load and save.
			if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers())) {
				fields.add(field);
			}
		}
		return fields;
	}

	private static void copyMetadata(Playlist from, Playlist to) {
		try {
			for (Field field : metadataFields()) {
				// The fields are public, so get and set need no setAccessible. The checked
				// IllegalAccessException is rethrown unchecked.
				field.set(to, field.get(from));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reads and writes a playlist file. A manager may set state to CANCELLED from another thread. */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * volatile so that a CANCELLED written by another thread is seen by the thread running
		 * load. Only start and finish test and set it under the loader's lock.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file was saved. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException when there is no such file. A cancelled loader reads nothing. */
		public void load(Context context, String filename) throws IOException {
			// Once CANCELLED, load returns without error and leaves playlist and timestamp as they
			// were.
			if (!start()) {
				return;
			}
			File file = new File(context.getFilesDir(), filename);
			try {
				InputStream in = new FileInputStream(file);
				byte[] bytes;
				try {
					bytes = new byte[(int) file.length()];
					int read = 0;
					// read may return fewer bytes than asked, so the loop keeps reading until the
					// buffer sized from file.length() is full or read reports end of stream.
					while (read < bytes.length) {
						int n = in.read(bytes, read, bytes.length - read);
						if (n < 0) {
							break;
						}
						read += n;
					}
				} finally {
					in.close();
				}
				JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
				Playlist loaded = new Playlist();
				for (Field field : metadataFields()) {
					// save drops null fields because org.json's put with a null value removes the
					// key. The null fallback here brings an absent key back as null.
					field.set(loaded, json.optString(field.getName(), null));
				}
				// getJSONArray throws when "tracks" is missing or not an array. That JSONException
				// is caught below, sets FAILED and is rethrown as an IOException.
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.optString("title", null), track.optString("path", null),
							track.optString("description", null), track.optString("type", null));
					item.duration = track.optString("duration", null);
					loaded.tracks.add(item);
				}
				// The playlist is replaced only after the whole file has parsed, so any failure
				// keeps the previous playlist.
				playlist = loaded;
				timestamp = file.lastModified();
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			} catch (JSONException | IllegalAccessException e) {
				state = LoaderState.FAILED;
				throw new IOException("Cannot read playlist " + filename, e);
			}
			// finish is reached only on success, because both catch blocks rethrow after setting
			// FAILED.
			finish();
		}

		/** A save is not stopped by a cancel. */
		public void save(Context context, String filename) throws IOException {
			// State is written directly instead of through start, so a CANCELLED value is
			// overwritten here.
			state = LoaderState.RUNNING;
			File file = new File(context.getFilesDir(), filename);
			try {
				JSONObject json = new JSONObject();
				for (Field field : metadataFields()) {
					// The value is read from the playlist held by this loader. Each metadata field
					// goes under its own field name.
					json.put(field.getName(), field.get(playlist));
				}
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks) {
					JSONObject track = new JSONObject();
					track.put("title", item.title);
					track.put("path", item.path);
					track.put("description", item.description);
					track.put("type", item.type);
					track.put("duration", item.duration);
					tracks.put(track);
				}
				json.put("tracks", tracks);
				OutputStream out = new FileOutputStream(file);
				try {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				} finally {
					out.close();
				}
				// Taken from the file just written, the same way load takes it from the file it
				// read.
				timestamp = file.lastModified();
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			} catch (JSONException | IllegalAccessException e) {
				state = LoaderState.FAILED;
				throw new IOException("Cannot write playlist " + filename, e);
			}
			finish();
		}

		/**
		 * The test and the set happen together under the loader's lock.
		 */
		private synchronized boolean start() {
			if (state == LoaderState.CANCELLED) {
				return false;
			}
			state = LoaderState.RUNNING;
			return true;
		}

		/** A cancel that came in meanwhile is kept. */
		private synchronized void finish() {
			// A cancel arriving while parsing leaves isCancelled true, and the playlist that was
			// loaded is still kept.
			if (state == LoaderState.RUNNING) {
				state = LoaderState.FINISHED;
			}
		}

		public Playlist toPlaylist(Context context) {
			return playlist;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}
	}

	/**
	 * Builds a new playlist from a container's id, title and metadata (set on the expander's own
	 * fields) and one track a row of the four resource arrays.
	 */
	public static class PlaylistExpander extends Playlist {
		/**
		 * Separate from the metadata, and declared on the expander rather than on Playlist, so
		 * metadataFields does not pick it up.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		public PlaylistExpander(String id, String title) {
			// id and title go into the inherited fields, so build copies them along with the rest
			// of the metadata.
			this.id = id;
			this.title = title;
		}

		/**
		 * The arrays are parallel, and row i makes one track. titles, descriptions and types must
		 * be at least as long as files, or an ArrayIndexOutOfBoundsException is thrown.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			synchronized (this) {
				// A cancel made before expand turns it into a no-op that returns this with no
				// tracks added.
				if (state == PlaylistLoader.LoaderState.CANCELLED) {
					return this;
				}
				state = PlaylistLoader.LoaderState.RUNNING;
			}
			// The volatile state is checked again before each row. A cancel from another thread
			// after 3 of 10 rows leaves those 3 tracks in place. A second expand call appends to
			// the tracks already there.
			for (int i = 0; i < files.length && state != PlaylistLoader.LoaderState.CANCELLED; i++) {
				tracks.add(new AudioItem(titles[i], files[i], descriptions[i], types[i]));
			}
			synchronized (this) {
				// Only RUNNING becomes FINISHED, so a cancel made during the loop is kept.
				if (state == PlaylistLoader.LoaderState.RUNNING) {
					state = PlaylistLoader.LoaderState.FINISHED;
				}
			}
			return this;
		}

		/**
		 * Returns a new Playlist holding copied metadata and a copy of the list, so later expand
		 * calls do not change it. The AudioItem objects themselves are shared between the two
		 * lists.
		 */
		public Playlist build() {
			Playlist playlist = new Playlist();
			copyMetadata(this, playlist);
			playlist.tracks = new ArrayList<AudioItem>(tracks);
			return playlist;
		}

		public synchronized void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}
	}
}

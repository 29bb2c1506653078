package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * What every screen shares: the layout (a header picture and the list of tracks), the playlist
 * got through the screen's own playlist manager, and the track info shown on a tap of a track.
 * <p>
 * On create the screen asks its manager to LOAD its playlist file (named after the screen). When
 * the file is loaded, or after the manager has expanded a new playlist from the four arrays and
 * saved it to that file (the manager answered PLAYLIST_NOT_LOADED: first start, or a missing or
 * stale file), the list shows the manager's shared playlist.
 * <p>
 * A tap of a track shows dialog 3 (progress) and fetches the track with the screen's fetch
 * callback, which hands the result to {@link #trackFetched}. That reads the file's tags and calls
 * the screen's info callback, or runs its error or no-info runnable; these fill the screen's
 * info fields, hand them to {@link #setInfo}, set the screen's "show" flag and show dialog 2, the
 * info dialog, which then shows the text setInfo built.
 * <p>
 * A screen binds its manager and its fetch callback and show flag through the abstract methods,
 * and adds, under the names its callback classes use, its fields and the methods they call, each
 * passing on to trackFetched, setInfo, {@link #resetInfo} or {@link #refreshTracks}.
 */
public abstract class AudioActivity extends Activity {

	private ArrayAdapter<AudioItem> tracks;

	private TrackFetcher fetcher;

	private String infoText;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
				expandPlaylist();
			} else {
				tracks.clear();
				tracks.addAll(sharedPlaylist().tracks);
			}
		}
	};

	/**
	 * The prefix of the manager's actions and broadcasts: its getActionPrefix().
	 */
	abstract String actionPrefix();

	/**
	 * The manager's LOAD intent for the file.
	 */
	abstract Intent loadIntent(String filename);

	/**
	 * The manager's shared playlist.
	 */
	abstract Playlist sharedPlaylist();

	/**
	 * Sets the manager's shared playlist.
	 */
	abstract void setSharedPlaylist(Playlist playlist);

	/**
	 * A new instance of the screen's fetch callback class for the item.
	 */
	abstract TrackFetcher.TrackCallback fetchCallback(AudioItem item);

	/**
	 * The screen's "show" flag: whether dialog 2 is to show the text setInfo built.
	 */
	abstract boolean infoShown();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio);
		tracks = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).title);
				((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position).description);
				return row;
			}
		};
		ListView list = findViewById(R.id.tracks);
		list.setAdapter(tracks);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AudioItem item = tracks.getItem(position);
				showDialog(3);
				fetcher = new TrackFetcher(AudioActivity.this, item.path, fetchCallback(item));
				fetcher.fetch();
			}
		});
		IntentFilter filter = new IntentFilter(actionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(loadIntent(playlistFile()));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		if (fetcher != null) {
			fetcher.cancel();
		}
		super.onDestroy();
	}

	private String playlistFile() {
		return getClass().getSimpleName() + ".json";
	}

	/**
	 * Hands the manager a container playlist to expand, then starts EXPAND: the LOAD intent (the
	 * manager and the file) with the EXPAND action, the four arrays and saving after expanding.
	 */
	private void expandPlaylist() {
		Playlist container = new Playlist();
		container.id = getClass().getSimpleName();
		container.title = getTitle().toString();
		setSharedPlaylist(container);
		startService(loadIntent(playlistFile()).setAction(actionPrefix() + "action.EXPAND")
				.putExtra(extra("FILES_RES_ID"), R.array.files)
				.putExtra(extra("TITLES_RES_ID"), R.array.titles)
				.putExtra(extra("DESCRIPTIONS_RES_ID"), R.array.descriptions)
				.putExtra(extra("TRACK_TYPES_RES_ID"), R.array.types)
				.putExtra(extra("SAVE_AFTER_EXPANDING"), true));
	}

	/**
	 * The key of a manager's extra: its action prefix ("[namespace].Audio1517xx.PlaylistManager.")
	 * without the screen's part, then "PlaylistManager.extra." and the name.
	 */
	private String extra(String name) {
		return actionPrefix().replaceFirst("Audio\\d+\\.PlaylistManager\\.$", "PlaylistManager.extra.") + name;
	}

	/**
	 * With no result, runs error on the UI thread. Else reads the tags of the
	 * track's file (and the item's duration); if that throws, runs noInfo on the UI thread, else
	 * calls info with the tags, or with null when the file has none.
	 */
	final void trackFetched(AudioItem item, TrackResult result, Runnable error, Runnable noInfo, TrackInfoCallback info) {
		if (result == null) {
			runOnUiThread(error);
			return;
		}
		TrackInfo tags = new TrackInfo();
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(result.path);
			tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			tags.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			item.duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			retriever.release();
		} catch (Exception e) {
			runOnUiThread(noInfo);
			return;
		}
		boolean tagged = tags.title != null || tags.artist != null || tags.album != null || tags.genre != null
				|| tags.year != null;
		info.onTrackInfo(tagged ? tags : null);
	}

	/**
	 * Builds dialog 2's text, the fields one a line, a missing one blank.
	 */
	final void setInfo(String... fields) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			text.append(i > 0 ? "\n" : "").append(fields[i] == null ? "" : fields[i]);
		}
		infoText = text.toString();
	}

	/**
	 * Forgets the ended fetch and the text built for the track before.
	 */
	final void resetInfo() {
		fetcher = null;
		infoText = null;
	}

	/**
	 * Redraws the list of tracks.
	 */
	final void refreshTracks() {
		tracks.notifyDataSetChanged();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setIndeterminate(true);
			return progress;
		}
		if (id == 2) {
			return new AlertDialog.Builder(this).setMessage("").setPositiveButton(android.R.string.ok, null).create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2 && infoShown()) {
			((AlertDialog) dialog).setMessage(infoText);
		}
	}
}

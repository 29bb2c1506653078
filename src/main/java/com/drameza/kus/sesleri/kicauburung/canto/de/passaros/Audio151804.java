/*
 * Binds the shared AudioActivity screen to the static playlist held by Audio151804_PlaylistManager
 * and supplies the callbacks it needs for each item. A fetch result comes back through
 * Audio151804FetchCallback to onTrackFetched. That method gives trackFetched an error task, a
 * reload task and an info callback, all built for the same item. Those callbacks write the
 * selected* fields and then call updateTrackFields, so the fields are filled before that call.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.content.Intent;

/**
 * Screen 151804: the shared screen on Audio151804_PlaylistManager, with the members its callback
 * classes (Audio151804FetchCallback, Audio151804TrackInfoCallback, Audio151804ReloadTask and
 * Audio151804ErrorTask) use.
 */
public class Audio151804 extends AudioActivity {

	String fetchMessage;

	String selectedTitle;
	String selectedArtist;
	String selectedAlbum;
	String selectedGenre;
	String selectedComment;
	String selectedPath;

	/**
	 * Set to true by both the reload task and the info callback just before dialog 2 opens;
	 * infoShown reports it.
	 */
	boolean showTrackInfo;

	@Override
	String actionPrefix() {
		return Audio151804_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audio151804_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist sharedPlaylist() {
		return Audio151804_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setSharedPlaylist(Playlist playlist) {
		Audio151804_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackFetcher.TrackCallback fetchCallback(AudioItem item) {
		return new Audio151804FetchCallback(this, item);
	}

	@Override
	boolean infoShown() {
		return showTrackInfo;
	}

	void onTrackFetched(AudioItem item, TrackResult result) {
		trackFetched(item, result, new Audio151804ErrorTask(this),
				new Audio151804ReloadTask(this, item), new Audio151804TrackInfoCallback(this, item));
	}

	void dismissProgress() {
		resetInfo();
	}

	void updateTrackFields() {
		setInfo(selectedTitle, selectedArtist, selectedAlbum, selectedGenre, selectedComment, selectedPath);
	}

	void refreshTrackViews() {
		refreshTracks();
	}
}

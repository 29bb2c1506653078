/*
 * Playlist activity that gets its action prefix, load intent and shared playlist from
 * Audio151796_PlaylistManager. Fetch results reach onTrackFetched through
 * Audio151796FetchCallback, and that method passes an error task, a reload task and a track-info
 * callback built for the item to the inherited trackFetched. The helpers fill the six info fields,
 * set showingTrackInfo and push the fields out through applyTrackInfo.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.content.Intent;

/**
 * Screen 151796: the shared screen on Audio151796_PlaylistManager, with the members its callback
 * classes (Audio151796FetchCallback, Audio151796TrackInfoCallback, Audio151796ReloadTask and
 * Audio151796ErrorTask) use.
 */
public class Audio151796 extends AudioActivity {

	String trackErrorMessage;

	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	/**
	 * Set from the item's path by both the reload task and the track-info callback.
	 */
	String infoFileName;

	boolean showingTrackInfo;

	@Override
	String actionPrefix() {
		return Audio151796_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audio151796_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist sharedPlaylist() {
		return Audio151796_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setSharedPlaylist(Playlist playlist) {
		Audio151796_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackFetcher.TrackCallback fetchCallback(AudioItem item) {
		return new Audio151796FetchCallback(this, item);
	}

	@Override
	boolean infoShown() {
		return showingTrackInfo;
	}

	void onTrackFetched(AudioItem item, TrackResult result) {
		trackFetched(item, result, new Audio151796ErrorTask(this),
				new Audio151796ReloadTask(this, item), new Audio151796TrackInfoCallback(this, item));
	}

	void applyTrackInfo() {
		setInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoFileName);
	}
}

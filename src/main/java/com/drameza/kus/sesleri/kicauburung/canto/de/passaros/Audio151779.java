/*
 * Adapts the inherited audio screen to Audio151779_PlaylistManager. The prefix, load-intent and
 * current-playlist hooks call that manager's static methods instead of using a playlist held here.
 * Results arrive through onTrackFetched, and applyTrackInfo passes the six info fields to setInfo
 * in declaration order.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.content.Intent;

/**
 * Screen 151779: the shared screen on Audio151779_PlaylistManager, with the members its callback
 * classes (Audio151779FetchCallback, Audio151779TrackInfoCallback, Audio151779ReloadTask and
 * Audio151779ErrorTask) use.
 */
public class Audio151779 extends AudioActivity {

	String fetchError;

	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoPath;

	/**
	 * infoShown returns this flag. It stays false unless something outside this class assigns it.
	 */
	boolean showTrackInfo;

	@Override
	String actionPrefix() {
		return Audio151779_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audio151779_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist sharedPlaylist() {
		return Audio151779_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setSharedPlaylist(Playlist playlist) {
		Audio151779_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackFetcher.TrackCallback fetchCallback(AudioItem item) {
		return new Audio151779FetchCallback(this, item);
	}

	@Override
	boolean infoShown() {
		return showTrackInfo;
	}

	void onTrackFetched(AudioItem item, TrackResult result) {
		// Each call builds new handlers, and the reload and info handlers are bound to this item,
		// so no handler from an earlier track is reused.
		trackFetched(item, result, new Audio151779ErrorTask(this), new Audio151779ReloadTask(this, item),
				new Audio151779TrackInfoCallback(this, item));
	}

	void resetTrackInfo() {
		resetInfo();
	}

	void applyTrackInfo() {
		setInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
	}

	void refreshControls() {
		refreshTracks();
	}
}

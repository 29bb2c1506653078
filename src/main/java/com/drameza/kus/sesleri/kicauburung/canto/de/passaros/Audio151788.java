/*
 * Adapts the inherited audio screen to Audio151788_PlaylistManager through its static prefix,
 * load-intent and current-playlist methods. Audio151788FetchCallback either saves errors in
 * trackErrorMessage or forwards results to handleTrackResult. The reload and info handlers call
 * clearTuneInfo, updateTuneInfo and prepareTuneInfoDialog around filling the tune fields, then set
 * showingTuneInfo and open dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.content.Intent;

/**
 * Screen 151788: the shared screen on Audio151788_PlaylistManager, with the members its callback
 * classes (Audio151788FetchCallback, Audio151788TrackInfoCallback, Audio151788ReloadTask and
 * Audio151788ErrorTask) use.
 */
public class Audio151788 extends AudioActivity {

	String trackErrorMessage;

	String tuneTitle;
	String tuneArtist;
	String tuneAlbum;
	String tuneGenre;
	String tuneComment;
	String tunePath;

	/**
	 * Stays false until a reload or info handler sets it, just before dialog 2 is shown.
	 */
	boolean showingTuneInfo;

	@Override
	String actionPrefix() {
		return Audio151788_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audio151788_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist sharedPlaylist() {
		return Audio151788_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setSharedPlaylist(Playlist playlist) {
		Audio151788_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackFetcher.TrackCallback fetchCallback(AudioItem item) {
		return new Audio151788FetchCallback(this, item);
	}

	@Override
	boolean infoShown() {
		return showingTuneInfo;
	}

	void handleTrackResult(AudioItem item, TrackResult result) {
		trackFetched(item, result, new Audio151788ErrorTask(this), new Audio151788ReloadTask(this, item),
				new Audio151788TrackInfoCallback(this, item));
	}

	void clearTuneInfo() {
		resetInfo();
	}

	void updateTuneInfo() {
		setInfo(tuneTitle, tuneArtist, tuneAlbum, tuneGenre, tuneComment, tunePath);
	}

	void prepareTuneInfoDialog() {
		refreshTracks();
	}
}

/*
 * Adapts the inherited audio screen to Audio151785_PlaylistManager through its static prefix,
 * load-intent and current-playlist methods. fetchCallback gives each item its own
 * TrackResultCallback. onTrackFetched passes new InfoFailedRunnable, InfoDialogRunnable and
 * InfoLoadedCallback objects to trackFetched.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.content.Intent;

/**
 * Screen 151785: the shared screen on Audio151785_PlaylistManager, with the members its callback
 * classes (TrackResultCallback, InfoLoadedCallback, InfoDialogRunnable and InfoFailedRunnable)
 * use.
 */
public class Audio151785 extends AudioActivity {

	String errorMessage;

	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoYear;
	String infoDuration;

	boolean infoReady;

	@Override
	String actionPrefix() {
		return Audio151785_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audio151785_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist sharedPlaylist() {
		return Audio151785_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setSharedPlaylist(Playlist playlist) {
		Audio151785_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackFetcher.TrackCallback fetchCallback(AudioItem item) {
		return new TrackResultCallback(this, item);
	}

	@Override
	boolean infoShown() {
		return infoReady;
	}

	void onTrackFetched(AudioItem item, TrackResult result) {
		trackFetched(item, result, new InfoFailedRunnable(this), new InfoDialogRunnable(this, item),
				new InfoLoadedCallback(this, item));
	}

	void applyTrackInfo() {
		// Unlike the other screens here, the fifth and sixth setInfo arguments are infoYear and
		// infoDuration, not a comment and a path.
		setInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoYear, infoDuration);
	}
}

/*
 * Adapts the inherited audio screen to Audio151789_PlaylistManager through its static prefix,
 * load-intent and current-playlist methods. fetchCallback gives each item its own
 * Audio151789FetchCallback. onTrackFetched passes new error, reload and info handlers to
 * trackFetched, and applyTrackInfo hands the info fields to setInfo.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.content.Intent;

/**
 * Screen 151789: the shared screen on Audio151789_PlaylistManager, with the members its callback
 * classes (Audio151789FetchCallback, Audio151789TrackInfoCallback, Audio151789ReloadTask and
 * Audio151789ErrorTask) use.
 */
public class Audio151789 extends AudioActivity {

	String lastError;

	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoDescription;

	boolean infoAvailable;

	@Override
	String actionPrefix() {
		return Audio151789_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audio151789_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist sharedPlaylist() {
		return Audio151789_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setSharedPlaylist(Playlist playlist) {
		Audio151789_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackFetcher.TrackCallback fetchCallback(AudioItem item) {
		return new Audio151789FetchCallback(this, item);
	}

	@Override
	boolean infoShown() {
		return infoAvailable;
	}

	void onTrackFetched(AudioItem item, TrackResult result) {
		trackFetched(item, result, new Audio151789ErrorTask(this), new Audio151789ReloadTask(this, item),
				new Audio151789TrackInfoCallback(this, item));
	}

	void applyTrackInfo() {
		// The sixth argument here is infoDescription, not a path, so whatever assigns the fields
		// must fill it before this call.
		setInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
	}
}

/*
 * Adapts the inherited audio screen to Audio151784_PlaylistManager through its static prefix,
 * load-intent and loaded-playlist methods. Audio151784FetchCallback either stores error messages
 * in statusMessage or forwards results to onTrackFetched. The reload and info handlers fill the
 * track fields, call applyTrackInfo, set trackInfoRequested and show dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.content.Intent;

/**
 * Screen 151784: the shared screen on Audio151784_PlaylistManager, with the members its callback
 * classes (Audio151784FetchCallback, Audio151784TrackInfoCallback, Audio151784ReloadTask and
 * Audio151784ErrorTask) use.
 */
public class Audio151784 extends AudioActivity {

	/**
	 * Set only for error codes -1 and -3. A later error with any other code keeps the old message.
	 */
	String statusMessage;

	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackComment;
	String trackPath;

	boolean trackInfoRequested;

	@Override
	String actionPrefix() {
		return Audio151784_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audio151784_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist sharedPlaylist() {
		return Audio151784_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setSharedPlaylist(Playlist playlist) {
		Audio151784_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	TrackFetcher.TrackCallback fetchCallback(AudioItem item) {
		return new Audio151784FetchCallback(this, item);
	}

	@Override
	boolean infoShown() {
		return trackInfoRequested;
	}

	void onTrackFetched(AudioItem item, TrackResult result) {
		trackFetched(item, result, new Audio151784ErrorTask(this), new Audio151784ReloadTask(this, item),
				new Audio151784TrackInfoCallback(this, item));
	}

	void applyTrackInfo() {
		setInfo(trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackPath);
	}
}

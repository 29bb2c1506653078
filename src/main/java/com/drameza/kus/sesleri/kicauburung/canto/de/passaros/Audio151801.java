/*
 * Playlist activity that gets its action prefix from Audio151801_PlaylistManager, its load intent
 * from newLoadIntent and its playlist from getSharedPlaylist and setSharedPlaylist. Results reach
 * onTrackFetched through Audio151801FetchCallback, and that method passes an error task, a reload
 * task and a track-info callback to the inherited trackFetched.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.content.Intent;

/**
 * Screen 151801: the shared screen on Audio151801_PlaylistManager, with the members its callback
 * classes (Audio151801FetchCallback, Audio151801TrackInfoCallback, Audio151801ReloadTask and
 * Audio151801ErrorTask) use.
 */
public class Audio151801 extends AudioActivity {

	/**
	 * Set by Audio151801FetchCallback for error codes -3 and -1 only.
	 */
	String lastTrackError;

	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackUrl;

	/**
	 * Set true by both the reload task and the track-info callback; infoShown returns it.
	 */
	boolean trackInfoLoaded;

	@Override
	String actionPrefix() {
		return Audio151801_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audio151801_PlaylistManager.newLoadIntent(this, filename);
	}

	@Override
	Playlist sharedPlaylist() {
		return Audio151801_PlaylistManager.getSharedPlaylist();
	}

	@Override
	void setSharedPlaylist(Playlist playlist) {
		Audio151801_PlaylistManager.setSharedPlaylist(playlist);
	}

	@Override
	TrackFetcher.TrackCallback fetchCallback(AudioItem item) {
		return new Audio151801FetchCallback(this, item);
	}

	@Override
	boolean infoShown() {
		return trackInfoLoaded;
	}

	void onTrackFetched(AudioItem item, TrackResult result) {
		trackFetched(item, result, new Audio151801ErrorTask(this),
				new Audio151801ReloadTask(this, item), new Audio151801TrackInfoCallback(this, item));
	}

	void applyTrackInfo() {
		setInfo(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl);
	}
}

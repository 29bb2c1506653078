/*
 * Binds AudioActivity to the playlist held by Audio151811_PlaylistManager through
 * getLoadedPlaylist and setLoadedPlaylist. A result from Audio151811FetchCallback reaches
 * onTrackFetched, which gives trackFetched an error task, a reload task and an info callback for
 * the item. dismissLoadingDialog and stopLoading only forward to resetInfo and refreshTracks, and
 * updateTrackInfo sends the track* fields to setInfo.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.content.Intent;

/**
 * Screen 151811: the shared screen on Audio151811_PlaylistManager, with the members its callback
 * classes (Audio151811FetchCallback, Audio151811TrackInfoCallback, Audio151811ReloadTask and
 * Audio151811ErrorTask) use.
 */
public class Audio151811 extends AudioActivity {

	String lastError;

	/**
	 * Holds the list item's title; trackTitle holds the title from the fetched info, or an empty
	 * string.
	 */
	String trackName;
	String trackArtist;
	String trackAlbum;
	String trackTitle;
	String trackComment;
	String trackPath;

	boolean trackInfoShown;

	@Override
	String actionPrefix() {
		return Audio151811_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audio151811_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist sharedPlaylist() {
		return Audio151811_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setSharedPlaylist(Playlist playlist) {
		Audio151811_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	TrackFetcher.TrackCallback fetchCallback(AudioItem item) {
		return new Audio151811FetchCallback(this, item);
	}

	@Override
	boolean infoShown() {
		return trackInfoShown;
	}

	void onTrackFetched(AudioItem item, TrackResult result) {
		trackFetched(item, result, new Audio151811ErrorTask(this),
				new Audio151811ReloadTask(this, item), new Audio151811TrackInfoCallback(this, item));
	}

	void dismissLoadingDialog() {
		resetInfo();
	}

	void updateTrackInfo() {
		setInfo(trackName, trackArtist, trackAlbum, trackTitle, trackComment, trackPath);
	}

	void stopLoading() {
		refreshTracks();
	}
}

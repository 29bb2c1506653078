/*
 * Binds AudioActivity to the static playlist held by Audio151815_PlaylistManager and creates the
 * handlers for each item. Audio151815FetchCallback hands a result to onTrackFetched, which gives
 * trackFetched an error task, a reload task and an info callback. Those fill the six info fields,
 * which applyTrackInfo sends to setInfo, and set infoReady, the value that infoShown returns.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.content.Intent;

/**
 * Screen 151815: the shared screen on Audio151815_PlaylistManager, with the members its callback
 * classes (Audio151815FetchCallback, Audio151815TrackInfoCallback, Audio151815ReloadTask and
 * Audio151815ErrorTask) use.
 */
public class Audio151815 extends AudioActivity {

	String errorMessage;

	String title;
	String artist;
	String album;
	String genre;
	String comment;
	String url;

	boolean infoReady;

	@Override
	String actionPrefix() {
		return Audio151815_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audio151815_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist sharedPlaylist() {
		return Audio151815_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setSharedPlaylist(Playlist playlist) {
		Audio151815_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackFetcher.TrackCallback fetchCallback(AudioItem item) {
		return new Audio151815FetchCallback(this, item);
	}

	@Override
	boolean infoShown() {
		return infoReady;
	}

	void onTrackFetched(AudioItem item, TrackResult result) {
		trackFetched(item, result, new Audio151815ErrorTask(this),
				new Audio151815ReloadTask(this, item), new Audio151815TrackInfoCallback(this, item));
	}

	/**
	 * Reads the fields at call time, so they must be assigned first.
	 */
	void applyTrackInfo() {
		setInfo(title, artist, album, genre, comment, url);
	}
}

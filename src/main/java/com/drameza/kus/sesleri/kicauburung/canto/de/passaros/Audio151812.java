/*
 * Binds AudioActivity to the static playlist held by Audio151812_PlaylistManager. fetchCallback
 * returns an Audio151812TrackCallback for each item. applyTrackResult builds the error, reset and
 * info handlers that trackFetched chooses between. The helper methods are static, take the
 * activity as an argument, and each forwards to one AudioActivity method.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.content.Intent;

/**
 * Screen 151812: the shared screen on Audio151812_PlaylistManager, with the members its callback
 * classes (Audio151812TrackCallback, Audio151812TrackInfoCallback, Audio151812ResetRunnable and
 * Audio151812ErrorRunnable) use.
 */
public class Audio151812 extends AudioActivity {

	String lastError;

	String trackTitle;
	String artist;
	String album;
	String genre;
	String artworkUrl;
	String duration;

	/**
	 * infoShown returns this flag directly.
	 */
	boolean needsReload;

	@Override
	String actionPrefix() {
		return Audio151812_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audio151812_PlaylistManager.newLoadIntent(this, filename);
	}

	@Override
	Playlist sharedPlaylist() {
		return Audio151812_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setSharedPlaylist(Playlist playlist) {
		Audio151812_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackFetcher.TrackCallback fetchCallback(AudioItem item) {
		return new Audio151812TrackCallback(this, item);
	}

	@Override
	boolean infoShown() {
		return needsReload;
	}

	static void applyTrackResult(Audio151812 audio, AudioItem item, TrackResult result) {
		audio.trackFetched(item, result, new Audio151812ErrorRunnable(audio),
				new Audio151812ResetRunnable(audio, item), new Audio151812TrackInfoCallback(audio, item));
	}

	static void clearPendingState(Audio151812 audio) {
		audio.resetInfo();
	}

	/**
	 * Passes the six fields to setInfo in this order, so they must be set before the call.
	 */
	static void prepareDialogData(Audio151812 audio) {
		audio.setInfo(audio.trackTitle, audio.artist, audio.album,
				audio.genre, audio.artworkUrl, audio.duration);
	}

	static void updateDisplay(Audio151812 audio) {
		audio.refreshTracks();
	}
}

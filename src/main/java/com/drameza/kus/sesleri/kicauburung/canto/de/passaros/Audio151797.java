/*
 * Playlist activity backed by Audio151797_PlaylistManager for its action prefix, load intent and
 * shared playlist. Audio151797FetchCallback carries each item's result to onTrackFetched, which
 * gives an error task, a reload task and a track-info callback to the inherited trackFetched.
 * Those helpers write the info fields and showingTrackInfo, and applyTrackInfo passes the fields
 * to setInfo.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.content.Intent;

/**
 * Screen 151797: the shared screen on Audio151797_PlaylistManager, with the members its callback
 * classes (Audio151797FetchCallback, Audio151797TrackInfoCallback, Audio151797ReloadTask and
 * Audio151797ErrorTask) use.
 */
public class Audio151797 extends AudioActivity {

	String lastError;

	String infoTitle;
	String infoArtist;
	String infoAlbum;
	/**
	 * The track-info callback fills this from the track info's genre, and applyTrackInfo passes it
	 * to setInfo in the fourth slot.
	 */
	String infoDescription;
	String infoComment;
	String infoPath;

	boolean showingTrackInfo;

	@Override
	String actionPrefix() {
		return Audio151797_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audio151797_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist sharedPlaylist() {
		return Audio151797_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setSharedPlaylist(Playlist playlist) {
		Audio151797_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackFetcher.TrackCallback fetchCallback(AudioItem item) {
		return new Audio151797FetchCallback(this, item);
	}

	@Override
	boolean infoShown() {
		return showingTrackInfo;
	}

	void onTrackFetched(AudioItem item, TrackResult result) {
		trackFetched(item, result, new Audio151797ErrorTask(this),
				new Audio151797ReloadTask(this, item), new Audio151797TrackInfoCallback(this, item));
	}

	void applyTrackInfo() {
		setInfo(infoTitle, infoArtist, infoAlbum, infoDescription, infoComment, infoPath);
	}
}

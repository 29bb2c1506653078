/*
 * Binds AudioActivity to the static playlist held by Audio151808_PlaylistManager and builds the
 * callbacks for each item. Audio151808FetchCallback delivers a result to onTrackFetched, which
 * gives trackFetched an error task, a reload task and an info callback. Those call resetInfo and
 * refreshTracks directly, fill the info* fields, then call applyTrackInfo and set showingInfo
 * before dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.content.Intent;

/**
 * Screen 151808: the shared screen on Audio151808_PlaylistManager, with the members its callback
 * classes (Audio151808FetchCallback, Audio151808TrackInfoCallback, Audio151808ReloadTask and
 * Audio151808ErrorTask) use.
 */
public class Audio151808 extends AudioActivity {

	String lastError;

	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoFile;

	boolean showingInfo;

	@Override
	String actionPrefix() {
		return Audio151808_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audio151808_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist sharedPlaylist() {
		return Audio151808_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setSharedPlaylist(Playlist playlist) {
		Audio151808_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackFetcher.TrackCallback fetchCallback(AudioItem item) {
		return new Audio151808FetchCallback(this, item);
	}

	@Override
	boolean infoShown() {
		return showingInfo;
	}

	void onTrackFetched(AudioItem item, TrackResult result) {
		trackFetched(item, result, new Audio151808ErrorTask(this),
				new Audio151808ReloadTask(this, item), new Audio151808TrackInfoCallback(this, item));
	}

	/**
	 * Passes the current info* values to setInfo, so they must be assigned before this call.
	 */
	void applyTrackInfo() {
		setInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoFile);
	}
}

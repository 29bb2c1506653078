/*
 * Playlist activity wired to Audio151795_PlaylistManager for its action prefix, load intent and
 * shared playlist. An item's fetch result comes back through Audio151795FetchCallback into
 * onTrackFetched, which hands an error task, a reload task and a track-info callback to the
 * inherited trackFetched. Those helpers fill the info fields, set trackInfoShown and call
 * applyTrackInfo.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.content.Intent;

/**
 * Screen 151795: the shared screen on Audio151795_PlaylistManager, with the members its callback
 * classes (Audio151795FetchCallback, Audio151795TrackInfoCallback, Audio151795ReloadTask and
 * Audio151795ErrorTask) use.
 */
public class Audio151795 extends AudioActivity {

	/**
	 * Written by the fetch callback only for error codes -3 and -1.
	 */
	String errorMessage;

	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoPath;

	boolean trackInfoShown;

	@Override
	String actionPrefix() {
		return Audio151795_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audio151795_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist sharedPlaylist() {
		return Audio151795_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setSharedPlaylist(Playlist playlist) {
		Audio151795_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackFetcher.TrackCallback fetchCallback(AudioItem item) {
		return new Audio151795FetchCallback(this, item);
	}

	@Override
	boolean infoShown() {
		return trackInfoShown;
	}

	void onTrackFetched(AudioItem item, TrackResult result) {
		trackFetched(item, result, new Audio151795ErrorTask(this),
				new Audio151795ReloadTask(this, item), new Audio151795TrackInfoCallback(this, item));
	}

	void applyTrackInfo() {
		setInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
	}
}

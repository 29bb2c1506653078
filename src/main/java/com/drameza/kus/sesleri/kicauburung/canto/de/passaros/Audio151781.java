/*
 * Adapts the inherited audio screen to Audio151781_PlaylistManager and holds the state its
 * callbacks write. Audio151781FetchCallback either records an error in lastError or forwards a
 * result to onTrackFetched. The reload and info handlers then fill the info fields, call
 * applyTrackInfo, set showTrackInfo and open dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.content.Intent;

/**
 * Screen 151781: the shared screen on Audio151781_PlaylistManager, with the members its callback
 * classes (Audio151781FetchCallback, Audio151781TrackInfoCallback, Audio151781ReloadTask and
 * Audio151781ErrorTask) use.
 */
public class Audio151781 extends AudioActivity {

	/**
	 * Holds the message of the latest error with code -1 or -3. Errors with other codes leave it
	 * as it was.
	 */
	String lastError;

	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoPath;

	boolean showTrackInfo;

	@Override
	String actionPrefix() {
		return Audio151781_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audio151781_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist sharedPlaylist() {
		return Audio151781_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setSharedPlaylist(Playlist playlist) {
		Audio151781_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackFetcher.TrackCallback fetchCallback(AudioItem item) {
		return new Audio151781FetchCallback(this, item);
	}

	@Override
	boolean infoShown() {
		return showTrackInfo;
	}

	void onTrackFetched(AudioItem item, TrackResult result) {
		trackFetched(item, result, new Audio151781ErrorTask(this), new Audio151781ReloadTask(this, item),
				new Audio151781TrackInfoCallback(this, item));
	}

	void applyTrackInfo() {
		setInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath);
	}
}

/*
 * Adapts the inherited audio screen to Audio151778_PlaylistManager. The action prefix, load intent
 * and playlist hooks call that manager's static methods, and this class keeps no playlist field of
 * its own. A fetched track comes back through onTrackFetched, and the info fields below carry what
 * applyTrackInfo passes to setInfo.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.content.Intent;

/**
 * Screen 151778: the shared screen on Audio151778_PlaylistManager, with the members its callback
 * classes (Audio151778FetchCallback, Audio151778TrackInfoCallback, Audio151778ReloadTask and
 * Audio151778ErrorTask) use.
 */
public class Audio151778 extends AudioActivity {

	String fetchError;

	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoPath;

	/**
	 * infoShown returns this flag. It starts false, and no method in this class sets it.
	 */
	boolean showTrackInfo;

	@Override
	String actionPrefix() {
		return Audio151778_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audio151778_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist sharedPlaylist() {
		return Audio151778_PlaylistManager.getSharedPlaylist();
	}

	@Override
	void setSharedPlaylist(Playlist playlist) {
		Audio151778_PlaylistManager.setSharedPlaylist(playlist);
	}

	@Override
	TrackFetcher.TrackCallback fetchCallback(AudioItem item) {
		return new Audio151778FetchCallback(this, item);
	}

	@Override
	boolean infoShown() {
		return showTrackInfo;
	}

	void onTrackFetched(AudioItem item, TrackResult result) {
		// Each call builds new error, reload and info handlers and hands them to trackFetched. The
		// reload and info handlers hold this item.
		trackFetched(item, result, new Audio151778ErrorTask(this), new Audio151778ReloadTask(this, item),
				new Audio151778TrackInfoCallback(this, item));
	}

	void resetTrackInfo() {
		resetInfo();
	}

	void applyTrackInfo() {
		setInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
	}

	void refreshControls() {
		refreshTracks();
	}
}

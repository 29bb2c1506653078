/*
 * Adapts the inherited audio screen to Audio151782_PlaylistManager, whose prefix getter is named
 * getPrefix. Audio151782FetchCallback either saves an error in trackErrorMessage or forwards the
 * result to onTrackFetched, which hands new handlers to trackFetched. The reload and info handlers
 * then write the info fields, call applyTrackInfo, set infoDialogShown and open dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.content.Intent;

/**
 * Screen 151782: the shared screen on Audio151782_PlaylistManager, with the members its callback
 * classes (Audio151782FetchCallback, Audio151782TrackInfoCallback, Audio151782ReloadTask and
 * Audio151782ErrorTask) use.
 */
public class Audio151782 extends AudioActivity {

	String trackErrorMessage;

	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoPath;

	/**
	 * False until the reload or info handler sets it, just before dialog 2 is shown. infoShown
	 * returns it.
	 */
	boolean infoDialogShown;

	@Override
	String actionPrefix() {
		return Audio151782_PlaylistManager.getPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audio151782_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist sharedPlaylist() {
		return Audio151782_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setSharedPlaylist(Playlist playlist) {
		Audio151782_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackFetcher.TrackCallback fetchCallback(AudioItem item) {
		return new Audio151782FetchCallback(this, item);
	}

	@Override
	boolean infoShown() {
		return infoDialogShown;
	}

	void onTrackFetched(AudioItem item, TrackResult result) {
		trackFetched(item, result, new Audio151782ErrorTask(this), new Audio151782ReloadTask(this, item),
				new Audio151782TrackInfoCallback(this, item));
	}

	void applyTrackInfo() {
		setInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
	}
}

/*
 * Playlist activity backed by Audio151799_PlaylistManager's static methods. fetchCallback gives
 * each item an ItemDownloadListener, and onTrackFetched passes a TrackInfoErrorTask, a
 * ShowTrackDialogTask and a TrackInfoHandler built for that item to the inherited trackFetched.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.content.Intent;

/**
 * Screen 151799: the shared screen on Audio151799_PlaylistManager, with the members its callback
 * classes (ItemDownloadListener, TrackInfoHandler, ShowTrackDialogTask and TrackInfoErrorTask) use.
 */
public class Audio151799 extends AudioActivity {

	String loadErrorMessage;

	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackLocation;

	/**
	 * Reported by infoShown; nothing in this class itself sets it.
	 */
	boolean showingTrackInfo;

	@Override
	String actionPrefix() {
		return Audio151799_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audio151799_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist sharedPlaylist() {
		return Audio151799_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setSharedPlaylist(Playlist playlist) {
		Audio151799_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackFetcher.TrackCallback fetchCallback(AudioItem item) {
		return new ItemDownloadListener(this, item);
	}

	@Override
	boolean infoShown() {
		return showingTrackInfo;
	}

	void onTrackFetched(AudioItem item, TrackResult result) {
		trackFetched(item, result, new TrackInfoErrorTask(this),
				new ShowTrackDialogTask(this, item), new TrackInfoHandler(this, item));
	}

	void applyTrackInfo() {
		// The six fields go to setInfo by position, title first and location last.
		setInfo(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation);
	}
}

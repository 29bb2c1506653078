/*
 * Adapts the inherited audio screen to Audio151780_PlaylistManager through its static prefix,
 * load-intent and current-playlist methods. Fetch results come back to handleTrackResult through
 * AudioDownloadListener. applyTrackDetails passes the track fields to setInfo, with trackYear as
 * the fourth argument.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.content.Intent;

/**
 * Screen 151780: the shared screen on Audio151780_PlaylistManager, with the members its callback
 * classes (AudioDownloadListener, TrackInfoListener, ShowTrackDialogRunnable and
 * ShowTrackErrorRunnable) use.
 */
public class Audio151780 extends AudioActivity {

	String errorMessage;

	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackComment;
	String trackFile;

	/**
	 * infoShown reports this flag. It is false until another class sets it, since nothing in this
	 * class does.
	 */
	boolean trackDialogRequested;

	@Override
	String actionPrefix() {
		return Audio151780_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audio151780_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist sharedPlaylist() {
		return Audio151780_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setSharedPlaylist(Playlist playlist) {
		Audio151780_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackFetcher.TrackCallback fetchCallback(AudioItem item) {
		return new AudioDownloadListener(this, item);
	}

	@Override
	boolean infoShown() {
		return trackDialogRequested;
	}

	void handleTrackResult(AudioItem item, TrackResult result) {
		// The error, dialog and info handlers are rebuilt on each call, and every one except the
		// error handler holds item.
		trackFetched(item, result, new ShowTrackErrorRunnable(this), new ShowTrackDialogRunnable(this, item),
				new TrackInfoListener(this, item));
	}

	void resetTrackState() {
		resetInfo();
	}

	void applyTrackDetails() {
		setInfo(trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackFile);
	}

	void refreshTrackDialog() {
		refreshTracks();
	}
}

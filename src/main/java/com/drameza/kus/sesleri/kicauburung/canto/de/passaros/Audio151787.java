/*
 * Adapts the inherited audio screen to Audio151787_PlaylistManager through its static prefix,
 * buildLoadIntent and loaded-playlist methods. The helpers at the bottom are static and take the
 * activity as an argument. Audio151787FetchCallback calls handleTrackResult, and the reload and
 * info handlers call resetTrackState, applyTrackDetails and notifyTrackChanged around filling the
 * info fields. Both of those handlers set infoDialogShown before opening dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.content.Intent;

/**
 * Screen 151787: the shared screen on Audio151787_PlaylistManager, with the members its callback
 * classes (Audio151787FetchCallback, Audio151787TrackInfoCallback, Audio151787ReloadTask and
 * Audio151787ErrorTask) use.
 */
public class Audio151787 extends AudioActivity {

	/**
	 * Written by the fetch callback only for error codes -3 and -1.
	 */
	String errorMessage;

	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoLocation;

	boolean infoDialogShown;

	@Override
	String actionPrefix() {
		return Audio151787_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audio151787_PlaylistManager.buildLoadIntent(this, filename);
	}

	@Override
	Playlist sharedPlaylist() {
		return Audio151787_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setSharedPlaylist(Playlist playlist) {
		Audio151787_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	TrackFetcher.TrackCallback fetchCallback(AudioItem item) {
		return new Audio151787FetchCallback(this, item);
	}

	@Override
	boolean infoShown() {
		return infoDialogShown;
	}

	static void handleTrackResult(Audio151787 audio, AudioItem item, TrackResult result) {
		audio.trackFetched(item, result, new Audio151787ErrorTask(audio),
				new Audio151787ReloadTask(audio, item), new Audio151787TrackInfoCallback(audio, item));
	}

	static void resetTrackState(Audio151787 audio) {
		audio.resetInfo();
	}

	static void applyTrackDetails(Audio151787 audio) {
		// infoLocation is the last argument, and the handlers fill it from item.path.
		audio.setInfo(audio.infoTitle, audio.infoArtist, audio.infoAlbum, audio.infoGenre, audio.infoComment,
				audio.infoLocation);
	}

	static void notifyTrackChanged(Audio151787 audio) {
		audio.refreshTracks();
	}
}

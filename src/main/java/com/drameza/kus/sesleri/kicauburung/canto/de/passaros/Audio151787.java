package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.content.Intent;

/**
 * Screen 151787: the shared screen on Audio151787_PlaylistManager, with the members its callback
 * classes (Audio151787$16 to $19) use.
 */
public class Audio151787 extends AudioActivity {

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
		return new Audio151787$16(this, item);
	}

	@Override
	boolean infoShown() {
		return infoDialogShown;
	}

	static void handleTrackResult(Audio151787 audio, AudioItem item, TrackResult result) {
		audio.trackFetched(item, result, new Audio151787$19(audio), new Audio151787$18(audio, item),
				new Audio151787$17(audio, item));
	}

	static void resetTrackState(Audio151787 audio) {
		audio.resetInfo();
	}

	static void applyTrackDetails(Audio151787 audio) {
		audio.setInfo(audio.infoTitle, audio.infoArtist, audio.infoAlbum, audio.infoGenre, audio.infoComment,
				audio.infoLocation);
	}

	static void notifyTrackChanged(Audio151787 audio) {
		audio.refreshTracks();
	}
}

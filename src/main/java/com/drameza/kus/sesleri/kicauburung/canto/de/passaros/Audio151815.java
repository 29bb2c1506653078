package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.content.Intent;

/**
 * Screen 151815: the shared screen on Audio151815_PlaylistManager, with the members its callback
 * classes (Audio151815$16 to $19) use.
 */
public class Audio151815 extends AudioActivity {

	String errorMessage;

	String title;
	String artist;
	String album;
	String genre;
	String comment;
	String url;

	boolean infoReady;

	@Override
	String actionPrefix() {
		return Audio151815_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audio151815_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist sharedPlaylist() {
		return Audio151815_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setSharedPlaylist(Playlist playlist) {
		Audio151815_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackFetcher.TrackCallback fetchCallback(AudioItem item) {
		return new Audio151815$16(this, item);
	}

	@Override
	boolean infoShown() {
		return infoReady;
	}

	static void access$3300(Audio151815 audio, AudioItem item, TrackResult result) {
		audio.trackFetched(item, result, new Audio151815$19(audio),
				new Audio151815$18(audio, item), new Audio151815$17(audio, item));
	}

	static void access$5300(Audio151815 audio) {
		audio.resetInfo();
	}

	static void access$5100(Audio151815 audio) {
		audio.setInfo(audio.title, audio.artist, audio.album, audio.genre, audio.comment, audio.url);
	}

	static void access$5500(Audio151815 audio) {
		audio.refreshTracks();
	}
}

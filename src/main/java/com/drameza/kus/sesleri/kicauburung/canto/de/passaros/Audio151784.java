package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.content.Intent;

/**
 * Screen 151784: the shared screen on Audio151784_PlaylistManager, with the members its callback
 * classes (Audio151784$16 to $19) use.
 */
public class Audio151784 extends AudioActivity {

	String statusMessage;

	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackComment;
	String trackPath;

	boolean trackInfoRequested;

	@Override
	String actionPrefix() {
		return Audio151784_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audio151784_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist sharedPlaylist() {
		return Audio151784_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setSharedPlaylist(Playlist playlist) {
		Audio151784_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	TrackFetcher.TrackCallback fetchCallback(AudioItem item) {
		return new Audio151784$16(this, item);
	}

	@Override
	boolean infoShown() {
		return trackInfoRequested;
	}

	static void access$3300(Audio151784 audio, AudioItem item, TrackResult result) {
		audio.trackFetched(item, result, new Audio151784$19(audio), new Audio151784$18(audio, item),
				new Audio151784$17(audio, item));
	}

	static void access$5300(Audio151784 audio) {
		audio.resetInfo();
	}

	static void access$5100(Audio151784 audio) {
		audio.setInfo(audio.trackTitle, audio.trackArtist, audio.trackAlbum, audio.trackYear, audio.trackComment,
				audio.trackPath);
	}

	static void access$5500(Audio151784 audio) {
		audio.refreshTracks();
	}
}

package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.content.Intent;

/**
 * Screen 151798: the shared screen on Audio151798_PlaylistManager, with the members its callback
 * classes (Audio151798$16 to $19) use.
 */
public class Audio151798 extends AudioActivity {

	String errorMessage;

	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackLocation;

	boolean trackInfoShown;

	@Override
	String actionPrefix() {
		return Audio151798_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audio151798_PlaylistManager.buildLoadIntent(this, filename);
	}

	@Override
	Playlist sharedPlaylist() {
		return Audio151798_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setSharedPlaylist(Playlist playlist) {
		Audio151798_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackFetcher.TrackCallback fetchCallback(AudioItem item) {
		return new Audio151798$16(this, item);
	}

	@Override
	boolean infoShown() {
		return trackInfoShown;
	}

	static void access$3300(Audio151798 audio, AudioItem item, TrackResult result) {
		audio.trackFetched(item, result, new Audio151798$19(audio),
				new Audio151798$18(audio, item), new Audio151798$17(audio, item));
	}

	static void access$5300(Audio151798 audio) {
		audio.resetInfo();
	}

	static void access$5100(Audio151798 audio) {
		audio.setInfo(audio.trackTitle, audio.trackArtist, audio.trackAlbum,
				audio.trackGenre, audio.trackComment, audio.trackLocation);
	}

	static void access$5500(Audio151798 audio) {
		audio.refreshTracks();
	}
}

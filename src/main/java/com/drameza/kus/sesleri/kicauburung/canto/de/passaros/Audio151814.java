package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.content.Intent;

/**
 * Screen 151814: the shared screen on Audio151814_PlaylistManager, with the members its callback
 * classes (Audio151814$16 to $19) use.
 */
public class Audio151814 extends AudioActivity {

	String lastErrorMessage;

	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoSource;

	boolean trackInfoReady;

	@Override
	String actionPrefix() {
		return Audio151814_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audio151814_PlaylistManager.newLoadIntent(this, filename);
	}

	@Override
	Playlist sharedPlaylist() {
		return Audio151814_PlaylistManager.getCurrent();
	}

	@Override
	void setSharedPlaylist(Playlist playlist) {
		Audio151814_PlaylistManager.setCurrent(playlist);
	}

	@Override
	TrackFetcher.TrackCallback fetchCallback(AudioItem item) {
		return new Audio151814$16(this, item);
	}

	@Override
	boolean infoShown() {
		return trackInfoReady;
	}

	static void access$3300(Audio151814 audio, AudioItem item, TrackResult result) {
		audio.trackFetched(item, result, new Audio151814$19(audio),
				new Audio151814$18(audio, item), new Audio151814$17(audio, item));
	}

	static void access$5300(Audio151814 audio) {
		audio.resetInfo();
	}

	static void access$5100(Audio151814 audio) {
		audio.setInfo(audio.infoTitle, audio.infoArtist, audio.infoAlbum,
				audio.infoGenre, audio.infoComment, audio.infoSource);
	}

	static void access$5500(Audio151814 audio) {
		audio.refreshTracks();
	}
}

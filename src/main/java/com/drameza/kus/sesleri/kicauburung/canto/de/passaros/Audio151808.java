package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.content.Intent;

/**
 * Screen 151808: the shared screen on Audio151808_PlaylistManager, with the members its callback
 * classes (Audio151808$16 to $19) use.
 */
public class Audio151808 extends AudioActivity {

	String failedTrackId;

	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoFile;

	boolean showingInfo;

	@Override
	String actionPrefix() {
		return Audio151808_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audio151808_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist sharedPlaylist() {
		return Audio151808_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setSharedPlaylist(Playlist playlist) {
		Audio151808_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackFetcher.TrackCallback fetchCallback(AudioItem item) {
		return new Audio151808$16(this, item);
	}

	@Override
	boolean infoShown() {
		return showingInfo;
	}

	static void access$3300(Audio151808 audio, AudioItem item, TrackResult result) {
		audio.trackFetched(item, result, new Audio151808$19(audio),
				new Audio151808$18(audio, item), new Audio151808$17(audio, item));
	}

	static void access$5300(Audio151808 audio) {
		audio.resetInfo();
	}

	static void access$5100(Audio151808 audio) {
		audio.setInfo(audio.infoTitle, audio.infoArtist, audio.infoAlbum,
				audio.infoGenre, audio.infoComment, audio.infoFile);
	}

	static void access$5500(Audio151808 audio) {
		audio.refreshTracks();
	}
}

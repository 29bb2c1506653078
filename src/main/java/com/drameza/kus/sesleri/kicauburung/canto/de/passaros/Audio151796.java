package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.content.Intent;

/**
 * Screen 151796: the shared screen on Audio151796_PlaylistManager, with the members its callback
 * classes (Audio151796$16 to $19) use.
 */
public class Audio151796 extends AudioActivity {

	String trackErrorMessage;

	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoFileName;

	boolean showingTrackInfo;

	@Override
	String actionPrefix() {
		return Audio151796_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audio151796_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist sharedPlaylist() {
		return Audio151796_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setSharedPlaylist(Playlist playlist) {
		Audio151796_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackFetcher.TrackCallback fetchCallback(AudioItem item) {
		return new Audio151796$16(this, item);
	}

	@Override
	boolean infoShown() {
		return showingTrackInfo;
	}

	static void access$3300(Audio151796 audio, AudioItem item, TrackResult result) {
		audio.trackFetched(item, result, new Audio151796$19(audio),
				new Audio151796$18(audio, item), new Audio151796$17(audio, item));
	}

	static void access$5300(Audio151796 audio) {
		audio.resetInfo();
	}

	static void access$5100(Audio151796 audio) {
		audio.setInfo(audio.infoTitle, audio.infoArtist, audio.infoAlbum,
				audio.infoGenre, audio.infoComment, audio.infoFileName);
	}

	static void access$5500(Audio151796 audio) {
		audio.refreshTracks();
	}
}

package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.content.Intent;

/**
 * Screen 151797: the shared screen on Audio151797_PlaylistManager, with the members its callback
 * classes (Audio151797$16 to $19) use.
 */
public class Audio151797 extends AudioActivity {

	String failedRequestId;

	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoDescription;
	String infoComment;
	String infoPath;

	boolean showingTrackInfo;

	@Override
	String actionPrefix() {
		return Audio151797_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audio151797_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist sharedPlaylist() {
		return Audio151797_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setSharedPlaylist(Playlist playlist) {
		Audio151797_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackFetcher.TrackCallback fetchCallback(AudioItem item) {
		return new Audio151797$16(this, item);
	}

	@Override
	boolean infoShown() {
		return showingTrackInfo;
	}

	static void access$3300(Audio151797 audio, AudioItem item, TrackResult result) {
		audio.trackFetched(item, result, new Audio151797$19(audio),
				new Audio151797$18(audio, item), new Audio151797$17(audio, item));
	}

	static void access$5300(Audio151797 audio) {
		audio.resetInfo();
	}

	static void access$5100(Audio151797 audio) {
		audio.setInfo(audio.infoTitle, audio.infoArtist, audio.infoAlbum,
				audio.infoDescription, audio.infoComment, audio.infoPath);
	}

	static void access$5500(Audio151797 audio) {
		audio.refreshTracks();
	}
}

package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.content.Intent;

/**
 * Screen 151791: the shared screen on Audio151791_PlaylistManager, with the members its callback
 * classes (Audio151791$16 to $19) use.
 */
public class Audio151791 extends AudioActivity {

	String focusLossReason;

	String infoName;
	String infoTitle;
	String infoSubtitle;
	String infoDetails;
	String infoNotes;
	String infoSource;

	boolean infoDialogRequested;

	@Override
	String actionPrefix() {
		return Audio151791_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audio151791_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist sharedPlaylist() {
		return Audio151791_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setSharedPlaylist(Playlist playlist) {
		Audio151791_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackFetcher.TrackCallback fetchCallback(AudioItem item) {
		return new Audio151791$16(this, item);
	}

	@Override
	boolean infoShown() {
		return infoDialogRequested;
	}

	static void access$3300(Audio151791 audio, AudioItem item, TrackResult result) {
		audio.trackFetched(item, result, new Audio151791$19(audio),
				new Audio151791$18(audio, item), new Audio151791$17(audio, item));
	}

	static void access$5300(Audio151791 audio) {
		audio.resetInfo();
	}

	static void access$5100(Audio151791 audio) {
		audio.setInfo(audio.infoName, audio.infoTitle, audio.infoSubtitle,
				audio.infoDetails, audio.infoNotes, audio.infoSource);
	}

	static void access$5500(Audio151791 audio) {
		audio.refreshTracks();
	}
}

/*
 * Playlist activity that takes its action prefix, load intent and shared playlist from
 * Audio151791_PlaylistManager's static methods. Each item's fetch reports through an
 * Audio151791FetchCallback, whose result comes back via onTrackFetched. That method hands an error
 * task, a reload task and a track-info callback to the inherited trackFetched. The helpers fill
 * the info fields and set infoDialogRequested, which infoShown reports.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.content.Intent;

/**
 * Screen 151791: the shared screen on Audio151791_PlaylistManager, with the members its callback
 * classes (Audio151791FetchCallback, Audio151791TrackInfoCallback, Audio151791ReloadTask and
 * Audio151791ErrorTask) use.
 */
public class Audio151791 extends AudioActivity {

	String fetchError;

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
		return new Audio151791FetchCallback(this, item);
	}

	@Override
	boolean infoShown() {
		return infoDialogRequested;
	}

	void onTrackFetched(AudioItem item, TrackResult result) {
		trackFetched(item, result, new Audio151791ErrorTask(this),
				new Audio151791ReloadTask(this, item), new Audio151791TrackInfoCallback(this, item));
	}

	void applyTrackInfo() {
		// The six fields go to setInfo by position, so their order here decides which slot each
		// value fills.
		setInfo(infoName, infoTitle, infoSubtitle, infoDetails, infoNotes, infoSource);
	}
}

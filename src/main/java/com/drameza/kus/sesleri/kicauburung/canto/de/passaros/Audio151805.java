/*
 * Binds AudioActivity to the static playlist held by Audio151805_PlaylistManager. A fetch result
 * goes from Audio151805FetchCallback to the static handleTrackResult. That method gives
 * trackFetched an error task, a reload task and an info callback built for the same item. The
 * callbacks fill the dialog* fields, call applyTrackFields and set dialogOpen, which infoShown
 * reports.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.content.Intent;

/**
 * Screen 151805: the shared screen on Audio151805_PlaylistManager, with the members its callback
 * classes (Audio151805FetchCallback, Audio151805TrackInfoCallback, Audio151805ReloadTask and
 * Audio151805ErrorTask) use.
 */
public class Audio151805 extends AudioActivity {

	String lastError;

	String dialogUrl;
	String dialogTitle;
	String dialogArtist;
	String dialogDescription;
	String dialogNote;
	String dialogType;

	boolean dialogOpen;

	@Override
	String actionPrefix() {
		return Audio151805_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audio151805_PlaylistManager.buildLoadIntent(this, filename);
	}

	@Override
	Playlist sharedPlaylist() {
		return Audio151805_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setSharedPlaylist(Playlist playlist) {
		Audio151805_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackFetcher.TrackCallback fetchCallback(AudioItem item) {
		return new Audio151805FetchCallback(this, item);
	}

	@Override
	boolean infoShown() {
		return dialogOpen;
	}

	/**
	 * Takes the activity as a parameter; each call builds three new handler objects bound to the
	 * given item.
	 */
	static void handleTrackResult(Audio151805 audio, AudioItem item, TrackResult result) {
		audio.trackFetched(item, result, new Audio151805ErrorTask(audio),
				new Audio151805ReloadTask(audio, item), new Audio151805TrackInfoCallback(audio, item));
	}

	void cancelTrackLookup() {
		resetInfo();
	}

	/**
	 * Passes the six dialog fields to setInfo in this order, starting with dialogUrl, so they must
	 * all be assigned first.
	 */
	void applyTrackFields() {
		setInfo(dialogUrl, dialogTitle, dialogArtist, dialogDescription, dialogNote, dialogType);
	}

	void refreshList() {
		refreshTracks();
	}
}

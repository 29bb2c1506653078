package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.content.Intent;

/**
 * Screen 151785: the shared screen on Audio151785_PlaylistManager, with the members its callback
 * classes (TrackResultCallback, InfoLoadedCallback, InfoDialogRunnable and InfoFailedRunnable)
 * use.
 */
public class Audio151785 extends AudioActivity {

	String errorMessage;

	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoYear;
	String infoDuration;

	boolean infoReady;

	@Override
	String actionPrefix() {
		return Audio151785_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audio151785_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist sharedPlaylist() {
		return Audio151785_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setSharedPlaylist(Playlist playlist) {
		Audio151785_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackFetcher.TrackCallback fetchCallback(AudioItem item) {
		return new TrackResultCallback(this, item);
	}

	@Override
	boolean infoShown() {
		return infoReady;
	}

	static void access$3300(Audio151785 activity, AudioItem item, TrackResult result) {
		activity.trackFetched(item, result, new InfoFailedRunnable(activity), new InfoDialogRunnable(activity, item),
				new InfoLoadedCallback(activity, item));
	}

	static void access$5300(Audio151785 activity) {
		activity.resetInfo();
	}

	static void access$5100(Audio151785 activity) {
		activity.setInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoGenre,
				activity.infoYear, activity.infoDuration);
	}

	static void access$5500(Audio151785 activity) {
		activity.refreshTracks();
	}
}

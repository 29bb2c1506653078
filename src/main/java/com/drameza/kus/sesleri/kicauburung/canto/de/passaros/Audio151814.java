/*
 * Binds AudioActivity to the playlist held by Audio151814_PlaylistManager through getCurrent and
 * setCurrent. A result from Audio151814FetchCallback reaches onTrackFetched, which gives
 * trackFetched an error task, a reload task and an info callback for that item. The callbacks fill
 * the info* fields, call applyTrackInfo and then set trackInfoReady, the flag that infoShown
 * returns.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.content.Intent;

/**
 * Screen 151814: the shared screen on Audio151814_PlaylistManager, with the members its callback
 * classes (Audio151814FetchCallback, Audio151814TrackInfoCallback, Audio151814ReloadTask and
 * Audio151814ErrorTask) use.
 */
public class Audio151814 extends AudioActivity {

	String lastErrorMessage;

	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoSource;

	/**
	 * Set to true by both the reload task and the info callback just before dialog 2 opens.
	 */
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
		return new Audio151814FetchCallback(this, item);
	}

	@Override
	boolean infoShown() {
		return trackInfoReady;
	}

	void onTrackFetched(AudioItem item, TrackResult result) {
		trackFetched(item, result, new Audio151814ErrorTask(this),
				new Audio151814ReloadTask(this, item), new Audio151814TrackInfoCallback(this, item));
	}

	void applyTrackInfo() {
		setInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoSource);
	}
}

/*
 * Playlist activity that uses Audio151798_PlaylistManager for its action prefix, its shared
 * playlist and, through buildLoadIntent, its load intent. Item results arrive via
 * Audio151798FetchCallback at onTrackFetched, which hands an error task, a reload task and a
 * track-info callback to the inherited trackFetched. Those helpers fill the track fields, set
 * trackInfoShown and call applyTrackInfo.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.content.Intent;

/**
 * Screen 151798: the shared screen on Audio151798_PlaylistManager, with the members its callback
 * classes (Audio151798FetchCallback, Audio151798TrackInfoCallback, Audio151798ReloadTask and
 * Audio151798ErrorTask) use.
 */
public class Audio151798 extends AudioActivity {

	String errorMessage;

	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	/**
	 * Both the reload task and the track-info callback set this to the item's path.
	 */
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
		return new Audio151798FetchCallback(this, item);
	}

	@Override
	boolean infoShown() {
		return trackInfoShown;
	}

	void onTrackFetched(AudioItem item, TrackResult result) {
		trackFetched(item, result, new Audio151798ErrorTask(this),
				new Audio151798ReloadTask(this, item), new Audio151798TrackInfoCallback(this, item));
	}

	void applyTrackInfo() {
		setInfo(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation);
	}
}

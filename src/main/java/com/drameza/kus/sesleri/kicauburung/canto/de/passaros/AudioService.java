package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

/**
 * Told by the playlist managers when a playlist is loaded or expanded. Keeps the playlist last
 * loaded or expanded, the one whose tracks it has. No playback.
 */
public class AudioService {
	static Playlist playlist;

	static synchronized void onPlaylistLoaded(Playlist playlist) {
		AudioService.playlist = playlist;
	}

	static synchronized void onPlaylistExpanded(Playlist playlist) {
		AudioService.playlist = playlist;
	}
}

package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

/**
 * Told by the playlist managers when a playlist is loaded or expanded. Keeps the playlist last
 * loaded until that one is expanded into a new one. No playback.
 */
public class AudioService {
	private static Playlist loadedPlaylist;

	static synchronized void onPlaylistLoaded(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static synchronized void onPlaylistExpanded(Playlist playlist) {
		if (loadedPlaylist == playlist) {
			loadedPlaylist = null;
		}
	}
}

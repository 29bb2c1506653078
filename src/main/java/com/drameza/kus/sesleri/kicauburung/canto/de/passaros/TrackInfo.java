package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

/**
 * The tags MediaMetadataRetriever reads from a track's file.
 */
public class TrackInfo {
	public String title;
	public String artist;
	public String album;
	public String genre;
	public String year;
}

package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

/**
 * A fetched track: the path of its local file.
 */
public class TrackResult {
	public final String path;

	public TrackResult(String path) {
		this.path = path;
	}
}

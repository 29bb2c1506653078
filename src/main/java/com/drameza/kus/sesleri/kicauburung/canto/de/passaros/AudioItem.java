package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

/**
 * One track of a playlist: one row of the files, titles, descriptions and types arrays. The
 * duration is filled when the track's metadata is read.
 */
public class AudioItem {
	public String title;
	public String path;
	public String description;
	public String type;
	public String duration;

	public AudioItem(String title, String path, String description, String type) {
		this.title = title;
		this.path = path;
		this.description = description;
		this.type = type;
	}
}

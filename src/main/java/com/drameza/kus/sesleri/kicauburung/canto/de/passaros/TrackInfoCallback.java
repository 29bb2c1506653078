/*
 * Hands over the tags read for one track; the implementation shown accepts null.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}

/*
 * Fetch listener for one Audio151791 screen and item: onResult forwards the result with the stored
 * item to onTrackFetched, and onError may record the reason in fetchError.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151791FetchCallback implements TrackFetcher.TrackCallback {
	
	final Audio151791 owner;
	final AudioItem item;

	Audio151791FetchCallback(Audio151791 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onError(String reason, int code) {
		// Only codes -3 and -1 record the reason. Every other code leaves fetchError unchanged.
		switch (code) {
			case -3:
			case -1:
				owner.fetchError = reason;
				break;
			case -2:
			default:
			break;
		}
	}

	@Override
	public final void onResult(TrackResult result) {
		owner.onTrackFetched(item, result);
	}
}

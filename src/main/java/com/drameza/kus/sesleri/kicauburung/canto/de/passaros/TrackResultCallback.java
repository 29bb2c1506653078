/*
 * Passes a fetched track result to the activity together with the item it was requested for; on
 * error, it may store the message on the activity.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class TrackResultCallback implements TrackFetcher.TrackCallback {
	final Audio151785 activity;
	final AudioItem item;

	TrackResultCallback(Audio151785 audio151785, AudioItem audioitem) {
		activity = audio151785;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackResult trackresult) {
		activity.onTrackFetched(item, trackresult);
	}

	@Override
	public final void onError(String message, int code) {
		// only error codes -3 and -1 keep their message
		switch (code) {
			// Code -2, and any code not listed, returns without touching the activity's
			// errorMessage.
			case -2: 
				return;

			case -3: 
			case -1: 
				activity.errorMessage = message;
				return;
		}
	}
}

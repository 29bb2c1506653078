/*
 * Passes one item's fetch result to Audio151788.handleTrackResult and records the message of some
 * errors.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151788FetchCallback implements TrackFetcher.TrackCallback {
	final Audio151788 outer;
	final AudioItem item;
	
	Audio151788FetchCallback(Audio151788 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onResult(final TrackResult result) {
		outer.handleTrackResult(item, result);
	}
	
	@Override
	public final void onError(final String message, final int type) {
		// Only types -3 and -1 set trackErrorMessage; any other type matches no case and changes
		// nothing.
		switch (type) {
		case -3:
		case -1:
			outer.trackErrorMessage = message;
    		break;
		}
	} 
}

package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.media.AudioManager;

final class Audio151791FetchCallback implements TrackFetcher.TrackCallback {
	
	final Audio151791 owner;
	final AudioItem item;

	Audio151791FetchCallback(Audio151791 x0, AudioItem x1) {
		owner = x0;
		item = x1;
	}

	@Override
	public final void onError(String reason, int focusChange) {
		// Only loss with ducking and full loss record the reason. Gain and plain transient loss
		// leave focusLossReason unchanged.
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			case AudioManager.AUDIOFOCUS_LOSS:
				owner.focusLossReason = reason;
				break;
			case AudioManager.AUDIOFOCUS_GAIN:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			default:
			break;
		}
	}

	@Override
	public final void onResult(TrackResult result) {
		owner.onTrackFetched(item, result);
	}
}

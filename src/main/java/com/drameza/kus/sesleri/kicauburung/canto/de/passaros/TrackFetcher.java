/*
 * fetch must come first: it registers this receiver with LocalBroadcastManager and then starts the
 * service. Each matching broadcast unregisters the receiver before the callback runs, so a fetch
 * yields at most one outcome. Broadcasts about other URLs are ignored.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Gets a track's audio into the app through AudioCacheService: starts the service with its
 * DOWNLOAD action for the track's URL, then waits for the service's DOWNLOADED or ALREADY_IN_CACHE
 * broadcast for that URL (the local file's path), or a STATUS_CHANGE to ERROR or CANCELLED.
 */
final class TrackFetcher extends BroadcastReceiver {

	/**
	 * On failure onError gets the status name and -1, and onResult then gets null. On success only
	 * onResult is called, with the local path.
	 */
	interface TrackCallback {
		void onResult(TrackResult result);

		void onError(String message, int code);
	}

	/**
	 * Intent filtering compares action strings exactly, so these must equal the names the service
	 * sends and reads.
	 */
	private static final String PREFIX = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.";
	private static final String ACTION_DOWNLOAD = PREFIX + "AudioCache.action.DOWNLOAD";
	private static final String BROADCAST_DOWNLOADED = PREFIX + "AudioCache.broadcast.DOWNLOADED";
	private static final String BROADCAST_ALREADY_IN_CACHE = PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String BROADCAST_STATUS_CHANGE = PREFIX + "AudioCache.broadcast.STATUS_CHANGE";
	private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
	private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
	private static final String EXTRA_FILE = PREFIX + "extra.FILE";
	private static final String EXTRA_STATUS = PREFIX + "extra.STATUS";

	private final Context context;
	private final String url;
	private final TrackCallback callback;

	TrackFetcher(Context context, String url, TrackCallback callback) {
		this.context = context;
		this.url = url;
		this.callback = callback;
	}

	void fetch() {
		IntentFilter filter = new IntentFilter(BROADCAST_DOWNLOADED);
		filter.addAction(BROADCAST_ALREADY_IN_CACHE);
		filter.addAction(BROADCAST_STATUS_CHANGE);
		// An IntentFilter with no categories rejects intents that carry one. Adding
		// CATEGORY_DEFAULT lets broadcasts with that category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the service starts, so a quick ALREADY_IN_CACHE reply
		// is not missed.
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
		context.startService(new Intent(ACTION_DOWNLOAD, null, context, AudioCacheService.class)
				.putExtra(EXTRA_FROM_URI, url));
	}

	/**
	 * Stops listening; no callback is made after this.
	 */
	void cancel() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (BROADCAST_STATUS_CHANGE.equals(intent.getAction())) {
			String status = intent.getStringExtra(EXTRA_STATUS);
			// Status changes name the URL in EXTRA_FILE. Any other status, such as DOWNLOADING,
			// keeps the fetcher waiting.
			if (url.equals(intent.getStringExtra(EXTRA_FILE))
					&& (CacheItem.Status.ERROR.name().equals(status) || CacheItem.Status.CANCELLED.name().equals(status))) {
				cancel();
				callback.onError(status, -1);
				callback.onResult(null);
			}
		} else if (url.equals(intent.getStringExtra(EXTRA_FROM_URI))) {
			// DOWNLOADED and ALREADY_IN_CACHE both carry the URL in EXTRA_FROM_URI and the path in
			// EXTRA_TO_PATH. Unregistering first means a later matching broadcast produces no
			// second callback.
			cancel();
			callback.onResult(new TrackResult(intent.getStringExtra(EXTRA_TO_PATH)));
		}
	}
}

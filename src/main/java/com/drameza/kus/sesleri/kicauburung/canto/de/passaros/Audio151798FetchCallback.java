/*
 * Forwards one item's fetch result to Audio151798.onTrackFetched and stores the message of some
 * errors.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151798FetchCallback implements TrackFetcher.TrackCallback
{
	final Audio151798 owner;
	final AudioItem audioItem;
	
	Audio151798FetchCallback(Audio151798 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}
	@Override
	public final void onResult(TrackResult result)
	{
		owner.onTrackFetched(audioItem, result);
	}
	
	@Override
	public final void onError(String message, int status)
	{
		// Only statuses -3 and -1 set errorMessage; all others are ignored.
		if (status == -3 || status == -1)
		{
			owner.errorMessage = message;
		}
	}
}

/*
 * Forwards one item's fetch result to Audio151795.onTrackFetched and keeps the message of selected
 * errors.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151795FetchCallback implements TrackFetcher.TrackCallback
{
	final Audio151795 owner;
	final AudioItem   item;

	Audio151795FetchCallback (Audio151795 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult (TrackResult trackResult)
	{
		owner.onTrackFetched (item, trackResult);
	}

	@Override
	public final void onError (String msg, int iError)
	{
		// -3 and -1 set errorMessage; the default branch ignores every other code.
		switch (iError)
		{
			case -3:
			case -1:
				owner.errorMessage = msg;
				break;
			default:
				break;
		}
	}

}

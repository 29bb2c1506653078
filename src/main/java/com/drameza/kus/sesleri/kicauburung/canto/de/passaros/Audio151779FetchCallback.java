package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import com.drameza.kus.sesleri.kicauburung.canto.de.passaros.TrackFetcher.TrackCallback;

final class Audio151779FetchCallback implements TrackCallback 
{
	final AudioItem item;
	
	final Audio151779 owner;
	
    Audio151779FetchCallback(Audio151779 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
	}

	@Override
	public final void onResult(TrackResult mediaItem) 
	{
		owner.onTrackFetched(item, mediaItem);
	}

	@Override
	public final void onError(String reason, int code) 
	{
		// Only codes -3 and -1 store the reason on the owner. Every other code is ignored.
		switch (code) 
		{
			case -3:
			case -1:
				owner.fetchError = reason;
				
			break;
		}
	}
}

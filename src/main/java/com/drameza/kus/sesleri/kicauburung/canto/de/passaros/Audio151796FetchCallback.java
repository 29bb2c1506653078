/*
 * Hands one item's fetch result to Audio151796.onTrackFetched and records messages only for
 * certain error codes.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151796FetchCallback
  implements TrackFetcher.TrackCallback
{
  final Audio151796 audio;
  
AudioItem item;
  
  Audio151796FetchCallback(Audio151796 aAudio, AudioItem aItem)
  {
    this.audio = aAudio;
    this.item = aItem;
  }
  
  @Override
  public final void onResult(TrackResult trackResult)
  {
  	audio.onTrackFetched(item, trackResult);
  }
  
  @Override
  public final void onError(String msg, int errCode)
  {
    // -3 and -1 set trackErrorMessage; the default branch returns for every other code.
    switch (errCode)
    {
    case -3:
    case -1:
      audio.trackErrorMessage = msg;
      break;
    default: 
      return;
    }
  }
}

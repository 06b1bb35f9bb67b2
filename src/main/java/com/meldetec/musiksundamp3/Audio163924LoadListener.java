package com.meldetec.musiksundamp3;

/***
 * <p>Listener that shows the fetched track metadata for an {@link AudioItem} and
 * keeps the message of the last failure for error codes -3 and -1.
 */
final class Audio163924LoadListener
	implements MetadataFetchTask.LoadListener
{	
	final Audio163924 owner;
	final AudioItem item;
	
    Audio163924LoadListener(Audio163924 service, AudioItem item)
    {
    	owner = service;
    	this.item = item;
    }
	
	@Override
	public final void onLoaded(TrackInfo2 trackTags)
	{
		Audio163924.showTrackInfo(owner, item, trackTags);
	}
	
	@Override
	public final void onError(String message, int code)
	{
	    // Only codes -3 and -1 keep the message in lastHtml. Any other code is dropped without
	    // effect.
	    switch (code)
	    {
		    case -3 :
		    case -1 :
		    {
	    	    owner.lastHtml = message;
		    	break;
		    }
	    }
	} // -- END onError
}

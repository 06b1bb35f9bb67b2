package com.meldetec.musiksundamp3;

/***
 * <p>Callback that fills in the track details from the returned {@link TrackInfo}
 * (or blanks them when there is none) and shows the track info dialog.
 *  
 */
final class Audio163924InfoCallback
	implements InfoCallback
{	
	final Audio163924 owner;
	final AudioItem item;
	
    Audio163924InfoCallback(Audio163924 service, AudioItem item)
    {
    	owner = service;
    	this.item = item;
    }
	
	@Override
	public final void onInfoLoaded(TrackInfo trackTags)
	{
		// Dialog 2 is shown only after every track field is set, so it displays the new values.
		owner.removeDialog(3);
		Audio163924.hideProgressIndicator(owner);
		owner.trackTitle 		= item.title;
		// A null result blanks artist, album and year rather than keeping the previous track's
		// values.
		if (trackTags != null)
		{
    		owner.trackArtist 		= trackTags.artist;
    		owner.trackAlbum		= trackTags.album;
    		owner.trackYear			= trackTags.year;
		}
		else
		{
    		owner.trackArtist      	= "";
    		owner.trackAlbum       	= "";
    		owner.trackYear        	= "";
		}
		owner.trackShoutcast 	= "";
		owner.trackDescription	= item.description;
		Audio163924.refreshTrackDisplay(owner);
		owner.showingTrackInfo = true;
		Audio163924.refreshInfoMenuItem(owner);
	    owner.showDialog(2);
	} // -- END onInfoLoaded
}

package com.meldetec.musiksundamp3;

/***
 * <p>Task to display the data from the {@link AudioItem} current at the time of
 * creation. 
 *  
 */
final class Audio163924ShowInfoTask
	implements Runnable
{	
	final Audio163924 owner;
	final AudioItem item;
	
    /**
     * The item is fixed at construction, so a later change of the current item does not affect
     * what is shown.
     */
    Audio163924ShowInfoTask(Audio163924 service, AudioItem item)
    {
    	owner = service;
    	this.item = item;
    }
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio163924.hideProgressIndicator(owner);
		Audio163924.refreshInfoMenuItem(owner);
		owner.trackTitle 		= item.title;
		// The tag fields are blanked; only the title and description come from the item.
		owner.trackArtist 		= "";
		owner.trackAlbum		= "";
		owner.trackYear         = "";
		owner.trackShoutcast 	= "";
		owner.trackDescription	= item.description;
		Audio163924.refreshTrackDisplay(owner);
		owner.showingTrackInfo = true;
	    owner.showDialog(2);
	} // -- END run
}

package com.meldetec.musiksundamp3;

import android.widget.Toast;

/***
 * <p>Task to display an error that occurred while attempting to retrieve info
 * for the selected audio item.
 */
final class Audio163924ErrorToast
	implements Runnable
{	
	final Audio163924 owner;
	
    Audio163924ErrorToast(Audio163924 service)
    {
    	owner = service;
    }
	
	@Override
	public final void run()
	{
		// Dialog 3 is removed before the toast is shown, so it does not stay on screen.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
					   Toast.LENGTH_LONG).show();
	}
}

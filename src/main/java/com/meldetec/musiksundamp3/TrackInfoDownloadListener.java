package com.meldetec.musiksundamp3;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener
{
	final Audio163922 outer;
	final AudioItem item;

	TrackInfoDownloadListener(final Audio163922 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result)
	{
		// Hands the result back to the outer activity.
		Audio163922.access$3000(outer, item, result);
	}

	@Override
	public final void onStatus(String html, int loadResult)
	{
		switch (loadResult)
		{
			// Only these two codes keep the HTML; every other code leaves lastTrackInfoHtml
			// unchanged.
			case -3:
			case -1:
				outer.lastTrackInfoHtml = html;
				break;
			default:
				break;
		}
	}
}

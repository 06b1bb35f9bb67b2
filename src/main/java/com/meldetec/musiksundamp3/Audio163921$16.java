package com.meldetec.musiksundamp3;

final class Audio163921$16 implements StreamInfoTask.DownloadListener {
    final Audio163921 activity;
    final AudioItem item;

    Audio163921$16(Audio163921 audio163921, AudioItem audioitem) {
        activity = audio163921;
        item = audioitem;
    }

    @Override
    public final void onResult(LoadResult result) {
    	Audio163921.access$3000(activity, item, result);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only -3 and -1 are acted on. Both keep the text as lastErrorHtml, and other values are
        // ignored.
        switch (i) {
            case -3:
            case -1:
            	activity.lastErrorHtml = s;
        }
    }
}

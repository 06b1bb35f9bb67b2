package com.meldetec.musiksundamp3;

import android.os.AsyncTask;

/**
 * Base type of the background tasks that fetch a track's information for the track-info
 * dialog: stream statistics (MetadataFetchTask) or file tags (AssetTrackTask, FileTrackTask).
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}

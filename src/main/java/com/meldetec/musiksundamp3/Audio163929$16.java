package com.meldetec.musiksundamp3;

/**
 * Receives the metadata fetch result for one item.
 */
final class Audio163929$16 implements MetadataFetchTask.LoadListener {
    final Audio163929 audio;
    final AudioItem item;

    Audio163929$16(Audio163929 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo) {
        // On success, the item and its info are handed to the owning activity.
        Audio163929.access$3000(this.audio, this.item, trackInfo);
    }

    @Override
    public final void onFailed(String html, int error) {
        // -3 and -1 share the branch that keeps the returned html on the activity. Every other
        // code drops it.
        switch (error) {
            case -3:
            case -1:
                this.audio.lastBadHtml = html;
            default:
        }
    }
}

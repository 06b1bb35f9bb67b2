package com.meldetec.musiksundamp3;

final class Audio163925$16 implements MetadataFetchTask.LoadListener {
    final Audio163925 owner;
    final AudioItem audioItem;

    Audio163925$16(Audio163925 audioPlayer, AudioItem audioItem) {
        super();
        this.owner = audioPlayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onExpandResult(TrackInfo2 trackInfo) {
        Audio163925.access$3000(owner, audioItem, trackInfo);
    }

    @Override
    public final void onStatusChanged(String status, int statusId) {
        switch (statusId) {
            case -3:
            case -1: {
                // Status ids -3 and -1 keep the status text on the owner; every other id is
                // ignored.
                owner.lastBad7Html = status;
                break;
            }
        }
    }
}

package com.meldetec.musiksundamp3;

final class Audio163918$16 implements MetadataFetchTask.LoadListener {
   final Audio163918 this$0;
   final AudioItem val$currentTrack;

   Audio163918$16(Audio163918 audio, AudioItem track) {
      this.this$0 = audio;
      this.val$currentTrack = track;
   }

   @Override
   public final void onLoaded(TrackInfo2 info) {
      // The result is paired with the track captured when the fetch began.
      Audio163918.access$3000(this.this$0, this.val$currentTrack, info);
   }

   /**
    * Only codes -3 and -1 store the message; -2 and any other code are ignored.
    */
   @Override
   public final void onStatus(String message, int code) {
      switch(code) {
      case -3:
      case -1:
         this.this$0.trackInfoMessage = message;
         return;
      case -2:
      default:
      }
   }
}

package com.meldetec.musiksundamp3;

final class Audio163918$17 implements InfoCallback {
   final Audio163918 this$0;
   final AudioItem val$item;

   Audio163918$17(Audio163918 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown with the new fields.
      this.this$0.removeDialog(3);
      Audio163918.access$5000(this.this$0);
      this.this$0.trackTitle = this.val$item.title;
      // A null info blanks artist, album and year so no values from an earlier track remain.
      if(info != null) {
         this.this$0.trackArtist = info.artist;
         this.this$0.trackAlbum = info.album;
         this.this$0.trackYear = info.year;
      } else {
         this.this$0.trackArtist = "";
         this.this$0.trackAlbum = "";
         this.this$0.trackYear = "";
      }

      this.this$0.trackComment = "";
      this.this$0.trackUrl = this.val$item.url;
      Audio163918.access$4800(this.this$0);
      // The flag is set before dialog 2 opens.
      this.this$0.trackInfoRequested = true;
      Audio163918.access$5200(this.this$0);
      this.this$0.showDialog(2);
   }
}

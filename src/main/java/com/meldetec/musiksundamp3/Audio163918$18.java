package com.meldetec.musiksundamp3;

final class Audio163918$18 implements Runnable {
   final Audio163918 this$0;
   final AudioItem val$item;

   Audio163918$18(Audio163918 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   /**
    * This path fills only the title and URL from the item and blanks every other field before
    * showing dialog 2.
    */
   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audio163918.access$5000(this.this$0);
      // Here access$5200 runs before the fields are set, the reverse of the order in the info
      // callback.
      Audio163918.access$5200(this.this$0);
      this.this$0.trackTitle = this.val$item.title;
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
      this.this$0.trackComment = "";
      this.this$0.trackUrl = this.val$item.url;
      Audio163918.access$4800(this.this$0);
      this.this$0.trackInfoRequested = true;
      this.this$0.showDialog(2);
   }
}

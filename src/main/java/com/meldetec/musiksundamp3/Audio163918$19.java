package com.meldetec.musiksundamp3;

import android.widget.Toast;

final class Audio163918$19 implements Runnable {
   final Audio163918 this$0;

   Audio163918$19(Audio163918 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG, and it is shown after dialog 3 closes.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}

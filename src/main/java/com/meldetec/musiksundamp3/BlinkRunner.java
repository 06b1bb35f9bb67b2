/*
 * Schedules a Runnable on the main-thread Handler that runs the tick and posts itself again 500 ms
 * later, so ticks repeat until stop() removes the pending post. The running flag keeps start()
 * from queuing a second loop.
 */
package com.meldetec.musiksundamp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main looper about every 500 ms between start() and stop(), so that a
 * view can blink.
 */
final class BlinkRunner {
   private static final long PERIOD_MS = 500;
   private final Handler handler = new Handler(Looper.getMainLooper());
   private final Runnable loop;
   private boolean running;

   BlinkRunner(final Runnable tick) {
      loop = new Runnable() {
         @Override
         public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MS);
         }
      };
   }

   /** Begins blinking; a second call while running changes nothing. */
   void start() {
      if (!running) {
         running = true;
         handler.post(loop);
      }
   }

   void stop() {
      // Clearing the flag and removing the pending post lets a later start() begin the loop again.
      running = false;
      handler.removeCallbacks(loop);
   }
}

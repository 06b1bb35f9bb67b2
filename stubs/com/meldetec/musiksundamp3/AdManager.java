/*
 * Every method body is empty, so calls have no effect.
 */
package com.meldetec.musiksundamp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the ad network is not rebuilt here, so no ad is loaded or shown.
 */
final class AdManager {
   private AdManager() {
   }

   static void initialize() {
   }

   static void loadContentAd(Activity activity, LinearLayout container) {
   }

   static void refresh() {
   }
}
